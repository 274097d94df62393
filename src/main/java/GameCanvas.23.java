import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static int gameState;
    public static boolean needsRedraw;
    public static Sprite[] sprites;
    public static Sprite[] spriteSets;
    public static Sprite2[] widgets;
    public static int tickCount;
    public static boolean running = true;
    public static boolean paused = false;
    public static int currentLevel3 = -1;
    public static int frameCounter;
    public static boolean debugMode = false;
    public static String statusText = null;
    public static int frameCounter2;
    public static boolean dirty = false;
    public static boolean busy = false;
    public static boolean gameOver = false;
    public static Graphics backBuffer;
    public static Graphics spriteGraphics;
    public static int round;
    public static byte[] tileData;
    public static short[] drawGrid;
    public static int frameCounter3;
    public static int frameCounter4;
    public static int first;
    public static boolean fadeEnabled = true;
    public static int second;
    public static int third;
    public static byte[][] tileRows;
    public static ByteArrayInputStream[] soundStreams;
    public static Player[] players;
    public static int bestScore;
    public static int bestTime;
    public static int[] columnFirstItem = new int[10];
    public static int bestCombo;
    public static int airTime;
    public static int bossPhase;
    public static Actor[] actorPool;
    public static int ammo;
    public static int altFlag;
    public static int bulletIndex;
    public static int clipIndex;
    public static int followTicks;
    public static int confirmTimer;
    public static int lastCameraTile = -1;
    public static short[][] bankData;
    public static int lastPanel;
    public static int highlightColor;
    public static int highlightAlt;
    public static boolean confirmPending = false;
    public static int blockCount;
    public static int[] playerId;
    public static boolean paused3 = false;
    public static boolean blinkOn = true;
    public static int[][] dialogTable = new int[8][3];
    public static byte[] bankIds;
    public static Actor currentWidget2 = null;
    public static int cameraRow;
    public static int clipCount;
    public static int adTimer;
    public static int cameraZoom;
    public static int animState;
    public static int statBytes;
    public static int adOffset;
    public static int cameraY3;
    public static int baseTime;
    public static int coTimer;
    public static Actor[] linkWidgets;
    public static Actor[] actors3;
    public static int[] actorCounts;
    public static int[] colIndex;
    public static Actor[][] animations;
    public static Actor[] gridRow;
    public static Actor[][] gridCells;
    public static int currentLevel2;
    public static int delayCounter;
    public static Actor focusWidget;
    public static int gridW;
    public static int activeCount2;
    public static Actor[] activeActors;
    public static boolean hasSound;
    public static int dialogStep;
    public static int[] blockStarts;
    public static int[] blockLengths;
    public static int[] cellTotals;
    public static int[][] cellMap;
    public static short[][] cellShorts;
    public static int cellCount;
    public static int cameraX2;
    public static int cameraY2;
    public static int cursorX;
    public static int cameraX3;
    public static int focusX;
    public static int bossTimer;
    public static int drawIndex;

    /**
     * Drawn only while bit 2 of gridW is set, raised above the focused widget by byte 2 of gridW.
     * params[3] values 0 to 2 pick the same frame; any other value falls back to 0.
     */
    private static void drawStatusBar(Graphics g) {
        if (isBitSet(gridW, 2)) {
            int timeLeft = 0;
            switch (focusWidget.params[3]) {
                case 0:
                    timeLeft = 0;
                    break;
                case 1:
                    timeLeft = 1;
                    break;
                case 2:
                    timeLeft = 2;
                    break;
                default:
                    break;
            }
            int panelX = focusWidget.sprite.getX();
            int panelY = focusWidget.sprite.getY() - extractByte(gridW, 2);
            drawPage(g, spriteSets, null, 9, timeLeft, 3, panelX, panelY, 1);
        }
    }

    /**
     * Paints the back buffer, then live layers, actors and overlays on top, so the order below is
     * the stacking order.
     */
    private static void drawScene(Graphics g) {
        if (animState == 201) {
            spriteSets[0].setPalette(0);
            drawScreen(g, 1);
            return;
        }
        if (isBitSet(gridW, 0)) {
            clearBuffer(0);
            paintLayer(backBuffer, true);

            // Values in the 14-bit fixed point are shifted down to whole units; 49152 >> 14 is 3.
            drawTitleBanner(backBuffer, baseTime >> 14);

            paintCursor(backBuffer, true);
            paintPanel(backBuffer, cameraY3 >> 14, baseTime >> 14, coTimer, 0, 4, 10);

            // Bit 4 keeps bit 0 set for one more call, so the back buffer is repainted on two
            // calls in a row before both bits clear.
            if (isBitSet(gridW, 4)) {
                gridW = setBit(gridW, 0, false);
                gridW = setBit(gridW, 4, false);
            } else {
                gridW = setBit(gridW, 4, true);
            }
        }

        // Once the cameraRow timer reaches 100, the buffer is cleared to red, bit 1 is dropped and
        // bit 0 is set, so the next call repaints it.
        if (isBitSet(gridW, 1)) {
            if (checkTimerElapsed(cameraRow, 100)) {
                clearBuffer(0x00ff0000);
                gridW = toggleBit(gridW, 1);
                gridW = setBit(gridW, 0, true);
            }
        }

        drawBuffer(g);

        paintLayer(g, false);

        paintActors(g);

        paintPanel(g, cameraY3 >> 14, baseTime >> 14, coTimer, 0, 4, 4);

        switch (animState) {
            case 1:
            case 200:
                drawDialog(g);
                break;
            case 2:
            case 3:
                if (!canInteractWithCursor()) {
                    paintHalo(g);
                }

                paintSelected(g);
                break;
        }

        drawStatusBar(g);

        paintCursor(g, false);

        if (animState == 2) paintBottomBar(g);

        // The icons appear only in game state 9 outside anim state 202; state 2 shows the first
        // icon alone.
        if (gameState != 9 || animState == 202) return;

        paintIcon(g, 2, 4);
        if (animState == 2) return;

        paintIcon(g, 2, 8);
    }

    /**
     * Fills the top 240 by 55 band, then draws a red line from the left edge to the arrow frame's
     * x.
     */
    private static void drawTitleBanner(Graphics g, int y) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 55);
        byte[] widgetData = sprites[12].getRect(44, 1);
        int leftMargin = 25;
        int[] bounds = computeLayout(100, y, 0 + (widgetData[0] & 0xFF), 4 + (widgetData[1] & 0xFF), widgetData[2] & 0xFF, widgetData[3] & 0xFF, 0, 0, leftMargin);
        int[] arrowBounds = getFrameBoundsAt(sprites[3], 8, bounds[0], bounds[1], 0);
        int arrowY = arrowBounds[1];
        g.setColor(0xcc0000);
        g.drawLine(0, arrowY, arrowBounds[0], arrowY);

        sprites[6].paintFrame(g, 29, 0, 0, 0);

        int padding = 3;
        bounds = getFrameBounds(sprites[6], 29);
        spriteSets[1].setPalette(0);
        drawPage(g, spriteSets, null, 9, 58, 1, bounds[2] + padding, 3, 20);
    }

    private static void resetCursor() {
        gridW = setBit(gridW, 0, true);
    }

    private static void clearSlots2() {
        resumeTimer(clipCount);
        resumeTimer(cameraRow);
        resumeTimer(adTimer);
        resumeTimer(cameraZoom);
        resumeTimer(adOffset);
        resumeTimer(Actor.moveTimer);
        resumeTimer(Actor.pathTimer);
        resumeTimer(Actor.scaleTimer);
        resumeTimer(Actor.fadeTimer);
    }

    /**
     * Each row is widgetW + widgetH high and the panel holds 7 rows plus 20 pixels. Example:
     * heights 4 and 12 give 16 * 7 + 20 = 132.
     */
    private static void buildMenu() {
        int widgetW = spriteSets[3].lineSpacing;
        int widgetH = baseHeight(spriteSets[1]);
        byte[] panelBounds = sprites[8].getRect(0, 0);
        int panelW = panelBounds[2] & 0xFF;
        int panelH = widgetW + widgetH;
        panelH *= 7;
        panelH += 20;
        // Subtraction binds tighter than >>, so this is (240 - panelW) / 2, centring on the 240 by
        // 320 area.
        int panelX = 240 - panelW >> 1;
        int panelY = 320 - panelH >> 1;
        panelY += 10;
        drawPanel(backBuffer, panelX, panelY, panelW, panelH);
        int contentW = panelW - 20;
        panelX += 10;
        int value = extractByte(statBytes, 0);

        // Slots 8 to 11 hold the labels and slots 12 to 15 the counters beside them, one per byte
        // of statBytes.
        reserveSlot(8);
        Actor lc = getSlotActor(8);
        Actor.init(lc, panelX, panelY, 3, 9, 26, 0, 4);
        Actor.animate(lc, 0, 400, 0, 0, 0, 5);

        reserveSlot(12);
        Actor actora = getSlotActor(12);
        Actor.init(actora, panelX + contentW, panelY, 3, 0, 9, 0, 8);
        Actor.countTo(actora, 1, 100, 10, 0, value);

        panelY += widgetW + widgetH;

        value = extractByte(statBytes, 1);

        reserveSlot(9);
        Actor actor = getSlotActor(9);
        Actor.init(actor, panelX, panelY, 3, 9, 27, 0, 4);
        Actor.animate(actor, 2, 400, 0, 0, 0, 5);

        reserveSlot(13);
        Actor actor2 = getSlotActor(13);
        Actor.init(actor2, panelX + contentW, panelY, 3, 0, 9, 0, 8);
        Actor.countTo(actor2, 3, 100, 10, 0, value);

        panelY += widgetW + widgetH;

        value = extractByte(statBytes, 2);

        reserveSlot(10);
        actor = getSlotActor(10);
        Actor.init(actor, panelX, panelY, 3, 9, 28, 0, 4);
        Actor.animate(actor, 4, 400, 0, 0, 0, 5);

        reserveSlot(14);
        actor2 = getSlotActor(14);
        Actor.init(actor2, panelX + contentW, panelY, 3, 0, 9, 0, 8);
        Actor.countTo(actor2, 5, 100, 10, 0, value);

        panelY += widgetW + widgetH;

        value = extractByte(statBytes, 3);

        reserveSlot(11);
        actor = getSlotActor(11);
        Actor.init(actor, panelX, panelY, 3, 9, 29, 0, 4);
        Actor.animate(actor, 6, 400, 0, 0, 0, 5);

        reserveSlot(15);
        actor2 = getSlotActor(15);
        Actor.init(actor2, panelX + contentW, panelY, 3, 0, 9, 0, 8);
        Actor.countTo(actor2, 7, 100, 10, 0, value);

        panelY += widgetW + widgetH;

        int rawScore = computeBase();

        reserveSlot(16);
        actor = getSlotActor(16);
        Actor.init(actor, panelX, panelY, 3, 9, 47, 0, 4);
        Actor.animate(actor, 8, 400, 0, 0, 0, 5);

        reserveSlot(17);
        actor2 = getSlotActor(17);
        Actor.init(actor2, panelX + contentW, panelY, 3, 0, 9, 0, 8);
        Actor.countTo(actor2, 9, 100, 10, 0, computeBase());

        panelY += widgetW + widgetH;

        // Rating icon: 31 for a full score, 33 for 20 percent or less, 32 otherwise
        int maxScore = cellShorts[currentLevel2][0];
        int iconIndex = 32;
        // maxScore must not be zero or the division throws. Example: 30 of 150 gives 20, which
        // selects icon 33.
        value = rawScore * 100 / maxScore;
        if (value <= 20) iconIndex++;
        else if (value == 100) iconIndex--;

        reserveSlot(18);
        actor = getSlotActor(18);

        Actor.init(actor, panelX, panelY, 1, 9, iconIndex, 0, 4);
        Actor.zoom(actor, 10, 600, 700, 350, 100);

        // The rating icon takes two rows.
        panelY += (widgetW + widgetH) << 1;

        short p = 0;
        if (bankData != null) p = bankData[1][5];
        reserveSlot(19);
        actor = getSlotActor(19);
        Actor.initWithOffset(actor, panelX, panelY, 3, 9, 40, 0, 4, p, 0);
        Actor.animate(actor, 11, 400, 0, 0, 0, 5);

        reserveSlot(20);
        actor = getSlotActor(20);
        // The frame is shifted by the bank value p, which is 0 when bankData is null.
        Actor.init(actor, panelX + contentW, panelY, 3, 9, 41 + p, 0, 8);
        Actor.animate(actor, 12, 400, 0, 0, 0, 5);

        panelY += widgetW + widgetH;

        reserveSlot(21);
        actor = getSlotActor(21);
        Actor.init(actor, panelX, panelY, 3, 9, 30, 0, 4);
        Actor.animate(actor, 13, 400, 0, 0, 0, 5);

        reserveSlot(22);
        actor2 = getSlotActor(22);
        Actor.init(actor2, panelX + contentW, panelY, 3, 0, 9, 0, 8);
        Actor.countTo(actor2, 14, 100, 10, 0, computeReward());

        // The line spacing stays at 4 after this call returns.
        spriteSets[1].lineSpacing = 4;

        setActors(actorPool, 15, 9, 2, -1);
    }

    private static void drawPanel(Graphics g, int x, int y, int w, int h) {
        drawScene(g);
        paintTiledColumn(g, sprites[8], 0, 1, 2, 3, 0xFFFFFF, x, y, w, h);
    }

    /**
     * Paints the level intro from the layout rects of sprites[21] (unsigned bytes) and frees that
     * sprite at the end, so each call needs it loaded again.
     */
    private static void drawIntroScreen(Graphics g) {
        Sprite layoutSprite = sprites[21];
        int layoutOffsetX = 0;
        int layoutOffsetY = 0;
        int frameIndex = 0;

        layoutSprite.paintFrame(g, 0, 0, 0, 0);
        frameIndex = cellShorts[currentLevel2][2];
        layoutSprite.paintFrame(g, frameIndex, 0, 0, 0);
        spriteSets[0].setPalette(1);
        spriteSets[0].lineSpacing = 4;
        spriteSets[1].lineSpacing = 4;
        spriteSets[3].lineSpacing = 4;
        setDrawFlags(4);

        frameIndex = 0;
        byte[] layoutEntry = layoutSprite.getRect(1, frameIndex);
        layoutOffsetX = 0 + (layoutEntry[0] & 0xFF);
        layoutOffsetY = 0 + (layoutEntry[1] & 0xFF);
        drawPage(g, spriteSets, null, 9, 12, 1, layoutOffsetX, layoutOffsetY, 0);

        frameIndex = 1;
        layoutEntry = layoutSprite.getRect(1, frameIndex);
        layoutOffsetX = 0 + (layoutEntry[0] & 0xFF);
        layoutOffsetY = 0 + (layoutEntry[1] & 0xFF);
        drawPage(g, spriteSets, null, 9, 13, 1, layoutOffsetX, layoutOffsetY, 0);

        frameIndex = 2;
        layoutEntry = layoutSprite.getRect(1, frameIndex);
        layoutOffsetX = 0 + (layoutEntry[0] & 0xFF);
        layoutOffsetY = 0 + (layoutEntry[1] & 0xFF);
        drawPage(g, spriteSets, null, 9, 14, 1, layoutOffsetX, layoutOffsetY, 32);
        // Each value sits 10 pixels right of its label and one glyph height higher.
        layoutOffsetX += textWidth(spriteSets[1], 9, 14) + 10;
        layoutOffsetY -= glyphHeight(spriteSets[0], 0, 0);
        drawPage(g, spriteSets, null, 7, coTimer, 0, layoutOffsetX, layoutOffsetY, 32);

        frameIndex = 3;
        layoutEntry = layoutSprite.getRect(1, frameIndex);
        layoutOffsetX = 0 + (layoutEntry[0] & 0xFF);
        layoutOffsetY = 0 + (layoutEntry[1] & 0xFF);
        drawPage(g, spriteSets, null, 9, 19, 1, layoutOffsetX, layoutOffsetY, 32);
        layoutOffsetX += textWidth(spriteSets[1], 9, 19) + 10;
        layoutOffsetY -= glyphHeight(spriteSets[0], 0, 0);
        setCellPosition(0, cameraY3 >> 14);
        drawPage(g, spriteSets, null, 0, 9, 0, layoutOffsetX, layoutOffsetY, 32);

        frameIndex = 4;
        layoutEntry = layoutSprite.getRect(1, frameIndex);
        layoutOffsetX = 0 + (layoutEntry[0] & 0xFF);
        layoutOffsetY = 0 + (layoutEntry[1] & 0xFF);
        drawPage(g, spriteSets, null, 9, 21, 1, layoutOffsetX, layoutOffsetY, 0);

        short nameFrame = cellShorts[currentLevel2][3];
        frameIndex = 5;
        layoutEntry = layoutSprite.getRect(1, frameIndex);
        layoutOffsetX = 0 + (layoutEntry[0] & 0xFF);
        layoutOffsetY = 0 + (layoutEntry[1] & 0xFF);
        spriteSets[3].setPalette(0);
        drawSprite(g, spriteSets, null, 9, nameFrame, 3, layoutOffsetX, layoutOffsetY, layoutEntry[2] & 0xFF, layoutEntry[3] & 0xFF, 0, 16);
        // The draw flags set above go back to 0 so later text is unaffected.
        setDrawFlags(0);

        sprites[21].release();
        sprites[21] = null;
        needsRedraw = true;
    }

    /**
     * With keepGrid the actors in animations and linkWidgets survive with only their sprite data
     * dropped, so bindSprites can reattach banks after a reload. Grid cells, actors3 and sprite
     * slots 19, 20 and 22 onward are always freed.
     */
    private static void unloadLevel(boolean keepGrid) {
        releaseBuffer();
        for (int i = 22; i < sprites.length; i++) {
            if (sprites[i] == null) continue;
            sprites[i].release();
            sprites[i] = null;
        }
        if (animations != null) {
            for (int r = 0; r < animations.length; r++) {
                for (int c = 0; c < animations[r].length; c++) {
                    animations[r][c].sprite.data = null;
                    if (keepGrid) continue;
                    animations[r][c].sprite = null;
                    animations[r][c].params = null;
                    animations[r][c] = null;
                }
                if (keepGrid) continue;
                animations[r] = null;
            }
        }
        if (!keepGrid) {
            animations = null;
        }
        if (gridRow != null) {
            for (int row = 0; row < gridRow.length; row++) {
                gridRow[row] = null;
                for (int col = 0; col < gridCells[row].length; col++) {
                    gridCells[row][col].sprite.data = null;
                    gridCells[row][col].sprite = null;
                    gridCells[row][col].params = null;
                    gridCells[row][col] = null;
                }
                gridCells[row] = null;
            }
        }
        gridRow = null;
        gridCells = null;
        if (actors3 != null) {
            for (int a = 0; a < actors3.length; a++) {
                actors3[a].sprite = null;
                actors3[a].params = null;
                actors3[a] = null;
            }
        }
        actors3 = null;
        actorCounts = null;
        colIndex = null;
        if (activeActors != null) {
            for (int w = 0; w < activeActors.length; w++) {
                activeActors[w] = null;
            }
        }
        activeCount2 = 0;
        if (linkWidgets != null) {
            for (int w = 0; w < linkWidgets.length; w++) {
                linkWidgets[w].sprite.data = null;
                if (keepGrid) continue;
                linkWidgets[w].sprite = null;
                linkWidgets[w].params = null;
                linkWidgets[w] = null;
            }
        }
        if (!keepGrid) {
            linkWidgets = null;
            cellTotals = null;
            cellMap = null;
            blockLengths = null;
            blockStarts = null;
        }
        if (sprites[19] != null) {
            sprites[19].release();
        }
        sprites[19] = null;
        if (widgets[14] != null) {
            widgets[14].data = null;
        }
        widgets[14] = null;
        widgets[2] = null;
        if (sprites[20] != null) {
            sprites[20].release();
        }
        sprites[20] = null;
        currentWidget2 = null;
    }

    /**
     * Needs animations and linkWidgets kept by unloadLevel(true) and slots 22 onward loaded. A
     * negative params[1] selects a fixed animation from params[2]; otherwise params[1] is played.
     */
    private static void bindSprites() {
        for (int r = 0; r < animations.length; r++) {
            for (int c = 0; c < animations[r].length; c++) {
                int bank = animations[r][c].params[0];
                animations[r][c].setSprite(sprites[22 + bank]);
                if (animations[r][c].params[1] < 0) {
                    animations[r][c].sprite.setAnimation(animations[r][c].params[2]);
                } else {
                    playAnimation(animations[r][c].sprite, animations[r][c].params[1]);
                }
            }
        }
        for (int w = 0; w < linkWidgets.length; w++) {
            int bank = linkWidgets[w].params[0];
            linkWidgets[w].setSprite(sprites[22 + bank]);
        }
    }

    // Marks the sprite banks reachable through linked actors; returns how many were newly marked.
    private static int countReachable(Actor actor, boolean[] visited) {
        int cost = 0;
        switch (actor.kind) {
            default: {
                if (actor.kind < 0) return cost;
                if (actor.kind > 5) return cost;
                if (actor.visitMark == 1) return cost;
                actor.visitMark = 1;
                int linkIdx = actor.params[0];
                int poolIdx = linkWidgets[linkIdx].params[0];
                if (!visited[poolIdx]) {
                    ++cost;
                }
                visited[poolIdx] = true;
                int linkedPrev = actor.params[5];
                if (linkedPrev >= 0) {
                    cost += countReachable(actors3[linkedPrev], visited);
                }
                int linkedNext = actor.params[4];
                if (linkedNext >= 0) {
                    cost += countReachable(actors3[linkedNext], visited);
                }
                return cost;
            }
            case 201: {
                int linkIdx = actor.params[0];
                return cost + countReachable(actors3[linkIdx], visited);
            }
        }
    }

    /**
     * Builds the load list for the level's sprite banks: one entry per bank reachable from grid
     * cells (kind 201 through links, kind 202 through its animation group), then
     * RESOURCE_LISTS[12]. Example: banks 0 and 3 marked give two entries, targeting slots 22 and
     * 25, ahead of the fixed list.
     */
    private static int[][] buildLinkTable() {
        int i;
        int countTotal;
        // Only banks 0 to 4 can be marked; a params[0] outside that range throws
        // ArrayIndexOutOfBoundsException.
        boolean[] visited = new boolean[5];
        int cost = 0;
        for (i = 0; i < visited.length; ++i) {
            visited[i] = false;
        }
        for (int r = 0; r < gridCells.length; ++r) {
            for (int c = 0; c < gridCells[r].length; ++c) {
                switch (gridCells[r][c].kind) {
                    case 201: {
                        cost += countReachable(gridCells[r][c], visited);
                        break;
                    }
                    case 202: {
                        int groupIdx = gridCells[r][c].params[0];
                        for (int idx = 0; idx < animations[groupIdx].length; ++idx) {
                            int poolIdx = animations[groupIdx][idx].params[0];
                            if (!visited[poolIdx]) {
                                ++cost;
                            }
                            visited[poolIdx] = true;
                        }
                    }
                }
            }
        }
        // One load entry per marked bank, followed by the fixed entries.
        int[][] table = new int[countTotal = cost + RESOURCE_LISTS[12].length][];
        int idx = 0;
        for (int i2 = 0; i2 < visited.length; ++i2) {
            if (!visited[i2]) continue;
            table[idx] = new int[6];
            table[idx][0] = 3;
            table[idx][1] = 19;
            table[idx][2] = 4 + i2;
            // Slot 22 + bank is where bindSprites looks for the bank, so the two offsets must stay
            // equal.
            table[idx][3] = 22 + i2;
            table[idx][4] = -1;
            table[idx][5] = 2;
            ++idx;
        }
        for (i = 0; i < RESOURCE_LISTS[12].length; ++i) {
            table[idx + i] = RESOURCE_LISTS[12][i];
        }
        return table;
    }

    /**
     * Order matters: the level data is loaded before the buffer is created, and the link table is
     * built from the grid cells that loading fills.
     */
    private static void reloadLevel() {
        resetPool();
        disableTimer();
        loadLevel2(currentLevel2);
        createBuffer();
        drawSplashLinks(buildLinkTable(), true);
    }

    /**
     * Freed timers are set to -1 to mark them as gone. unloadLevel(true) keeps the grid actors for
     * a later reload.
     */
    private static void resetGame() {
        pauseThread();
        pauseAllTimers();
        Actor.clearAnimations();
        Actor.clearTimers();
        Actor.clearQueue();
        Actor.clearLayers();
        freeTimer(cameraZoom);
        cameraZoom = -1;
        freeTimer(adTimer);
        adTimer = -1;
        freeTimer(cameraRow);
        cameraRow = -1;
        freeTimer(clipCount);
        clipCount = -1;
        freeTimer(adOffset);
        adOffset = -1;
        unloadLevel(true);
        animState = 0;
        releaseBuffer_2(true);
        clearBuffer(0);
        setBufferClip();
        switch (delayCounter) {
            case 0: {
                goToState(6);
                animState = 204;
                break;
            }
            case 1: {
                // cellCount only advances when cameraY3 exceeds baseTime, because && skips the
                // increment otherwise. The next level loads only while cellCount stays below the
                // header count; every other case resets.
                if (cameraY3 > baseTime && ++cellCount < getHeaderCount()) {
                    loadLevel3(1);
                    break;
                }
                resetAll2();
                break;
            }
            case 3: {
                resetAll2();
            }
        }
        stopAllChannels();
    }

    /**
     * Returns true only when the transition is over: in state 1 while cameraY3 is below baseTime,
     * or in 205 once every actor is idle. 204 moves to 205 once the round started here finishes,
     * or at once if the camera has stopped.
     */
    private static boolean updateTransition() {
        switch (animState) {
            case 1: {
                if (cameraY3 < baseTime) break;
                setMode(10, true);
                clearBuffer(0);
                drawPage(backBuffer, spriteSets, null, 0, 0, 1, 0, 320, 32);
                fadeEnabled = false;
                stopAllChannels();
                return false;
            }
            case 204: {
                if (isBitSet(gridW, 3)) {
                    if (updateRound2()) {
                        animState = 205;
                    }
                    return false;
                }

                if (!isCameraStopped()) {
                    startRound(computeReward(), 0);
                    // Bit 3 marks the round as started, so startRound runs only once while in
                    // state 204.
                    gridW = setBit(gridW, 3, true);
                    if (hasSound) addScoreDigit(0, 1);
                } else animState = 205;

                Actor.startAll();

                return false;
            }
            case 205: {
                if (!Actor.isIdle()) {
                    return false;
                }
                break;
            }
            default:
                return false;
        }
        return true;
    }

    private static void drawOverlay(Graphics g) {
        if (animState != 204) return;

        if (isBitSet(gridW, 3)) drawRound(g);
    }

    /**
     * The dialog lives in slot 23 at the centre of the 240 by 320 area. Mode 0 slides it in, mode
     * 1 zooms it; other modes leave it still.
     */
    private static void showDialog(int function, int frame, int mode) {
        dialogStep = 0;
        reserveSlot(23);
        Actor lc = getSlotActor(23);
        Actor.init(lc, 120, 160, 1, 9, function, frame, 1);
        switch (mode) {
            case 0: {
                Actor.moveTo(lc, -1, -240, 127, 120, 300, 100, 0);
                break;
            }
            case 1: {
                Actor.zoom(lc, -1, 800, 700, 500, 100);
            }
        }
    }

    /**
     * Returns true when there is no dialog or once it has been released. Each step waits for the
     * current animation: arrive, hold for 1000, slide down to y 480, then release.
     */
    private static boolean isDialogDone() {
        boolean done = true;
        Actor lc = getSlotActor(23);
        if (lc != null) {
            done = false;
            if (!lc.isAnimationDone()) {
                return done;
            }

            Actor.setState(lc, lc.params[17]);
            switch (dialogStep) {
                case 0: {
                    Actor.hold(lc, -1, 1000);
                    dialogStep = 1;
                    break;
                }
                case 1: {
                    Actor.moveTo(lc, -1, lc.sprite.getX(), 480, 480, 300, 100, 0);
                    dialogStep = 2;
                    break;
                }
                case 2: {
                    releaseSlot(23);
                    done = true;
                }
            }
        }
        return done;
    }

    private static void drawDialog(Graphics g) {
        Actor lc = getSlotActor(23);
        if (lc == null) return;
        lc.paint(g);
    }

}
