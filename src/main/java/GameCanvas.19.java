import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * The clip is reset to this full frame after each panel, and panels are placed from its centre
     * at (120, 160).
     */
    private static final int GAME_FRAME_WIDTH = 240;
    private static final int GAME_FRAME_HEIGHT = 320;

    public static Graphics screenGraphics;
    public static boolean paused2 = false;
    public static SpriteSheet[] sprites;
    public static SpriteSheet[] spriteSets;
    public static Widget[] widgets;
    public static int displayMode;
    public static boolean running2 = true;
    public static int overlayState;
    public static boolean dirty3 = false;
    public static boolean running3 = true;
    public static Graphics backBuffer;
    public static int[][] layoutRows = {{0, 1, 3, 0, 160, 8}, {0, 1, 3, 0, 160, 8}};
    public static boolean paused3 = false;
    public static boolean autoAdvance = true;
    public static boolean canMove = true;
    public static boolean[] unlocked;
    public static byte[] levelData;
    public static short[][] frameOffsets = new short[20][];
    public static int gameState;
    public static int[] eventIds = new int[100];
    public static int[] pageMaxWidths = new int[10];
    public static byte[] digits = new byte[10];
    public static int eventId;
    public static int cameraX;
    public static int cameraY;
    public static int cameraMode;
    public static int drawDepth;
    public static int actorCount;
    public static int[] colors = new int[4];
    public static short[][] bankData;
    public static int[] activationIndex;
    public static byte[] flags = new byte[7];
    public static int posBufHead;
    public static int lastTrackId = -1;
    public static Entity[][] allEntities; // Entities stored per map
    public static Entity player;
    public static int[][] animTable;
    public static int currentLevel;
    public static int animStart;
    public static int animEnd;
    public static int difficulty2;
    public static byte[] animFlags = new byte[4];
    public static int animSpeed;
    public static byte[][] animBlocks = (byte[][]) null;
    public static int cursorRow = -1;
    public static int colSelect = -1;
    public static int selectedItem = -1;
    // Scroll position and its lower limit, both in 14-bit fixed point
    public static int bestTime2;
    public static int flashTimer2;
    public static int scrollBarHeight;
    public static boolean[] enabledSlots;
    public static short[] actionQueue;
    public static byte[] actionFlags;
    public static int activeCount3;
    public static int countA;
    public static byte[] saveData;
    public static int saveVersion;
    public static boolean autoPlay;
    public static int rotUnit;
    public static int moveFrames;
    public static int animSteps2;
    public static int cacheMisses;
    public static int busyTick;
    public static int pendingMenuIndex;
    public static int pendingMenuPage;
    public static int prevFrameMs;
    public static int dragFromLayer = -1;
    public static int cursorId = -1;
    public static int frameCounter;
    public static int dbgOffX;
    public static int dbgOffY;
    public static int facingDir;
    public static Image[] images;
    public static boolean hasNewItem;
    public static long elapsedTicks;
    public static int heldKeys;
    public static int inputMask;

    private static void drawScrollBarWithInfoBox(Graphics graphics, int x, int y, int width, int height, boolean firstTime) {
        int b0 = GameCanvas.spriteSets[0x0].lineSpacing;
        int y0 = y + GameCanvas.scrollPixelOffset() + b0;
        int height0 = y0;
        boolean more = true;
        int n6 = 0x0;
        // Nothing is drawn unless both cursorRow and colSelect are set; the clip is only changed
        // inside this branch.
        if (GameCanvas.colSelect >= 0 && GameCanvas.cursorRow >= 0) {
            graphics.setClip(x, y, width, height);
            for (int n8 = 0x0; n8 < 0x3; ++n8) {
                int x2 = x;
                int x1 = GameCanvas.fontHeight(GameCanvas.spriteSets[0x0]);
                int n5 = 0xF;
                switch (n8) {
                    case 0x0:
                        n5 = 0x0;
                        n6 = 0x1D;
                        // The next entry starts one font height plus four line spacings lower; the
                        // measured height is used only for visibility.
                        height0 += (b0 << 0x2) + x1;
                        break;
                    case 0x1:
                        if (GameCanvas.selectedItem != -0x1) {
                            n5 = 0x7;
                            n6 = GameCanvas.animTable[GameCanvas.selectedItem][0x1];
                            height0 += (b0 << 0x2) + x1;
                            break;
                        }
                        // With no selected item, the middle entry is skipped and takes no space.
                        continue;
                    case 0x2:
                        n5 = GameCanvas.cursorRow;
                        n6 = GameCanvas.colSelect;
                        break;
                    default:
                        break;
                }
                more = GameCanvas.drawScrolledEntry(graphics, n5, n6, 0x0, x2, y, width, height, y0,
                        GameCanvas.measureTextHeight(GameCanvas.spriteSets, null, n5, n6, 0x0, width, 0x14000, 0x0),
                        firstTime, more, 0x14);
                // While measuring, the loop goes on past hidden entries so that the last one sets
                // the scroll limit.
                if (more || firstTime) {
                    y0 = height0;
                    continue;
                }
                break;
            }
            graphics.setClip(0x0, 0x0, GameCanvas.GAME_FRAME_WIDTH, GameCanvas.GAME_FRAME_HEIGHT);
        }
    }

    private static void renderInfoBox() {
        byte[] frameOffset = GameCanvas.sprites[0x7].getFrameData(0x3, 0x5);
        // The frame data holds offsets from the centre of the 240x320 frame, then the width and
        // height. The width and height bytes are read unsigned, so sizes up to 255 survive; a
        // stored -56 means 200.
        int offX = 0x78 + frameOffset[0x0];
        int offY = 0xA0 + frameOffset[0x1];
        GameCanvas.spriteSets[0x0].setStyle(0x1);
        GameCanvas.setDrawMode(0x4);
        // flashTimer2 is 0 until a limit has been recorded, so the first render measures every
        // entry. A list that fits leaves it at 0 and is measured on every render.
        GameCanvas.drawScrollBarWithInfoBox(GameCanvas.backBuffer, offX, offY, frameOffset[0x2] & 0xFF, frameOffset[0x3] & 0xFF, GameCanvas.flashTimer2 == 0x0);
        GameCanvas.setDrawMode(0x0);
    }

    private static void updateScrollPos2() {
        if (GameCanvas.updateScroll2()) {
            // After a scroll, the cursor is moved and a redraw is requested; without a scroll key,
            // nothing changes.
            GameCanvas.navigateCursor();
            GameCanvas.requestRedraw();
        }
    }

    private static void drawStatsListRender(Graphics graphics) {
        byte[] frameOffset = GameCanvas.sprites[0x7].getFrameData(0x3, 0x7);
        int offX = 0x78 + frameOffset[0x0];
        int offY = 0xA0 + frameOffset[0x1];
        GameCanvas.drawPanel(graphics, offX, offY, frameOffset[0x2] & 0xFF, frameOffset[0x3] & 0xFF);
    }

    private static void drawStatsListWithColumns(Graphics graphics, int panelX, int panelY, int panelW, int panelH, boolean firstTime) {
        int spacing = GameCanvas.spriteSets[0x0].lineSpacing;
        int rowY = panelY + GameCanvas.scrollPixelOffset() + spacing;
        int nextY = rowY;
        int indent = GameCanvas.glyphWidth(GameCanvas.spriteSets[0x0], 0x0);
        boolean more = true;
        graphics.setClip(panelX, panelY, panelW, panelH);
        int sel = GameCanvas.levelOf(GameCanvas.player);
        int statusCount = Entity.statusCount(GameCanvas.player);
        int columnW = 0x0;
        if (statusCount > 0x0) {
            // The difference column is two glyphs wide and is reserved only when statusCount is
            // positive.
            columnW = GameCanvas.glyphWidth(GameCanvas.spriteSets[0x0], 0x0) << 0x1;
        }
        // Rows 0 to 16 are fixed; each bankData entry adds one row after them.
        for (int rowIdx = 0x0; rowIdx < 0x11 + GameCanvas.bankData.length; ++rowIdx) {
            int anchor = 0x14;
            int rowX = panelX;
            int lineH = GameCanvas.fontHeight(GameCanvas.spriteSets[0x0]);
            short fontId = 0xF;
            int textW = panelW;
            // The style is reset for every row because the difference rows switch to style 0.
            GameCanvas.spriteSets[0x0].setStyle(0x1);
            int textId;
            switch (rowIdx) {
                case 0x0:
                    fontId = 0xF;
                    textId = 0x0;
                    lineH = GameCanvas.measureTextHeight(GameCanvas.spriteSets, null, 0xF, 0x0, 0x0, panelW, 0x140, 0x0);
                    nextY += (spacing << 0x1) + lineH;
                    // 0x11 is TOP|HCENTER, which centres the title; other rows default to 0x14,
                    // TOP|LEFT.
                    anchor = 0x11;
                    break;
                case 0x1:
                    fontId = 0xE;
                    textId = 0x1 + sel;
                    lineH = GameCanvas.measureTextHeight(GameCanvas.spriteSets, null, 0xE, textId, 0x0, panelW, 0x140, 0x0);
                    nextY += lineH + spacing;
                    break;
                case 0x2: {
                    textId = 0x1;
                    GameCanvas.setTextParam(0x0, sel + 0x1);
                    int valueW = GameCanvas.measureTextWidth(GameCanvas.spriteSets, null, 0x0, 0x1C, 0x0, panelW, 0x140, 0x0);
                    // The label and value share a line unless the label, narrowed by the value's
                    // width, would wrap. In that case the label stays narrowed and the value moves
                    // to the next line.
                    if (GameCanvas.measureTextHeight(GameCanvas.spriteSets, null, 0xF, 0x1, 0x0, panelW - valueW, 0x140, 0x0) > lineH) {
                        textW = panelW - valueW;
                        nextY += lineH + spacing;
                    }
                    break;
                }
                case 0x3:
                    fontId = 0x0;
                    textId = 0x1C;
                    // The value row always advances, so after a label that fit, the value sits on
                    // the label's line, right-aligned by 0x18 (TOP|RIGHT).
                    nextY += lineH + spacing;
                    GameCanvas.setTextParam(0x0, sel + 0x1);
                    anchor = 0x18;
                    break;
                case 0x4: {
                    textId = 0x2;
                    GameCanvas.setTextParam(0x0, GameCanvas.player.stats[0x4]);
                    int valueW = GameCanvas.measureTextWidth(GameCanvas.spriteSets, null, 0x0, 0x9, 0x0, 0xF0, 0x140, 0x0);
                    if (GameCanvas.measureTextHeight(GameCanvas.spriteSets, null, 0xF, 0x2, 0x0, panelW - valueW, 0x140, 0x0) > lineH) {
                        textW = panelW - valueW;
                        nextY += lineH + spacing;
                    }
                    break;
                }
                case 0x5:
                    fontId = 0x0;
                    textId = 0x9;
                    nextY += lineH + spacing;
                    GameCanvas.setTextParam(0x0, GameCanvas.player.stats[0x4]);
                    anchor = 0x18;
                    break;
                case 0x6:
                    // Rows 6 and 7 only appear below the last level given by defaultSlots.
                    if (sel < GameCanvas.defaultSlots() - 0x1) {
                        textId = 0x3;
                        GameCanvas.setTextParam(0x0, GameCanvas.requiredExp(sel));
                        int valueW = GameCanvas.measureTextWidth(GameCanvas.spriteSets, null, 0x0, 0x9, 0x0, 0xF0, 0x140, 0x0);
                        if (GameCanvas.measureTextHeight(GameCanvas.spriteSets, null, 0xF, 0x3, 0x0, panelW - valueW, 0x140, 0x0) > lineH) {
                            textW = panelW - valueW;
                            nextY += lineH + spacing;
                        }
                        break;
                    }
                    continue;
                case 0x7:
                    if (sel < GameCanvas.defaultSlots() - 0x1) {
                        fontId = 0x0;
                        textId = 0x9;
                        nextY += (spacing << 0x2) + lineH;
                        GameCanvas.setTextParam(0x0, GameCanvas.requiredExp(sel));
                        anchor = 0x18;
                        break;
                    }
                    // Both rows were skipped, so rowY is set here too; the continue bypasses the
                    // update after drawing.
                    rowY = nextY += spacing << 0x2;
                    continue;
                case 0x8: {
                    textId = 0x4;
                    // The label width leaves room for an indent on both sides and for the
                    // difference column.
                    int labelH = GameCanvas.measureTextHeight(GameCanvas.spriteSets, null, 0xF, 0x4, 0x0, panelW - columnW - (indent << 0x1), 0x140, 0x0);
                    textW = panelW - (indent << 0x1);
                    if (labelH > lineH) {
                        textW = panelW - columnW - (indent << 0x1);
                        nextY += lineH + spacing;
                    }
                    break;
                }
                case 0x9:
                    // Difference rows do not advance nextY. The following value row therefore
                    // shares their line, and, narrowed by columnW, it ends left of the difference.
                    if (statusCount > 0x0) {
                        fontId = 0x0;
                        textId = 0x10;
                        GameCanvas.setTextParam(0x0, GameCanvas.statForLevel(sel, 0x4) - GameCanvas.statForLevel(sel + statusCount, 0x4));
                        GameCanvas.spriteSets[0x0].setStyle(0x0);
                        anchor = 0x18;
                        break;
                    }
                    continue;
                case 0xA:
                    fontId = 0x0;
                    textId = 0x9;
                    nextY += lineH + spacing;
                    GameCanvas.setTextParam(0x0, GameCanvas.statForLevel(sel, 0x4));
                    anchor = 0x18;
                    if (statusCount > 0x0) {
                        textW = panelW - columnW;
                    }
                    break;
                case 0xB: {
                    textId = 0x6;
                    int labelH = GameCanvas.measureTextHeight(GameCanvas.spriteSets, null, 0xF, 0x6, 0x0, panelW - columnW - indent, 0x140, 0x0);
                    textW = panelW - indent;
                    if (labelH > lineH) {
                        textW = panelW - columnW - indent;
                        nextY += lineH + spacing;
                    }
                    break;
                }
                case 0xC:
                    if (statusCount > 0x0) {
                        fontId = 0x0;
                        textId = 0xF;
                        GameCanvas.setTextParam(0x0, GameCanvas.statForLevel(sel + statusCount, 0x3) - GameCanvas.statForLevel(sel, 0x3));
                        GameCanvas.spriteSets[0x0].setStyle(0x0);
                        anchor = 0x18;
                        break;
                    }
                    continue;
                case 0xD:
                    fontId = 0x0;
                    textId = 0x9;
                    nextY += lineH + spacing;
                    GameCanvas.setTextParam(0x0, GameCanvas.statForLevel(sel, 0x3));
                    anchor = 0x18;
                    if (statusCount > 0x0) {
                        textW = panelW - columnW;
                    }
                    break;
                case 0xE: {
                    textId = 0x5;
                    int labelH = GameCanvas.measureTextHeight(GameCanvas.spriteSets, null, 0xF, 0x5, 0x0, panelW - columnW - indent, 0x140, 0x0);
                    textW = panelW - indent;
                    if (labelH > lineH) {
                        textW = panelW - columnW - indent;
                        nextY += lineH + spacing;
                    }
                    break;
                }
                case 0xF:
                    if (statusCount > 0x0) {
                        fontId = 0x0;
                        textId = 0xF;
                        GameCanvas.setTextParam(0x0, GameCanvas.statForLevel(sel + statusCount, 0x0) - GameCanvas.statForLevel(sel, 0x0));
                        GameCanvas.spriteSets[0x0].setStyle(0x0);
                        anchor = 0x18;
                        break;
                    }
                    continue;
                case 0x10:
                    fontId = 0x0;
                    textId = 0x9;
                    nextY += (spacing << 0x2) + lineH;
                    GameCanvas.setTextParam(0x0, GameCanvas.statForLevel(sel, 0x0));
                    anchor = 0x18;
                    if (statusCount > 0x0) {
                        textW = panelW - columnW;
                    }
                    break;
                default:
                    // Some bank rows are shown only for a given animStart value
                    switch (rowIdx - 17) {
                        // Bank row 0 needs an animStart of 0 or 1, row 4 needs 2 and row 5 needs
                        // 3; all other bank rows always show.
                        case 0x0:
                            if (GameCanvas.animStart > 0x1) {
                                continue;
                            }
                            break;
                        case 0x4:
                            if (GameCanvas.animStart != 0x2) {
                                continue;
                            }
                            break;
                        case 0x5:
                            if (GameCanvas.animStart != 0x3) {
                                continue;
                            }
                            break;
                        default:
                            break;
                    }
                    // Columns 2 and 3 of a bankData row pick the font and text, and columns 5 and
                    // 6 fill the two text parameters.
                    fontId = GameCanvas.bankData[rowIdx - 17][0x2];
                    textId = GameCanvas.bankData[rowIdx - 17][0x3];
                    GameCanvas.setTextParam(0x0, GameCanvas.bankData[rowIdx - 17][0x5]);
                    GameCanvas.setTextParam(0x1, GameCanvas.bankData[rowIdx - 17][0x6]);
                    lineH = GameCanvas.measureTextHeight(GameCanvas.spriteSets, null, fontId, textId, 0x0, panelW, 0x140, 0x0);
                    nextY += lineH + spacing;
                    break;
            }
            more = GameCanvas.drawScrolledEntry(graphics, fontId, textId, 0x0, rowX, panelY, textW, panelH, rowY, lineH, firstTime, more, anchor);
            rowY = nextY;
            if (!more && !firstTime) {
                break;
            }
        }
        graphics.setClip(0x0, 0x0, GameCanvas.GAME_FRAME_WIDTH, GameCanvas.GAME_FRAME_HEIGHT);
    }

    private static void renderStatsList() {
        byte[] frameOffset = GameCanvas.sprites[0x7].getFrameData(0x3, 0x5);
        int offX = 0x78 + frameOffset[0x0];
        int offY = 0xA0 + frameOffset[0x1];
        GameCanvas.spriteSets[0x0].setStyle(0x1);
        GameCanvas.setDrawMode(0x4);
        GameCanvas.drawStatsListWithColumns(GameCanvas.backBuffer, offX, offY, frameOffset[0x2] & 0xFF, frameOffset[0x3] & 0xFF, GameCanvas.flashTimer2 == 0x0);
        GameCanvas.setDrawMode(0x0);
    }

    private static void updateStatsScrollPos() {
        if (GameCanvas.updateScroll2()) {
            GameCanvas.navigateCursor();
            GameCanvas.requestRedraw();
        }
    }

    private static void drawStatsListOuter(Graphics graphics) {
        byte[] frameOffset = GameCanvas.sprites[0x7].getFrameData(0x3, 0x7);
        int offX = 0x78 + frameOffset[0x0];
        int offY = 0xA0 + frameOffset[0x1];
        GameCanvas.drawPanel(graphics, offX, offY, frameOffset[0x2] & 0xFF, frameOffset[0x3] & 0xFF);
    }

    private static void resetScrollState() {
        // Clearing the limit and the thumb height makes the next render measure the list again and
        // makes drawPanel recompute the thumb.
        GameCanvas.bestTime2 = 0x0;
        GameCanvas.flashTimer2 = 0x0;
        GameCanvas.scrollBarHeight = 0x0;
    }

    // Scrolls the list while a scroll key is held; returns whether it did
    private static boolean updateScroll2() {
        boolean scrolled = false;
        // Either the held keys or inputMask can trigger scrolling; the 0x404 direction wins when
        // both directions are present.
        if (((GameCanvas.inputMask | GameCanvas.heldKeys) & 0x404) != 0x0) {
            // 0x666 is 1638, about a tenth of a pixel (16384) per unit of frame delta. Scrolling
            // this way raises the value and stops at 0, the top of the list.
            GameCanvas.bestTime2 += 0x666 * GameCanvas.getFrameDelta();
            if (GameCanvas.bestTime2 > 0x0) {
                GameCanvas.bestTime2 = 0x0;
            }
            scrolled = true;
        }
        else if (((GameCanvas.inputMask | GameCanvas.heldKeys) & 0x900) != 0x0) {
            GameCanvas.bestTime2 -= 0x666 * GameCanvas.getFrameDelta();
            // The lower limit is zero or negative, so the list stops once its last entry is in
            // view.
            if (GameCanvas.bestTime2 < GameCanvas.flashTimer2) {
                GameCanvas.bestTime2 = GameCanvas.flashTimer2;
            }
            scrolled = true;
        }
        return scrolled;
    }

    private static int scrollPixelOffset() {
        // The arithmetic shift rounds toward negative infinity, so -1638 gives -1 pixel, not 0.
        return GameCanvas.bestTime2 >> 0xE;
    }

    // Draws the entry if it overlaps the clip area; returns false once it lies below it
    private static boolean drawIfVisible(Graphics graphics, int group, int textId, int fontIdx, int entryY, int entryH, int x, int clipY, int width, int clipH, int anchor) {
        // Entries above the clip are not drawn but still return true, so the caller keeps walking
        // down to the visible ones.
        if (entryY + entryH >= clipY) {
            if (entryY > clipY + clipH) {
                return false;
            }
            GameCanvas.drawText(graphics, GameCanvas.spriteSets, null, group, textId, fontIdx, x, entryY, width, 0x14000, 0x0, anchor);
        }
        return true;
    }

    private static boolean drawScrolledEntry(Graphics graphics, int spriteSetIdx, int frameIdx, int imageSetIdx, int offX, int offY, int width, int height, int posX, int posY, boolean updateScroll, boolean wasVisible) {
        return drawScrolledEntry(graphics, spriteSetIdx, frameIdx, imageSetIdx, offX, offY, width, height, posX, posY, updateScroll, wasVisible, 0x14);
    }

    // With updateScroll set, also records the lowest scroll position the list may reach
    private static boolean drawScrolledEntry(Graphics graphics, int spriteSetIdx, int frameIdx, int imageSetIdx, int offX, int offY, int width, int height, int posX, int posY, boolean updateScroll, boolean wasVisible, int clipH) {
        final int spacing = GameCanvas.spriteSets[imageSetIdx].lineSpacing;
        if (updateScroll) {
            // posX carries the entry's top and posY its height, so this is how far the entry's
            // bottom plus one line spacing reaches below the panel. For example, a panel top of
            // 100 and height of 150, with an entry top of 230, height of 30 and spacing of 4,
            // gives 14 pixels.
            int overflow = -height - offY + posX + posY + spacing;
            if (overflow < 0x0) {
                overflow = 0x0;
            }
            // Each call overwrites the limit, so it ends up set by the last entry measured; that
            // is why the list loops keep going while firstTime is set. An overflow of 14 pixels
            // becomes -229376.
            GameCanvas.flashTimer2 = -(overflow << 0xE);
        }
        // The caller's clipH is passed on as the anchor. wasVisible only turns false while
        // updateScroll is set; later calls then skip drawing but still record the limit.
        if (wasVisible && !GameCanvas.drawIfVisible(graphics, spriteSetIdx, frameIdx, imageSetIdx, posX, posY, offX, offY, width, height, clipH)) {
            if (updateScroll) {
                wasVisible = false;
            }
        }
        return wasVisible;
    }

    private static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        final int h = -(GameCanvas.flashTimer2 >> 0xE);
        final int vtx = -(GameCanvas.bestTime2 >> 0xE);
        // A list that fits has zero overflow; the value 1 keeps the range passed to
        // computeScrollRect positive.
        final int tex = (h > 0x0) ? h : 0x1;
        if (GameCanvas.scrollBarHeight == 0x0) {
            // The thumb height is worked out once and kept until resetScrollState clears it, and
            // it shrinks as the overflow grows. With a height of 150, flashTimer2 = -(30 << 14)
            // and elapsedTicks of 6, the overflow divided by 0x666 * 6 is 50, so the thumb is 150
            // * 50 / 100 = 75 pixels. elapsedTicks must be nonzero here, or the division throws
            // ArithmeticException.
            GameCanvas.scrollBarHeight = height * (0x64 - -GameCanvas.flashTimer2 / (0x666 * (int) GameCanvas.elapsedTicks)) / 0x64;
            // Large overflows drive the percentage to zero or below, so the thumb is never shorter
            // than 5 pixels.
            if (GameCanvas.scrollBarHeight <= 0x5) {
                GameCanvas.scrollBarHeight = 0x5;
            }
        }
        // The track passed on is the panel height less the thumb, so the thumb's position spans
        // only the space left over.
        final int[] data = GameCanvas.computeScrollRect(tex, vtx, x, y, width, height - GameCanvas.scrollBarHeight, 0x0, 0x0, 0x2);
        // The dark track covers the whole panel first, and the lighter thumb is drawn on top.
        graphics.setColor(0x032726);
        graphics.setClip(x, y, width, height);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0x0B6965);
        graphics.fillRect(data[0x0], data[0x1] + data[0x3], width, GameCanvas.scrollBarHeight);
        GameCanvas.cursorX(graphics);
        graphics.setClip(0x0, 0x0, GameCanvas.GAME_FRAME_WIDTH, GameCanvas.GAME_FRAME_HEIGHT);
    }

    private static void drawItemList(Graphics graphics, int x, int y, int width, int height, boolean firstTime) {
        final int spacing = GameCanvas.spriteSets[0x0].lineSpacing;
        int height0 = y + GameCanvas.scrollPixelOffset() + spacing;
        int n6 = 0x0;
        boolean more = true;
        graphics.setClip(x, y, width, height);
        for (int i = 0x0; i < GameCanvas.animTable.length; ++i) {
            // Only rows whose fifth column is 1 are listed, and column 3 gives their text id.
            if (GameCanvas.animTable[i][0x4] == 0x1) {
                final int b2 = GameCanvas.animTable[i][0x3];
                n6 = GameCanvas.measureTextHeight(GameCanvas.spriteSets, null, 0x10, b2, 0x0, width, 0x14000, 0x0);
                more = GameCanvas.drawScrolledEntry(graphics, 0x10, b2, 0x0, x, y, width, height, height0, n6, firstTime, more);
                // Entries are spaced by twice the line spacing plus the gap; a spacing of 2 and a
                // gap of 1 leave 6 pixels.
                height0 += n6 + (spacing + GameCanvas.lineGap(GameCanvas.spriteSets[0x0])) * 0x2;
                if (!more && !firstTime) {
                    break;
                }
            }
        }
        graphics.setClip(0x0, 0x0, GameCanvas.GAME_FRAME_WIDTH, GameCanvas.GAME_FRAME_HEIGHT);
    }

    private static void renderItemList() {
        byte[] frameOffset = GameCanvas.sprites[0x7].getFrameData(0x3, 0x5);
        int offX = 0x78 + frameOffset[0x0];
        int offY = 0xA0 + frameOffset[0x1];
        GameCanvas.spriteSets[0x0].setStyle(0x1);
        GameCanvas.setDrawMode(0x4);
        GameCanvas.drawItemList(GameCanvas.backBuffer, offX, offY, frameOffset[0x2] & 0xFF, frameOffset[0x3] & 0xFF, GameCanvas.flashTimer2 == 0x0);
        GameCanvas.setDrawMode(0x0);
    }

    private static void updateScrollPos3() {
        if (GameCanvas.updateScroll2()) {
            GameCanvas.navigateCursor();
            GameCanvas.requestRedraw();
        }
    }

    private static void drawItemListOuter(Graphics graphics) {
        byte[] frameOffset = GameCanvas.sprites[0x7].getFrameData(0x3, 0x7);
        int offX = 0x78 + frameOffset[0x0];
        int offY = 0xA0 + frameOffset[0x1];
        GameCanvas.drawPanel(graphics, offX, offY, frameOffset[0x2] & 0xFF, frameOffset[0x3] & 0xFF);
    }

    private static void drawUnlockedList(Graphics graphics, int x, int y, int width, int height, boolean firstTime) {
        final int spacing = GameCanvas.spriteSets[0x0].lineSpacing;
        int height0 = y + GameCanvas.scrollPixelOffset() + spacing;
        int n6 = 0x0;
        boolean more = true;
        graphics.setClip(x, y, width, height);
        for (int i = 0x0; i < GameCanvas.enabledSlots.length; ++i) {
            if (GameCanvas.enabledSlots[i]) {
                final int n7 = i;
                n6 = GameCanvas.measureTextHeight(GameCanvas.spriteSets, null, 0x11, n7, 0x0, width, 0x14000, 0x0);
                more = GameCanvas.drawScrolledEntry(graphics, 0x11, n7, 0x0, x, y, width, height, height0, n6, firstTime, more);
                height0 += n6 + (spacing + GameCanvas.lineGap(GameCanvas.spriteSets[0x0])) * 0x2;
                if (!more && !firstTime) {
                    break;
                }
            }
        }
        graphics.setClip(0x0, 0x0, GameCanvas.GAME_FRAME_WIDTH, GameCanvas.GAME_FRAME_HEIGHT);
    }

    private static void renderUnlockedList() {
        byte[] frameOffset = GameCanvas.sprites[0x7].getFrameData(0x3, 0x5);
        int offX = 0x78 + frameOffset[0x0];
        int offY = 0xA0 + frameOffset[0x1];
        GameCanvas.spriteSets[0x0].setStyle(0x1);
        GameCanvas.setDrawMode(0x4);
        GameCanvas.drawUnlockedList(GameCanvas.backBuffer, offX, offY, frameOffset[0x2] & 0xFF, frameOffset[0x3] & 0xFF, GameCanvas.flashTimer2 == 0x0);
        GameCanvas.setDrawMode(0x0);
    }

    private static void updateUnlockedScrollPos() {
        if (GameCanvas.updateScroll2()) {
            GameCanvas.navigateCursor();
            GameCanvas.requestRedraw();
        }
    }

    private static void drawUnlockedListOuter(Graphics graphics) {
        byte[] frameOffset = GameCanvas.sprites[0x7].getFrameData(0x3, 0x7);
        int offX = 0x78 + frameOffset[0x0];
        int offY = 0xA0 + frameOffset[0x1];
        GameCanvas.drawPanel(graphics, offX, offY, frameOffset[0x2] & 0xFF, frameOffset[0x3] & 0xFF);
    }

    private static void initActionQueue(int level) {
        // Slots hold -1 when empty; runActionQueue and onActionDone skip negative entries.
        GameCanvas.actionQueue = new short[level];
        GameCanvas.actionFlags = new byte[level];
        for (int i = 0x0; i < level; ++i) {
            GameCanvas.actionQueue[i] = -0x1;
        }
        // enabledSlots gets one flag per entry of frameOffsets[17]; drawUnlockedList uses the slot
        // index as the text id.
        GameCanvas.enabledSlots = new boolean[GameCanvas.frameOffsets[0x11].length];
    }

    private static void processTurnEnd() {
        // Replay always runs for an animEnd of 1. For an animEnd of 2, it runs only when actions
        // are done or currentLevel differs from animSpeed; otherwise the count of done actions is
        // dropped.
        if (GameCanvas.animEnd == 0x1 || (GameCanvas.animEnd == 0x2 && (GameCanvas.activeCount3 > 0x0 || GameCanvas.currentLevel != GameCanvas.animSpeed))) {
            GameCanvas.runActionQueue();
        }
        else {
            GameCanvas.activeCount3 = 0x0;
        }
        GameCanvas.countA = 0x0;
    }

    private static void runActionQueue() {
        short flags = 0x0;
        final int oldFlags = GameCanvas.inputMask;
        // Input, facing and autoAdvance are saved and overridden for the replay, then restored
        // afterwards; Widget.updateMode is set but not restored here.
        GameCanvas.inputMask = 0x4020;
        final int oldFacingX = GameCanvas.player.facing.getX();
        final int oldFacingY = GameCanvas.player.facing.getY();
        final boolean saveDrawInFields = GameCanvas.autoAdvance;
        GameCanvas.autoAdvance = false;
        Widget.updateMode = 0x1;
        // The loop includes countA == activeCount3, so prepareAction also runs for the slot after
        // the last done action, which is never started.
        while (GameCanvas.countA <= GameCanvas.activeCount3) {
            GameCanvas.prepareAction(GameCanvas.countA);
            if (GameCanvas.countA < GameCanvas.activeCount3 && (flags = GameCanvas.actionQueue[GameCanvas.countA]) >= 0) {
                boolean finished = GameCanvas.startAction(flags);
                // Each action is stepped to completion before the next, so this call blocks until
                // the whole queue has run.
                while (!finished) {
                    finished = GameCanvas.stepAction();
                }
            }
            ++GameCanvas.countA;
        }
        GameCanvas.finishActions();
        GameCanvas.inputMask = oldFlags;
        GameCanvas.autoAdvance = saveDrawInFields;
        // An animEnd of 1 puts the player's facing back. Otherwise the first entity of kind 0x16
        // in the current map, if any, is focused, and the player is set to action 0.
        if (GameCanvas.animEnd == 0x1) {
            GameCanvas.player.facing.setX(oldFacingX);
            GameCanvas.player.facing.setY(oldFacingY);
        }
        else {
            int i;
            for (i = 0x0; i < GameCanvas.allEntities[GameCanvas.currentLevel].length; ++i) {
                if (GameCanvas.allEntities[GameCanvas.currentLevel][i].kind == 0x16) {
                    break;
                }
            }
            if (i < GameCanvas.allEntities[GameCanvas.currentLevel].length) {
                GameCanvas.focusEntity(GameCanvas.allEntities[GameCanvas.currentLevel][i]);
            }
            Entity.setAction(0x0, GameCanvas.player);
        }
    }

    private static void onActionDone(int level) {
        int i;
        // Only the first non-empty slot at or after activeCount3 is checked, so actions complete
        // strictly in queue order; a level matching a later slot does nothing.
        for (i = GameCanvas.activeCount3; i < GameCanvas.actionQueue.length && GameCanvas.actionQueue[i] < 0; ++i) {}
        if (i < GameCanvas.actionQueue.length && GameCanvas.actionQueue[i] == level) {
            // activeCount3 then counts every slot up to and including the finished one, skipped
            // empty slots included.
            GameCanvas.activeCount3 = i + 1;
            if (GameCanvas.actionFlags[i] == 0x1 && GameCanvas.autoPlay) {
                GameCanvas.flags[0x6] = 0x0;
                GameCanvas.setPlayMode(false, 0);
                GameCanvas.stopAutoPlay();
            }
        }
    }

    private static boolean containsAction(int level) {
        boolean exists = false;
        for (int i = 0x0; i < GameCanvas.actionQueue.length; ++i) {
            if (GameCanvas.actionQueue[i] == level) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    private static void flushPendingInput() {
        if (GameCanvas.player == null) {
            return;
        }
        int i;
        // i becomes the first flagged slot, or the queue length if none is flagged; the block
        // below runs only once activeCount3 has passed that slot.
        for (i = 0x0; i < GameCanvas.actionFlags.length && GameCanvas.actionFlags[i] == 0x0; ++i) {}
        if (GameCanvas.activeCount3 > i) {
            if (GameCanvas.flags[0x6] > 0x0) {
                // The pending value in flags[6] moves into flags[4].
                GameCanvas.flags[0x4] = GameCanvas.flags[0x6];
                GameCanvas.flags[0x6] = 0x0;
            }
            if (GameCanvas.autoPlay) {
                GameCanvas.setPlayMode(false, 0x2);
            }
        }
    }

    private static boolean isSaveVersionOne() {
        return GameCanvas.saveVersion == 0x1;
    }

    // Record layout: four header bytes, the animFlags bytes, then the hasNewItem flag
    private static void loadSaveData() {
        GameCanvas.saveData = GameCanvas.loadRecord(0x1);
        if (GameCanvas.saveData == null) {
            // With no record, defaults are applied and written at once, so the next load finds
            // one.
            GameCanvas.applyDefaultSettings(0x2);
            GameCanvas.writeSaveData();
        }
        else {
            int pos = 0x0;
            // Fields are read unsigned; the record must hold at least nine bytes.
            GameCanvas.saveVersion = (GameCanvas.saveData[pos++] & 0xFF);
            GameCanvas.animStart = (GameCanvas.saveData[pos++] & 0xFF);
            GameCanvas.canMove = ((GameCanvas.saveData[pos++] & 0xFF) == 0x1);
            GameCanvas.difficulty2 = (GameCanvas.saveData[pos++] & 0xFF);
            for (int i = 0x0; i < GameCanvas.animFlags.length; ++i) {
                // The animFlags bytes are kept signed, as stored.
                GameCanvas.animFlags[i] = GameCanvas.saveData[pos++];
            }
            GameCanvas.hasNewItem = ((GameCanvas.saveData[pos] & 0xFF) == 0x1);
        }
    }

    private static void writeSaveData() {
        if (GameCanvas.saveData == null) {
            // The size matches the layout read by loadSaveData (4 + 4 + 1); a buffer returned by
            // loadRecord is reused as is.
            GameCanvas.saveData = new byte[0x9];
        }
        int pos = 0x0;
        // Each value is cut to its low byte, so values above 255 do not survive a reload.
        GameCanvas.saveData[pos++] = (byte) GameCanvas.saveVersion;
        GameCanvas.saveData[pos++] = (byte) GameCanvas.animStart;
        GameCanvas.saveData[pos++] = (byte) (GameCanvas.canMove ? 0x1 : 0x0);
        GameCanvas.saveData[pos++] = (byte) GameCanvas.difficulty2;
        for (int i = 0x0; i < GameCanvas.animFlags.length; ++i) {
            GameCanvas.saveData[pos++] = GameCanvas.animFlags[i];
        }
        GameCanvas.saveData[pos] = (byte) (GameCanvas.hasNewItem ? 0x1 : 0x0);
        GameCanvas.saveRecord(0x1, GameCanvas.saveData);
    }
}
