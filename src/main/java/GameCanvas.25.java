import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static, and the screen is taken as 240x320 throughout.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static int gameState;

    public static Sprite[] sprites;

    public static Sprite2[] widgets;

    public static int frameCounter1;

    public static int[] flagMasks = new int[]{0x80000, 2, 0x200, 128, 512};

    public static boolean paused2 = false;

    public static long[] timestamps;

    public static int[] actorVars;

    public static int cameraX;

    public static int cameraY;

    public static int[] colors = new int[4];

    public static int activeCount;

    public static Actor[][] actors2;

    public static int currentLevel;

    public static int animSpeed;

    public static byte[] animHeads;

    public static Actor activeSprite;

    public static int cnTimer;

    public static Actor currentNode;

    public static int bossPhase;

    public static int bulletIndex;

    public static int[] bulletTimers;

    public static int bulletSpeed;

    public static String resourcePath;

    public static int hazardLevel;

    public static int[] resourceOffsets;

    public static byte[][] resourceCache;

    public static int lastPanel;

    public static byte[][] colorTable;

    public static int highlightColor;

    public static Image[] images;

    public static int cachedTime;

    public static int[] imageSizes;

    public static int gridRows;

    public static int imageH;

    public static int charSpacing;

    public static int dirtyCount;

    public static boolean imageLoaded;

    public static final String[] urlKeys;

    public static String baseUrl;

    public static boolean hasUrlTemplate;

    public static String[] menuLabels;

    public static int arrowAnimTick;

    public static int highlightFill;

    public static MIDlet midlet;

    public static int pendingState;

    public static int drawIndex;

    public static int categoryCount;

    public static int[] categoryIds;

    public static String[][] textTable;

    public static int[][] categoryOrder;

    public static int[][] categoryWeights;

    public static int[] categoryCounts;

    public static String[] categoryUrls;

    public static String categoryQuery;

    private static void updateSelectionCursor() {
        if (currentNode == null || currentNode == activeSprite || gameState != 7) {
            return;
        }

        // Same visibility rule as drawSelection; keep both in step.
        if (bulletIndex == 0 || bulletIndex == 1 && currentLevel != cnTimer
                || bulletIndex == 3 && currentLevel == cnTimer) {
            int offsetX = 0;
            int offsetY = 0;
            int frameArg = 0;
            // Camera coordinates carry 14 fractional bits; the shift gives whole pixels.
            int viewX = cameraX >> 14;
            int viewY = cameraY >> 14;
            sprites[11].setFrame(bulletTimers, 29, offsetX, offsetY, frameArg);
            // Shift binds looser than minus, so this is (x1 - x0) >> 1, with bulletTimers holding
            // a box as {x0, y0, x1, y1}. The half sizes come from what bulletTimers holds after
            // setFrame, before the target's box overwrites it.
            int halfWidth = bulletTimers[2] - bulletTimers[0] >> 1;
            int halfHeight = bulletTimers[3] - bulletTimers[1] >> 1;
            Actor target;

            if (cnTimer == currentLevel) {
                target = currentNode;
            } else {
                Actor linked;
                if (bulletSpeed == -1) {
                    animSpeed = 0;
                    linked = findLinkedTrigger(currentLevel, cnTimer);
                } else {
                    linked = findNextNode();
                }

                target = linked;
            }

            if (target != null) {
                switch (target.type) {
                    case 20:
                    case 22:
                    case 23:
                        bulletTimers[0] = target.sprite.getX();
                        bulletTimers[1] = target.sprite.getY();
                        // Type 22 boxes shift 9 px along data[4]: 0 down, 1 up, 2 right, 3 left.
                        if (target.type == 22) {
                            switch (target.data[4]) {
                                case 0:
                                    bulletTimers[1] += 9;
                                    break;
                                case 1:
                                    bulletTimers[1] -= 9;
                                    break;
                                case 2:
                                    bulletTimers[0] += 9;
                                    break;
                                case 3:
                                    bulletTimers[0] -= 9;
                            }
                        }

                        bulletTimers[2] = bulletTimers[0] + target.data[2];
                        bulletTimers[3] = bulletTimers[1] + target.data[3];
                        break;
                    default:
                        int[] frame;
                        // If no frame can be built, the box left by setFrame is used.
                        if ((frame = buildObjectFrame(target.sprite)) != null) {
                            System.arraycopy(frame, 0, bulletTimers, 0, bulletTimers.length);
                        }
                }

                // Again (x0 + x1) >> 1: the centre of the box in world pixels.
                int centerX = bulletTimers[0] + bulletTimers[2] >> 1;
                int centerY = bulletTimers[1] + bulletTimers[3] >> 1;
                bulletTimers[0] = centerX + offsetX - (halfWidth >> 1);
                bulletTimers[1] = centerY + offsetY - (halfHeight >> 1);
                bulletTimers[2] = centerX + offsetX;
                bulletTimers[3] = centerY + offsetY;
                int cursorX;
                int cursorY;
                int direction;
                // colors[0..3] act as left, top, right and bottom insets of the 240x320 screen. A
                // 1x1 test at the centre decides whether the target is visible.
                if (rectsOverlap(centerX, centerY, 1, 1, viewX + colors[0], viewY + colors[1], 240 - (colors[0] + colors[2]),
                        320 - (colors[1] + colors[3]))) {
                    cursorX = centerX - viewX + offsetX;
                    cursorY = centerY - viewY + offsetY;
                    direction = 4;
                } else {
                    // Target is off-screen: pin the cursor to the nearest screen edge
                    int distanceX = 0;
                    int distanceY = 0;
                    // Side codes are 1 left, 0 right, 2 top and 3 bottom. Corners map to 10
                    // (top-left), 11 (top-right), 13 (bottom-left) and 12 (bottom-right), and 4
                    // means on screen.
                    int verticalSide = -1;
                    int horizontalSide = -1;
                    int edgeX;
                    int edgeY;
                    if (centerX < viewX + halfWidth) {
                        edgeX = offsetX + colors[0];
                        distanceX = abs(viewX - centerX);
                        horizontalSide = 1;
                    } else if (centerX > viewX + 240 - halfWidth) {
                        edgeX = 240 - colors[2];
                        distanceX = abs(viewX + 240 - centerX);
                        horizontalSide = 0;
                        // Negated on the far edge so that the offset added below pulls the cursor
                        // inward rather than off screen.
                        halfWidth = -halfWidth;
                    } else {
                        edgeX = centerX - viewX + offsetX;
                        edgeX = edgeX < colors[0] ? colors[0] : (edgeX > 240 - colors[2] ? 240 - colors[2] : edgeX);
                        halfWidth = 0;
                    }

                    if (centerY < viewY + halfHeight) {
                        edgeY = offsetY + colors[1];
                        distanceY = abs(viewY - centerY);
                        verticalSide = 2;
                    } else if (centerY > viewY + 320 - halfHeight) {
                        edgeY = 320 - colors[3];
                        distanceY = abs(viewY + 320 - centerY);
                        verticalSide = 3;
                        // Negated for the same reason as halfWidth.
                        halfHeight = -halfHeight;
                    } else {
                        edgeY = centerY - viewY + offsetY;
                        edgeY = edgeY < colors[1] ? colors[1] : (edgeY > 320 - colors[3] ? 320 - colors[3] : edgeY);
                        halfHeight = 0;
                    }

                    if (verticalSide != -1 && horizontalSide != -1) {
                        direction = verticalSide == 2 ? (horizontalSide == 1 ? 10 : 11) : (horizontalSide == 1 ? 13 : 12);
                    } else if (distanceY >= distanceX) {
                        direction = verticalSide;
                        halfHeight = 0;
                    } else {
                        direction = horizontalSide;
                        halfWidth = 0;
                    }

                    cursorY = edgeY + halfHeight;
                    cursorX = edgeX + halfWidth;
                }

                widgets[4].setPosition(cursorX, cursorY);
                if (direction != bossPhase && direction != -1) {
                    bossPhase = direction;
                    widgets[4].setFrame(bossPhase);
                } else {
                    widgets[4].hide();
                }
            }

        }
    }

    private static Actor findNextNode() {
        if (bulletSpeed > -1) {
            // bulletSpeed is a byte offset into animHeads, with one 16-bit node id per level at
            // offset + 2 * level. A value of -1 means there is none.
            short nodeId = readShort(animHeads, bulletSpeed + (currentLevel << 1));
            return resolveSprite(5, currentLevel, nodeId);
        } else {
            return null;
        }
    }

    private static void drawSelection(Graphics graphics) {
        if (currentNode != null && currentNode != activeSprite && (bulletIndex == 0 || bulletIndex == 1
                && currentLevel != cnTimer || bulletIndex == 3 && currentLevel == cnTimer)) {
            widgets[4].draw(graphics);
        }
    }

    private static void fillGradientRect(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor) {
        // Red is not masked, so colours must have a zero top byte.
        int fromRed = fromColor >> 16;
        int fromGreen = fromColor >> 8 & 255;
        int fromBlue = fromColor & 255;
        int toRed = toColor >> 16;
        int toGreen = toColor >> 8 & 255;
        int toBlue = toColor & 255;
        // Clamped to the 240x320 screen.
        if (y + height > 320) {
            height = 320 - y;
        }

        if (x + width > 240) {
            width = 240 - x;
        }

        int deltaRed = toRed - fromRed;
        int deltaGreen = toGreen - fromGreen;
        int deltaBlue = toBlue - fromBlue;
        int red = fromRed;
        int green = fromGreen;
        int blue = fromBlue;

        // The gradient runs towards the end color until screen row 160, then back again
        for (int row = y; row < y + height; ++row) {
            int position;
            if (row < 160) {
                position = row;
            } else if (row == 160) {
                red = toRed;
                green = toGreen;
                blue = toBlue;
                position = 0;
            } else {
                position = 160 - row;
            }

            // Interpolation follows the screen row, not the row within the rectangle. At row 80
            // the colour is halfway, at row 160 it is toColor, and at row 240 it is halfway back.
            graphics.setColor(red + (deltaRed * position / 160), green + (deltaGreen * position / 160),
                    blue + (deltaBlue * position / 160));
            graphics.drawLine(x, row, x + width, row);
        }

    }

    private static void drawProgressBar(Graphics graphics, int y, int width, int value, int max) {
        if (value > max) {
            value = max;
        }

        // Centred on the 240-pixel-wide screen.
        int left = (240 - width) / 2;
        graphics.setColor(16777215);
        graphics.drawRect(left, y, width, 6);
        // The fill is inset 2 px inside the outline and is always at least 1 px wide. Width 100,
        // value 50 and max 100 give 96*50/100+1 = 49.
        int filled = (width - 2 - 2) * value / max + 1;
        graphics.setColor(16711680);
        graphics.fillRect(left + 1 + 1, y + 1 + 1, filled, 3);
    }

    /**
     * With cacheAll every entry is read into memory. Otherwise only the offset table is kept, and
     * readResourceBytes reopens the stream per entry. Any exception, including a missing resource,
     * returns false.
     */
    private static boolean loadResource(String path, boolean cacheAll) {
        resetResources();
        resourcePath = path;

        boolean loaded;
        try {
            System.gc();
            // A String's class only serves to reach getResourceAsStream. Relative names resolve
            // against its package, so paths should start with '/'.
            InputStream in = "a".getClass().getResourceAsStream(path);
            System.gc();
            // Header: 16-bit entry count, then a 32-bit offset per entry (little-endian)
            hazardLevel = in.read() & 255;
            hazardLevel += (in.read() & 255) << 8;
            resourceOffsets = new int[hazardLevel];

            int i;
            for (i = 0; i < hazardLevel; ++i) {
                resourceOffsets[i] = in.read() & 255;
                resourceOffsets[i] += (in.read() & 255) << 8;
                resourceOffsets[i] += (in.read() & 255) << 16;
                resourceOffsets[i] += (in.read() & 255) << 24;
            }

            if (cacheAll) {
                resourceCache = new byte[hazardLevel][];

                // Sizes come from consecutive offsets, so the last offset only marks the end.
                // Zero-size entries stay null.
                for (i = 0; i < hazardLevel - 1; ++i) {
                    int size;
                    if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                        resourceCache[i] = new byte[size];
                        in.read(resourceCache[i]);
                    }
                }
            }

            in.close();
            System.gc();
            return true;
        } catch (Exception e) {
            loaded = false;
        }

        return loaded;
    }

    private static void resetResources() {
        resourcePath = null;
        resourceOffsets = null;
        resourceCache = (byte[][]) null;
        hazardLevel = 0;
        System.gc();
    }

    private static byte[] readResourceBytes(int index, boolean copy) {
        // Valid indexes are 0..hazardLevel-2, since a size needs the next offset. Zero-size
        // entries give null.
        if (index >= 0 && index < hazardLevel - 1) {
            int size;
            if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
                return null;
            } else {
                byte[] bytes;
                if (resourceCache != null) {
                    // copy=false hands out the cached array itself, so writes to it show up in
                    // later reads. Without a cache every call reads a fresh array.
                    if (copy) {
                        bytes = new byte[size];
                        System.arraycopy(resourceCache[index], 0, bytes, 0, size);
                    } else {
                        bytes = resourceCache[index];
                    }

                    return bytes;
                } else {
                    bytes = null;

                    try {
                        InputStream in;
                        // Entry data starts after the 2-byte count and the offset table
                        (in = "a".getClass().getResourceAsStream(resourcePath)).skip(2
                                + hazardLevel * 4 + resourceOffsets[index]);
                        bytes = new byte[size];
                        in.read(bytes);
                        in.close();
                    } catch (Exception e) {
                    }

                    // On a read failure the result is null or a partly filled array.
                    System.gc();
                    return bytes;
                }
            }
        } else {
            return null;
        }
    }

    private static int readUnsignedShort(byte[] data) {
        // Little-endian: Java evaluates left to right, so the first byte read is the low one, and
        // 0x34, 0x12 gives 0x1234. Both reads advance the shared cursor lastPanel.
        return (data[lastPanel++] & 255) + ((data[lastPanel++] & 255) << 8);
    }

    private static byte readByte(byte[] data) {
        return (byte) (data[lastPanel++] & 255);
    }

    private static Image readImage(byte[] data) {
        // A 16-bit length prefix precedes the image bytes; the cursor ends just past them.
        int length = readUnsignedShort(data);
        Image image = Image.createImage(data, lastPanel, length);
        lastPanel += length;
        return image;
    }

    // Replaces one palette entry of an embedded PNG and recomputes the PLTE chunk CRC
    private static Image recolorPng(byte[] data, int offset, int length, int paletteIndex, int color) {
        // Finds the first "PLTE" chunk type in the slice. The four bytes before it are that
        // chunk's big-endian length, and the palette follows the type at three bytes (R, G, B) per
        // entry, so paletteIndex 2 writes at plteIndex + 10..12. The data array is changed in
        // place.
        int plteIndex = 0;
        for (int i = offset; plteIndex == 0 && i < offset + length; ++i) {
            if ((data[i] & 255) == 80 && (data[i + 1] & 255) == 76 && (data[i + 2] & 255) == 84
                    && (data[i + 3] & 255) == 69) {
                plteIndex = i;
            }
        }

        int chunkLength = (data[plteIndex - 4] << 24 & -16777216) + (data[plteIndex - 3] << 16 & 16711680)
                + (data[plteIndex - 2] << 8 & '\uff00') + (data[plteIndex - 1] << 0 & 255);
        data[plteIndex + 4 + 3 * paletteIndex] = (byte) ((color & 16711680) >> 16);
        data[plteIndex + 4 + 3 * paletteIndex + 1] = (byte) ((color & '\uff00') >> 8);
        data[plteIndex + 4 + 3 * paletteIndex + 2] = (byte) (color & 255);
        // The PNG CRC covers the chunk type plus its data, which is chunkLength + 4 bytes starting
        // at the type, and is stored big-endian right after the data. Decoders may reject a chunk
        // whose CRC no longer matches.
        byte[] chunk = new byte[chunkLength + 4];
        System.arraycopy(data, plteIndex, chunk, 0, chunkLength + 4);
        long[] crcTable = new long[256];

        // Standard reflected CRC-32 table with polynomial 0xEDB88320, rebuilt on every call.
        for (int n = 0; n < 256; ++n) {
            long value = n;

            for (int bit = 0; bit < 8; ++bit) {
                if ((value & 1L) == 1L) {
                    value = 0xedb88320L ^ value >> 1;
                } else {
                    value >>= 1;
                }
            }

            crcTable[n] = value;
        }

        // Starts from all ones and is inverted at the end, as CRC-32 requires. The & 255 keeps
        // only the low byte, so sign extension of a negative chunk byte cannot change the table
        // index.
        long crc = 4294967295L;

        for (int i = 0; i < chunk.length; ++i) {
            crc = crcTable[(int) (crc ^ chunk[i]) & 255] ^ crc >> 8;
        }

        crc ^= 4294967295L;
        data[plteIndex + 4 + chunkLength] = (byte) (int) ((crc & -16777216L) >> 24);
        data[plteIndex + 4 + chunkLength + 1] = (byte) (int) ((crc & 16711680L) >> 16);
        data[plteIndex + 4 + chunkLength + 2] = (byte) (int) ((crc & 65280L) >> 8);
        data[plteIndex + 4 + chunkLength + 3] = (byte) (int) ((crc & 255L) >> 0);
        System.gc();
        return Image.createImage(data, offset, length);
    }

    private static void drawTextById(int textId, Graphics graphics, int x, int y, int anchor) {
        drawText(menuLabels[textId], graphics, x, y, anchor);
    }

    /**
     * colorTable[ch] holds {srcX, srcY, width, height} of a glyph in images[cachedTime], indexed
     * by the char code itself. imageSizes receives each line's width and needs at least 11 slots.
     * imageH receives the widest line and gridRows the total height.
     */
    private static void drawText(String text, Graphics graphics, int x, int y, int anchor) {
        imageSizes[0] = 0;
        imageH = 0;
        int line = 0;
        char[] chars;
        int length = (chars = text.toCharArray()).length;

        // First pass: measure the width of every line
        for (int i = 0; i < length; ++i) {
            char ch;
            // Only the first 10 newlines start a line; later ones are measured and drawn as
            // ordinary glyphs.
            if ((ch = chars[i]) == '\n' && line < 10) {
                // Drops the spacing added after the line's last glyph. For example, widths 5 and 6
                // with spacing 1 give 5+1+6+1-1 = 12.
                imageSizes[line] -= charSpacing;
                if (imageSizes[line] > imageH) {
                    imageH = imageSizes[line];
                }

                imageSizes[++line] = 0;
            } else if (ch != 0 && ch != 1) {
                imageSizes[line] += colorTable[ch][2] + charSpacing;
            }
        }

        imageSizes[line] -= charSpacing;
        if (imageSizes[line] > imageH) {
            imageH = imageSizes[line];
        }

        // There are line+1 rows of highlightColor pixels, with a gap of dirtyCount between each
        // pair.
        gridRows = (line + 1) * highlightColor + line * dirtyCount;
        // A set imageLoaded makes this call measure only, then clears it, so it affects just one
        // call.
        if (imageLoaded) {
            imageLoaded = false;
        } else {
            int drawY = y + dirtyCount * line / 2;
            int currentLine = 0;
            // Anchor bits follow Graphics: 32 BOTTOM, 2 VCENTER, 8 RIGHT and 1 HCENTER. Anything
            // else draws from the top left.
            if ((anchor & 32) != 0) {
                drawY -= gridRows;
            } else if ((anchor & 2) != 0) {
                drawY -= gridRows >> 1;
            }

            int drawX = x;
            boolean lineStart = true;

            for (int i = 0; i < length; ++i) {
                char ch = chars[i];
                if (lineStart) {
                    drawX = x;
                    if ((anchor & 8) != 0) {
                        drawX = x - imageSizes[currentLine];
                    } else if ((anchor & 1) != 0) {
                        drawX = x - (imageSizes[currentLine] >> 1);
                    }

                    lineStart = false;
                }

                if (ch == '\n' && currentLine < 10) {
                    drawY += highlightColor + dirtyCount;
                    ++currentLine;
                    lineStart = true;
                } else if (ch == 0) {
                    // A zero character selects the font image given by the next character
                    if (i < length - 1) {
                        cachedTime = chars[++i];
                    }
                } else {
                    graphics.setClip(drawX, drawY, colorTable[ch][2], colorTable[ch][3]);
                    graphics.drawRegion(images[cachedTime], colorTable[ch][0], colorTable[ch][1],
                            colorTable[ch][2], colorTable[ch][3], 0, drawX, drawY, 20);
                    drawX += colorTable[ch][2] + charSpacing;
                }
            }

            // Restores a full-screen clip and the default font image after every call.
            graphics.setClip(0, 0, 240, 320);
            cachedTime = 0;
        }
    }

    private static void attachMidlet(MIDlet owner) {
        midlet = owner;
        // midlet must be set first, since the promo config is read through it.
        loadPromoConfig();
        drawIndex = 13;
    }

    /**
     * Flag 1 rejects null or blank, 2 rejects "DEL", and 4 rejects "NO" and "0". Checks are
     * trimmed and case-insensitive. A null is valid unless bit 1 is set.
     */
    private static boolean isValidValue(String value, int flags) {
        if (value == null) {
            return (flags & 1) == 0;
        } else {
            value = value.trim();
            if ((flags & 1) == 0 || value.length() != 0)
                if ((flags & 2) == 0 || value.toUpperCase().compareTo("DEL") != 0)
                    if ((flags & 4) == 0 || value.toUpperCase().compareTo("NO") != 0
                            && value.toUpperCase().compareTo("0") != 0)
                        return true;
            return false;
        }
    }

    /**
     * properties is a ";"-separated list of key=value pairs, and the value replaces "XXXX" in
     * template. For example, "A=12;B=7" with key "B" and template "p=XXXX" gives "p=7". Blank, "0"
     * and "NO" give "", as does a template without "XXXX", because the exception is caught. "DEL"
     * is returned bare so that flag 2 can reject it.
     */
    private static String extractUrlParam(String properties, String key, String template) {
        String result = "";

        try {
            int index;
            if (template != null && properties != null && key != null
                    && (index = properties.indexOf(key + "=")) >= 0 && (template = template.trim()).length() > 0) {
                int start = index + (key.length() + 1);
                if ((index = properties.indexOf(";", start)) < 0) {
                    index = properties.length();
                }

                result = properties.substring(start, index);
                if ((result = result.trim()).length() == 0 || result.compareTo("0") == 0
                        || result.toUpperCase().compareTo("NO") == 0) {
                    return "";
                }

                if (result.toUpperCase().compareTo("DEL") != 0) {
                    index = template.indexOf("XXXX");
                    result = template.substring(0, index) + result + template.substring(index + "XXXX".length());
                }
            }
        } catch (Exception e) {
            result = "";
        }

        return result;
    }

    private static void loadUrlProperty(int index, String key, int flags, String propertyName, String template) {
        try {
            // Without a template the URL comes straight from URL-<key>, or from URL-DEMO-<key> for
            // the demos list.
            categoryUrls[index] = hasUrlTemplate ? extractUrlParam(midlet.getAppProperty(propertyName), key, template)
                    : midlet.getAppProperty((propertyName == "IGP-DEMOS" ? "URL-DEMO-" : "URL-") + key);
            if (isValidValue(categoryUrls[index], flags)) {
                // The index is registered before the NO/0 blanking, so such entries are listed
                // with an empty URL.
                categoryIds[categoryCount++] = index;
                if (categoryUrls[index].toUpperCase().compareTo("NO") == 0
                        || categoryUrls[index].toUpperCase().compareTo("0") == 0) {
                    categoryUrls[index] = "";
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Keys 0..size-2 are items, and the key at size-1 is the category's own link. textTable and
     * categoryOrder are filled by display slot, categoryWeights by key index, so keys.length must
     * not exceed size. A category is listed only if at least one value passes all three checks.
     */
    private static void loadCategory(int category, String[] keys, int listId, int size, int baseIndex, String propertyName) {
        textTable[category] = new String[size];
        categoryOrder[category] = new int[size];
        categoryWeights[category] = new int[size];
        int count = 0;
        String template = "";
        if (hasUrlTemplate) {
            try {
                // In template mode propertyName becomes that property's value, which is the list
                // extractUrlParam searches.
                propertyName = midlet.getAppProperty(propertyName);
                template = baseUrl;
            } catch (Exception e) {
            }
        }

        for (int i = 0; i < keys.length; ++i) {
            try {
                String value = "";
                if (i == size - 1) {
                    if (hasUrlTemplate) {
                        if (categoryQuery.length() > 0) {
                            value = extractUrlParam(midlet.getAppProperty("IGP-CATEGORIES"), keys[i],
                                    categoryQuery + "&ctg=XXXX");
                        }
                    } else {
                        value = midlet.getAppProperty(urlKeys[category]);
                    }
                } else if (hasUrlTemplate) {
                    // The OPERATOR key takes categoryQuery directly.
                    value = keys[i].compareTo("OPERATOR") == 0 ? categoryQuery
                            : extractUrlParam(propertyName, keys[i], template);
                } else {
                    value = midlet.getAppProperty(urlKeys[category] + "-" + keys[i]);
                }

                if (isValidValue(value, 7)) {
                    textTable[category][count] = value;
                    categoryOrder[category][count++] = i;
                    categoryWeights[category][i] = baseIndex + i;
                }
            } catch (Exception e) {
            }
        }

        if (count > 0) {
            categoryIds[categoryCount++] = listId;
            categoryCounts[category] = count;
        }
    }

}
