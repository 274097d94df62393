import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
extends Canvas
implements Runnable {
    public static Entity[] entities;
    public static int gameState;
    public static int selectedIndex = -1;
    public static int frameCounter;
    public static byte[] resourceBytes;
    public static byte[][] soundData = new byte[20][];
    public static int drawFlags;
    public static int cachedSetIndex;
    public static int itemCount;
    public static byte currentLayer;
    public static byte animStep2;
    public static byte activeLayer2;
    public static int lineHeight;
    /**
     * Per-line tables indexed by bestTime: eventQueue holds where each line ends, eventIds its
     * width, and buffer its tallest font.
     */
    public static int[] eventQueue = new int[100];
    public static int[] eventIds = new int[100];
    public static byte[] buffer = new byte[100];
    public static int bestTime;
    /**
     * Per-page tables indexed by currentColumn: start position, first line, height, widest line,
     * and the argument index, font and icon frame in effect at the page start.
     */
    public static int[] columnStarts = new int[10];
    public static int[] columnFirstItem = new int[10];
    public static int[] columnHeights = new int[10];
    public static int[] pageMaxWidths = new int[10];
    public static byte[] slotFlags = new byte[10];
    public static byte[] columnSources = new byte[10];
    public static byte[] buffer2 = new byte[10];
    public static byte currentColumn;
    public static int[] cellPositions = new int[10];
    public static int outlineWidth;
    public static byte[] digits = new byte[10];
    public static final byte[] hexDigits = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
    public static int activeFlags;
    public static int[][] bankTable;
    public static int pendingAction = 0;
    public static int actionArgument;
    public static int actionTimer;

    /*
     * Breaks the text into lines no wider than maxWidth and pages no taller than maxHeight.
     * Inline codes: %<digits>n number argument, %i icon frame, %f font, %p font frame,
     * %j page break, \n line break. Stops once a page after lastPage is started and returns
     * the position reached.
     */
    private static int wrapText(Sprite[] sprites, Sprite sprite, byte[] text, int start, int length, int maxWidth, int maxHeight, int lastPage) {
        int end = start + length;
        int breakPos = 0;
        int widthAtBreak = 0;
        byte fontAtBreak = 0;
        byte argAtBreak = 0;
        byte pageFont = currentLayer;
        byte pageFrame = animStep2;
        byte pageArg = activeLayer2;
        int lineDone = 0;
        int firstLine = 0;
        int fontHeight = GameCanvas.baseHeight(sprites[currentLayer]);
        // Page 0 is set up only on a fresh measurement, meaning bestTime was reset to 0. Otherwise
        // the existing tables are extended.
        if (bestTime == 0) {
            eventIds[0] = 0;
            columnStarts[0] = 0;
            columnFirstItem[0] = 0;
            columnSources[0] = pageFont;
            slotFlags[0] = 0;
            buffer[0] = pageFont;
            buffer2[0] = pageFrame;
            firstLine = 1;
        }
        // The step adds charLength, so the second byte of a two-byte character is never read as a
        // character of its own.
        for (int pos = start; pos < end; pos += GameCanvas.charLength(text, pos) + 1) {
            int ch = GameCanvas.readChar(text, pos);
            if (ch > 32) {
                measure: {
                    if (ch == 37) {
                        ch = text[++pos] & 0xFF;
                        int padding = -1;
                        while (ch >= 48 && ch <= 57) {
                            if (padding < 0) {
                                padding = 0;
                            }
                            padding = padding * 10 + (ch - 48);
                            ch = text[++pos] & 0xFF;
                        }
                        // A padded number is measured as padding copies of the zero glyph,
                        // whatever its value, so the drawing pass takes exactly this width.
                        for (int i = 0; i < padding; ++i) {
                            int glyphIndex = Sprite.charIndex[48] & 0xFF;
                            int glyph = sprites[currentLayer].charMap[glyphIndex] & 0xFF;
                            eventIds[bestTime] += GameCanvas.charWidth(sprites[currentLayer], glyph) - sprites[currentLayer].spacing[glyphIndex] + sprites[currentLayer].spacing[0];
                        }
                        if (ch == 110) {
                            if (padding == -1) {
                                int count = GameCanvas.formatNumber(cellPositions[activeLayer2], 10, -1);
                                for (int i = 0; i < count; ++i) {
                                    int glyphIndex = Sprite.charIndex[digits[i]] & 0xFF;
                                    int glyph = sprites[currentLayer].charMap[glyphIndex] & 0xFF;
                                    eventIds[bestTime] += GameCanvas.charWidth(sprites[currentLayer], glyph) - sprites[currentLayer].spacing[glyphIndex] + sprites[currentLayer].spacing[0];
                                }
                            }
                            // Each %n consumes the next entry of cellPositions. An %i without
                            // inline digits does the same, so both passes must consume arguments
                            // in the same order.
                            ++activeLayer2;
                            break measure;
                        }
                        if (ch == 105) {
                            int frame;
                            if (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57) {
                                int value = text[++pos];
                                while (true) {
                                    frame = value - 48;
                                    if (pos + 1 >= end || text[pos + 1] == 10 || text[pos + 1] < 48 || text[pos + 1] > 57) break;
                                    value = frame * 10 + text[++pos];
                                }
                            } else {
                                frame = cellPositions[activeLayer2];
                                ++activeLayer2;
                            }
                            if (sprite != null && frame < sprite.frames.length) {
                                int[] bounds = GameCanvas.getFrameBounds(sprite, frame);
                                eventIds[bestTime] += bounds[2] - bounds[0] + sprites[currentLayer].spacing[0];
                            }
                            break measure;
                        }
                        if (ch == 102) {
                            int value = text[++pos];
                            int font;
                            while (true) {
                                font = value - 48;
                                if (pos + 1 >= end || text[pos + 1] == 10 || text[pos + 1] < 48 || text[pos + 1] > 57) break;
                                value = font * 10 + text[++pos];
                            }
                            if (font < sprites.length) {
                                if ((fontHeight = GameCanvas.baseHeight(sprites[font])) > GameCanvas.baseHeight(sprites[buffer[bestTime]])) {
                                    buffer[bestTime] = (byte)font;
                                }
                                currentLayer = (byte)font;
                                animStep2 = 0;
                            }
                            break measure;
                        }
                        if (ch == 112) {
                            int value = text[++pos];
                            int frame;
                            while (true) {
                                frame = value - 48;
                                if (pos + 1 >= end || text[pos + 1] == 10 || text[pos + 1] < 48 || text[pos + 1] > 57) break;
                                value = frame * 10 + text[++pos];
                            }
                            if (frame < sprites[currentLayer].frameTotal) {
                                animStep2 = (byte)frame;
                            }
                            break measure;
                        }
                        if (ch == 106) {
                            // The byte after the %j code is consumed with it, so the next page
                            // starts two bytes past the code. The drawing pass skips the same
                            // byte.
                            eventQueue[bestTime] = ++pos;
                            eventIds[bestTime] = widthAtBreak;
                            buffer[bestTime] = fontAtBreak;
                            activeLayer2 = argAtBreak;
                            eventIds[bestTime] -= sprites[currentLayer].spacing[0];
                            if (firstLine != 0) {
                                columnHeights[currentColumn] = sprites[buffer[bestTime]].heights[0] & 0xFF;
                            } else {
                                columnHeights[currentColumn] += lineHeight + (sprites[buffer[bestTime]].heights[0] & 0xFF);
                            }
                            GameCanvas.growPageBuffer();
                            columnStarts[currentColumn] = eventQueue[bestTime] + 1;
                            columnFirstItem[currentColumn] = bestTime + 1;
                            slotFlags[currentColumn] = activeLayer2;
                            columnSources[currentColumn] = currentLayer;
                            buffer2[currentColumn] = animStep2;
                            firstLine = 1;
                            // A new line slot is opened only when more text follows. This keeps
                            // bestTime on the last real line.
                            if (pos < end - 1) {
                                GameCanvas.growLineBuffer();
                                eventIds[bestTime] = 0;
                                buffer[bestTime] = currentLayer;
                                breakPos = 0;
                            }
                            // Measuring stops as soon as a page beyond lastPage is opened. The
                            // returned position is where the caller can resume.
                            if (lastPage < currentColumn) {
                                return pos;
                            }
                            pageFont = currentLayer;
                            pageFrame = animStep2;
                            pageArg = activeLayer2;
                            break measure;
                        }
                        // Unknown codes are ignored. Only "%%" falls through, and it is measured
                        // as a literal '%'.
                        if (ch != 37) break measure;
                    } else if (ch == 92 && (text[pos + 1] & 0xFF) == 110) {
                        eventQueue[bestTime] = ++pos;
                        lineDone = 1;
                        break measure;
                    }
                    int glyphIndex = Sprite.charIndex[ch] & 0xFF;
                    int glyph = sprites[currentLayer].charMap[glyphIndex] & 0xFF;
                    eventIds[bestTime] += GameCanvas.charWidth(sprites[currentLayer], glyph) - sprites[currentLayer].spacing[glyphIndex] + sprites[currentLayer].spacing[0];
                }
                // too wide: go back to the last space and end the line there
                if (eventIds[bestTime] > maxWidth && breakPos > 0) {
                    // Rewinds to the last space. The loop step then resumes just past it.
                    // Restoring activeLayer2 makes the words moved to the next line consume their
                    // %n or %i arguments again.
                    eventQueue[bestTime] = breakPos;
                    eventIds[bestTime] = widthAtBreak;
                    buffer[bestTime] = fontAtBreak;
                    activeLayer2 = argAtBreak;
                    pos = breakPos;
                    lineDone = 1;
                }
            } else if (ch == 32) {
                // Saves the state before this space's width is added. A line broken here then
                // neither includes the space's width nor counts arguments consumed after it.
                breakPos = pos;
                widthAtBreak = eventIds[bestTime];
                fontAtBreak = buffer[bestTime];
                argAtBreak = activeLayer2;
                eventIds[bestTime] += GameCanvas.charWidth(sprites[currentLayer], 0) + sprites[currentLayer].spacing[0];
            } else if (ch == 10) {
                eventQueue[bestTime] = pos;
                lineDone = 1;
            }
            int extra = GameCanvas.charLength(text, pos);
            // True when this character is the last one in the text. A two-byte final character
            // counts through extra. The final line is closed even if it has no line break.
            if (pos + extra == end - 1) {
                eventQueue[bestTime] = end;
                lineDone = 1;
            }
            if (lineDone != 0) {
                // Each glyph adds spacing[0] after itself, so the last one's spacing is taken off
                // the line width.
                eventIds[bestTime] -= sprites[currentLayer].spacing[0];
                if (firstLine != 0) {
                    columnHeights[currentColumn] = fontHeight;
                    pageMaxWidths[currentColumn] = eventIds[bestTime];
                    firstLine = 0;
                } else {
                    int step = lineHeight + fontHeight;
                    columnHeights[currentColumn] += step;
                    if (columnHeights[currentColumn] > maxHeight) {
                        // line does not fit: it starts a new page
                        columnHeights[currentColumn] -= step;
                        GameCanvas.growPageBuffer();
                        // The new page starts one byte after the end of the previous line and
                        // begins with the current line, which has not yet been added to any page.
                        columnStarts[currentColumn] = eventQueue[bestTime - 1] + 1;
                        columnFirstItem[currentColumn] = bestTime;
                        columnHeights[currentColumn] = fontHeight;
                        pageMaxWidths[currentColumn] = eventIds[bestTime];
                        slotFlags[currentColumn] = pageArg;
                        columnSources[currentColumn] = pageFont;
                        buffer2[currentColumn] = pageFrame;
                    } else if (eventIds[bestTime] > pageMaxWidths[currentColumn]) {
                        pageMaxWidths[currentColumn] = eventIds[bestTime];
                    }
                }
                // Like the page-break case, this opens a line slot only when text remains, so
                // eventIds[bestTime] afterwards is the last line's width.
                if (pos + extra < end - 1) {
                    GameCanvas.growLineBuffer();
                    eventIds[bestTime] = 0;
                    buffer[bestTime] = currentLayer;
                    breakPos = 0;
                }
                if (lastPage < currentColumn) {
                    return pos;
                }
                // Saves font, icon frame and argument index as they stand at the start of the next
                // line. If that line later spills onto a new page, the page can be drawn starting
                // from this state.
                pageFont = currentLayer;
                pageFrame = animStep2;
                pageArg = activeLayer2;
                lineDone = 0;
            }
        }
        // Closes the last page with a sentinel entry, so page p always runs from columnStarts[p]
        // to columnStarts[p + 1], and from line columnFirstItem[p] to columnFirstItem[p + 1] - 1.
        // After this, currentColumn holds the page count.
        GameCanvas.growPageBuffer();
        columnStarts[currentColumn] = end;
        columnFirstItem[currentColumn] = bestTime + 1;
        return start + length;
    }

    private static void drawWrapped(Sprite[] sprites, Sprite sprite, byte[] text, int start, int length, int x, int y) {
        int penX = x;
        int penY = y - sprites[currentLayer].offsetY[0];
        int fontHeight = GameCanvas.baseHeight(sprites[currentLayer]);
        int end = start + length;
        for (int pos = start; pos < end; pos += GameCanvas.charLength(text, pos) + 1) {
            int ch = GameCanvas.readChar(text, pos);
            int advance;
            if (ch > 32) {
                if (ch == 37) {
                    ch = text[++pos] & 0xFF;
                    int padding = -1;
                    while (ch >= 48 && ch <= 57) {
                        if (padding < 0) {
                            padding = 0;
                        }
                        padding = padding * 10 + (ch - 48);
                        ch = text[++pos] & 0xFF;
                    }
                    if (ch == 110) {
                        int count = GameCanvas.formatNumber(cellPositions[activeLayer2], 10, padding);
                        int i = 0;
                        while (i < count) {
                            // leading zeros of a padded number are skipped but keep their width
                            if (digits[i] != 48) {
                                padding = 0;
                            }
                            int glyphIndex = Sprite.charIndex[digits[i]] & 0xFF;
                            int glyph = sprites[currentLayer].charMap[glyphIndex] & 0xFF;
                            // Padded digits are drawn right-aligned, and leading zeros only take
                            // up space. For example, %3n with 5 gives "005": the two zeros are
                            // skipped and the 5 is drawn in the third cell. A value of 0 gives
                            // "000", and only its last zero is drawn, because padding has counted
                            // down to 1 by then. Without padding, padding is -1, so every digit is
                            // drawn.
                            if (padding <= 1) {
                                sprites[currentLayer].drawGlyph(0, glyphIndex, penX, penY, 0);
                            }
                            penX += GameCanvas.charWidth(sprites[currentLayer], glyph) - sprites[currentLayer].spacing[glyphIndex] + sprites[currentLayer].spacing[0];
                            ++i;
                            --padding;
                        }
                        ++activeLayer2;
                        continue;
                    }
                    if (ch == 105) {
                        int frame;
                        if (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57) {
                            int value = text[++pos];
                            while (true) {
                                frame = value - 48;
                                if (pos + 1 >= end || text[pos + 1] == 10 || text[pos + 1] < 48 || text[pos + 1] > 57) break;
                                value = frame * 10 + text[++pos];
                            }
                        } else {
                            frame = cellPositions[activeLayer2];
                            ++activeLayer2;
                        }
                        // An icon frame that is missing, or has no icon sprite, draws nothing and
                        // takes no space, matching the measuring pass.
                        if (sprite == null || frame >= sprite.frames.length) continue;
                        sprite.drawFrame(frame, penX, penY, 0);
                        int[] bounds = GameCanvas.getFrameBounds(sprite, frame);
                        advance = bounds[2] - bounds[0];
                    } else {
                        if (ch == 102) {
                            int value = text[++pos];
                            int font;
                            while (true) {
                                font = value - 48;
                                if (pos + 1 >= end || text[pos + 1] == 10 || text[pos + 1] < 48 || text[pos + 1] > 57) break;
                                value = font * 10 + text[++pos];
                            }
                            if (font < sprites.length) {
                                // Keeps the bottom of the glyphs level when the font changes. For
                                // example, going from height 12 to height 8 moves penY down by 4.
                                penY += fontHeight - GameCanvas.baseHeight(sprites[font]);
                                currentLayer = (byte)font;
                                sprites[font].setFrame(0);
                            }
                            fontHeight = GameCanvas.baseHeight(sprites[currentLayer]);
                            continue;
                        }
                        if (ch == 112) {
                            int value = text[++pos];
                            int frame;
                            while (true) {
                                frame = value - 48;
                                if (pos + 1 >= end || text[pos + 1] == 10 || text[pos + 1] < 48 || text[pos + 1] > 57) break;
                                value = frame * 10 + text[++pos];
                            }
                            if (frame < sprites[currentLayer].frameTotal) {
                                sprites[currentLayer].setFrame(frame);
                            }
                            continue;
                        }
                        if (ch == 106) {
                            // Skips the byte after %j, matching the measuring pass.
                            ++pos;
                            continue;
                        }
                        // Unknown codes draw nothing. "%%" draws a literal '%'.
                        if (ch != 37) continue;
                        int glyphIndex = Sprite.charIndex[ch] & 0xFF;
                        int glyph = sprites[currentLayer].charMap[glyphIndex] & 0xFF;
                        sprites[currentLayer].drawGlyph(0, glyphIndex, penX, penY, 0);
                        advance = GameCanvas.charWidth(sprites[currentLayer], glyph) - sprites[currentLayer].spacing[glyphIndex];
                    }
                } else {
                    if (ch == 92 && (text[pos + 1] & 0xFF) == 110) {
                        penX = x;
                        ++pos;
                        continue;
                    }
                    int glyphIndex = Sprite.charIndex[ch] & 0xFF;
                    int glyph = sprites[currentLayer].charMap[glyphIndex] & 0xFF;
                    sprites[currentLayer].drawGlyph(0, glyphIndex, penX, penY, 0);
                    advance = GameCanvas.charWidth(sprites[currentLayer], glyph) - sprites[currentLayer].spacing[glyphIndex];
                }
            } else {
                // Other control bytes below 32 take no space. A newline byte advances like a space
                // here.
                if (ch != 32 && ch != 10) continue;
                advance = GameCanvas.charWidth(sprites[currentLayer], 0);
            }
            penX += advance + sprites[currentLayer].spacing[0];
        }
    }

    private static void growLineBuffer() {
        ++bestTime;
        int length = eventQueue.length;
        if (bestTime >= length) {
            System.out.println("STR TOOLS WARNING: carry buffer is too small, change to " + (length + 100));
            // The three per-line tables grow together by 100 entries, since every line index must
            // be valid in all of them.
            int[][] grown = new int[2][length + 100];
            byte[] grownFonts = new byte[length + 100];
            int i = 0;
            while (i < length) {
                grown[0][i] = GameCanvas.eventQueue[i];
                grown[1][i] = GameCanvas.eventIds[i];
                grownFonts[i] = GameCanvas.buffer[i];
                ++i;
            }
            // The old arrays are released before gc so that only the grown copies stay referenced.
            eventQueue = null;
            eventIds = null;
            buffer = null;
            System.gc();
            eventQueue = grown[0];
            eventIds = grown[1];
            buffer = grownFonts;
        }
    }

    private static void growPageBuffer() {
        ++currentColumn;
        int length = columnStarts.length;
        if (currentColumn >= length) {
            System.out.println("STR TOOLS WARNING: page buffer is too small, change to: " + (length + 10));
            // All seven per-page tables grow together by 10 entries, keeping one page index valid
            // in each.
            int[][] grown = new int[4][length + 10];
            byte[][] grownBytes = new byte[3][length + 10];
            int i = 0;
            while (i < length) {
                grown[0][i] = columnStarts[i];
                grown[1][i] = columnFirstItem[i];
                grown[2][i] = columnHeights[i];
                grown[3][i] = pageMaxWidths[i];
                grownBytes[0][i] = slotFlags[i];
                grownBytes[1][i] = columnSources[i];
                grownBytes[2][i] = buffer2[i];
                ++i;
            }
            columnStarts = null;
            columnFirstItem = null;
            columnHeights = null;
            pageMaxWidths = null;
            slotFlags = null;
            columnSources = null;
            buffer2 = null;
            System.gc();
            columnStarts = grown[0];
            columnFirstItem = grown[1];
            columnHeights = grown[2];
            pageMaxWidths = grown[3];
            slotFlags = grownBytes[0];
            columnSources = grownBytes[1];
            buffer2 = grownBytes[2];
        }
    }

    public static void drawPage(Graphics graphics, Sprite[] sprites, Sprite sprite, int bank, int entry, int fontIndex, int x, int y, int anchor) {
        int start = GameCanvas.getFrameStart(bank, entry);
        int length = GameCanvas.getFrameLength(bank, entry, start);
        // Layout state must be reset before renderPage, because both passes read and advance
        // currentLayer, activeLayer2 and the line index.
        bestTime = 0;
        activeLayer2 = 0;
        currentLayer = (byte)fontIndex;
        currentColumn = 0;
        cachedSetIndex = bank;
        itemCount = entry;
        lineHeight = sprites[fontIndex].height;
        animStep2 = 0;
        GameCanvas.resetCachedSet();
        GameCanvas.renderPage(graphics, sprites, sprite, soundData[bank], start, length, x, y, anchor);
    }

    private static void renderPage(Graphics graphics, Sprite[] sprites, Sprite sprite, byte[] text, int start, int length, int x, int y, int anchor) {
        Sprite.prepareGraphics(graphics);
        // horizontal or vertical anchor bits need the text measured first
        if ((anchor & 43) != 0) {
            GameCanvas.wrapText(sprites, sprite, text, start, length, 61440, 320, 0);
            // Measuring consumed the arguments, so the index is reset to let drawing read them
            // again from the first.
            activeLayer2 = 0;
            // Anchor bits as in Graphics: 8 is RIGHT and 1 is HCENTER. The shift uses the width of
            // the last measured line.
            if ((anchor & 8) != 0) {
                x -= eventIds[bestTime];
            } else if ((anchor & 1) != 0) {
                x -= eventIds[bestTime] >> 1;
            }
            // 32 is BOTTOM and 2 is VCENTER, measured with the current font's height.
            if ((anchor & 32) != 0) {
                y -= GameCanvas.baseHeight(sprites[currentLayer]);
            } else if ((anchor & 2) != 0) {
                y -= GameCanvas.baseHeight(sprites[currentLayer]) >> 1;
            }
        }
        if ((drawFlags & 3) != 0) {
            int fontHeight = GameCanvas.baseHeight(sprites[buffer[bestTime]]);
            int width = eventIds[bestTime];
            graphics.setColor(6934259);
            graphics.drawLine(x - outlineWidth, y + fontHeight + (lineHeight >> 1) - sprites[currentLayer].offsetY[0], x + width + outlineWidth, y + fontHeight + (lineHeight >> 1) - sprites[currentLayer].offsetY[0]);
        }
        // With bit 8 of drawFlags set, the text is only measured, and the optional line is drawn
        // without the glyphs.
        if ((drawFlags & 8) == 0) {
            GameCanvas.drawWrapped(sprites, sprite, text, start, length, x, y);
        }
    }

    private static int charWidth(Sprite sprite, int glyph) {
        int width = sprite.charWidths[glyph] & 0xFF;
        if ((activeFlags & 1) != 0) {
            // Scales by a percentage. For example, a width of 7 at 150 becomes 7*150/100 = 10,
            // because the result is truncated.
            width = width * bankTable[0][0] / 100;
        }
        return width;
    }

    private static int baseHeight(Sprite sprite) {
        int height = sprite.heights[0] & 0xFF;
        if ((activeFlags & 1) != 0) {
            height = height * bankTable[0][0] / 100;
        }
        return height;
    }

    private static int measureText(Sprite sprite, int bank, int entry) {
        int start = GameCanvas.getFrameStart(bank, entry);
        int length = GameCanvas.getFrameLength(bank, entry, start);
        bestTime = 0;
        activeLayer2 = 0;
        GameCanvas.resetCachedSet();
        return GameCanvas.measureBytes(sprite, soundData[bank], start, length);
    }

    public static int getHeight2(Sprite sprite) {
        return GameCanvas.baseHeight(sprite);
    }

    private static int measureBytes(Sprite sprite, byte[] text, int start, int length) {
        Sprite.lineY = GameCanvas.baseHeight(sprite);
        int width = 0;
        int end = start + length;
        for (int i = start; i < end; ++i) {
            int ch = GameCanvas.readChar(text, i);
            if (ch > 32) {
                int glyphIndex = Sprite.charIndex[ch] & 0xFF;
                width += GameCanvas.charWidth(sprite, sprite.charMap[glyphIndex] & 0xFF) - sprite.spacing[glyphIndex] + sprite.spacing[0];
                i += GameCanvas.charLength(text, i);
                continue;
            }
            if (ch == 32) {
                width += GameCanvas.charWidth(sprite, 0) + sprite.spacing[0];
                continue;
            }
            if (ch != 10) continue;
            // Records each line's width and opens the next line slot. Inline codes are not
            // interpreted here. Empty text returns -spacing[0].
            eventIds[bestTime] = width - sprite.spacing[0];
            GameCanvas.growLineBuffer();
            width = 0;
            Sprite.lineY += sprite.height + Sprite.lineY;
        }
        eventIds[bestTime] = width - sprite.spacing[0];
        return eventIds[bestTime];
    }

    // Writes value into digits, zero-padded to width characters (its own length when width < 0).
    private static int formatNumber(int value, int radix, int width) {
        // Counts digits when no width is given. For example, 305 gives 3, and 0 is forced to 1. A
        // negative value gives width 0 and writes nothing.
        if (width < 0) {
            int rest = value;
            width = 0;
            while (rest >= 1) {
                rest /= radix;
                ++width;
            }
            if (value == 0) {
                width = 1;
            }
        }
        // Fills from the right, so a value wider than width keeps only its low digits: 12345 at
        // width 3 gives "345". A radix above 16 would index past hexDigits.
        int i = width;
        while (i != 0) {
            digits[i - 1] = hexDigits[value % radix];
            --i;
            value /= radix;
        }
        return width;
    }

    // Decodes a one- or two-byte UTF-8 character.
    private static int readChar(byte[] text, int pos) {
        // A lead byte 110xxxxx joins its 5 bits with the 6 low bits of the next byte. For example,
        // 0xC3 0xA9 gives 0xE9. Longer sequences are not combined.
        return (text[pos] & 0xE0) == 192 ? (text[pos] & 0x1F) << 6 | text[pos + 1] & 0x3F : text[pos] & 0xFF;
    }

    // Number of extra bytes taken by the character at pos.
    private static int charLength(byte[] text, int pos) {
        return (text[pos] & 0xE0) == 192 ? 1 : 0;
    }

    private static int drawSprite(Graphics graphics, Sprite[] sprites, Sprite sprite, int bank, int entry, int fontIndex, int x, int y, int areaWidth, int areaHeight, int anchor, int firstPage, int lastPage, int flags) {
        // The page tables are kept while the same bank and entry are drawn again. Bit 1 of flags
        // forces a fresh layout.
        if (bank != GameCanvas.cachedSetIndex || entry != itemCount || (flags & 1) != 0) {
            currentColumn = 0;
            bestTime = 0;
            cachedSetIndex = bank;
            itemCount = entry;
            currentLayer = (byte)fontIndex;
            lineHeight = sprites[fontIndex].height;
            animStep2 = 0;
            activeLayer2 = 0;
        }
        int start = GameCanvas.getFrameStart(bank, entry);
        int length = GameCanvas.getFrameLength(bank, entry, start);
        return GameCanvas.drawFrameEntries(graphics, sprites, sprite, soundData[bank], start, length, x, y, areaWidth, areaHeight, anchor, firstPage, lastPage, flags);
    }
}
