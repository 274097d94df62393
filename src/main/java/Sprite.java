import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: modules (image parts), frames built from frame-modules (a module at an offset,
 * with flip flags) and rectangles, animations (sequences of frames with times), palettes, module
 * remaps, and a bitmap font (the frame-modules of frame 0 are the glyphs). Module pixels are drawn
 * through the palette selected with setPalette; a module without pixels draws nothing.
 *
 * Sheet bytes (read by load; u16 and s16 little-endian):
 *   u16 moduleCount, then per module: u16 width, u16 height
 *   u16 frameCount, then per frame: u8 frame-module count, u8 rectangle count
 *   per frame-module, in frame order: u8 module (bits 0-7), s16 x, s16 y,
 *     u8 flags (1 flip x, 2 flip y, 0xC0 module bits 8-9)
 *   per rectangle, in frame order: s8 x, s8 y, u8 w, u8 h
 *   u16 animationCount, then per animation: u8 frame count
 *   per animation frame, in animation order: u8 frame (bits 0-7), u8 time in frame steps
 *     (0 holds), u8 flags (1 flip x, 2 flip y, 0xC0 frame bits 8-9)
 *   u8 paletteCount, u8 colourCount, then per palette: colourCount u32 ARGB colours
 *   u8 remap count (slots that setFrameData fills)
 *   the rest: per module, width * height colour indices, row by row; a module the bytes end
 *     before has no picture (a sheet of missing art ends after the remap count).
 */
public class Sprite {
    /** Glyph (frame-module of frame 0) of each character code, shared by every font. */
    public static byte[] charIndex;
    /** Pixel buffer of GameCanvas's scale, alpha and shine effects. */
    public static int[] sharedPixels = new int[240 * 320];
    /** Line position of GameCanvas.measureBytes. */
    public static int lineY;
    /** Graphics that drawGlyph and drawFrame(frame, x, y, flags) draw on. */
    static Graphics graphics;

    /** The sheet's bytes while loaded (module pixels are read from them); finishLoading drops them. */
    public byte[] data;
    public int moduleCount;
    /** Module widths and heights (a font's glyph widths; heights[0] is its base height). */
    public short[] charWidths, heights;
    int[] pixelStart;
    public byte[] frameFModuleCounts;
    public short[] frameFModuleOffsets;
    public byte[] fmoduleIds, fmoduleFlags;
    public short[] fmoduleX, fmoduleY;
    /** Rectangles of each frame ({x, y, w, h}), and their count per frame. */
    public byte[][][] layers;
    public byte[] layerValues;
    public short[] animStart;
    public byte[] animFrameCounts;
    /** Per animation frame: frame, time and flags. */
    public byte[] frameIndex, frameTimes, frameFlags;
    public int paletteCount;
    int[][] palettes;
    int palette;
    /** Per palette, how its module pixels are cached: 2 in rgbCache, 4 in maskCache. */
    public int[] cacheFlags;
    /** Module pixels (ARGB) by palette and module. */
    public int[][][] rgbCache, maskCache;
    /** Module remap tables (module to module), and the one drawing applies (-1 none). */
    public int[][] paletteRemaps;
    public int setIndex = -1;
    /** Pixels between two lines of text. */
    public int lineSpacing;

    public static void bindGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Little-endian, e.g. bytes 0x34, 0x12 give 0x1234.
     */
    int u16(int p) {
        return data[p] & 0xFF | (data[p + 1] & 0xFF) << 8;
    }

    /** Reads the sheet from bytes at offset; loaded remaps and caches are kept. */
    public void load(byte[] bytes, int offset) {
        data = bytes;
        int p = offset;
        moduleCount = u16(p);
        p += 2;
        charWidths = new short[moduleCount];
        heights = new short[moduleCount];
        for (int m = 0; m < moduleCount; m++, p += 4) {
            charWidths[m] = (short) u16(p);
            heights[m] = (short) u16(p + 2);
        }
        int count = u16(p);
        p += 2;
        frameFModuleCounts = new byte[count];
        frameFModuleOffsets = new short[count];
        layerValues = new byte[count];
        layers = new byte[count][][];
        int n = 0;
        // Offsets are running sums of the counts, e.g. counts 3 and 2 give offsets 0 and 3, and n
        // ends at 5.
        for (int f = 0; f < count; f++, p += 2) {
            frameFModuleOffsets[f] = (short) n;
            // The count is stored as a signed byte but summed unsigned, so 200 adds 200.
            n += (frameFModuleCounts[f] = bytes[p]) & 0xFF;
            layerValues[f] = bytes[p + 1];
        }
        fmoduleIds = new byte[n];
        fmoduleX = new short[n];
        fmoduleY = new short[n];
        fmoduleFlags = new byte[n];
        // Each frame-module is 6 bytes. The short casts make x and y signed.
        for (int i = 0; i < n; i++, p += 6) {
            fmoduleIds[i] = bytes[p];
            fmoduleX[i] = (short) u16(p + 1);
            fmoduleY[i] = (short) u16(p + 3);
            fmoduleFlags[i] = bytes[p + 5];
        }
        // All rectangles follow all frame-modules.
        for (int f = 0; f < count; f++) {
            layers[f] = new byte[layerValues[f] & 0xFF][4];
            for (int r = 0; r < layers[f].length; r++, p += 4) {
                // Rectangle bytes are copied raw: x and y read as signed, w and h need & 0xFF.
                System.arraycopy(bytes, p, layers[f][r], 0, 4);
            }
        }
        count = u16(p);
        p += 2;
        animStart = new short[count];
        animFrameCounts = new byte[count];
        n = 0;
        for (int a = 0; a < count; a++, p++) {
            animStart[a] = (short) n;
            n += (animFrameCounts[a] = bytes[p]) & 0xFF;
        }
        frameIndex = new byte[n];
        frameTimes = new byte[n];
        frameFlags = new byte[n];
        for (int i = 0; i < n; i++, p += 3) {
            frameIndex[i] = bytes[p];
            frameTimes[i] = bytes[p + 1];
            frameFlags[i] = bytes[p + 2];
        }
        paletteCount = bytes[p++] & 0xFF;
        // Every palette has the same colour count.
        palettes = new int[paletteCount][bytes[p++] & 0xFF];
        for (int i = 0; i < paletteCount; i++) {
            for (int c = 0; c < palettes[i].length; c++, p += 4) {
                // A colour is two u16 halves, low then high, e.g. bytes 00 00 FF FF give
                // 0xFFFF0000.
                palettes[i][c] = u16(p) | u16(p + 2) << 16;
            }
        }
        // Remap slots and cacheFlags are created on the first load only; a later load keeps them.
        if (paletteRemaps == null) paletteRemaps = new int[bytes[p] & 0xFF][];
        if (cacheFlags == null) cacheFlags = new int[paletteCount];
        // The remap count byte is skipped even when the slots already exist.
        p++;
        pixelStart = new int[moduleCount];
        for (int m = 0; m < moduleCount; m++) {
            int size = charWidths[m] * heights[m];
            // A module of zero size, or whose pixels run past the end, gets -1. p still advances,
            // so every module after a short end also gets -1.
            pixelStart[m] = size > 0 && p + size <= bytes.length ? p : -1;
            p += size;
        }
    }

    /** Reads remap table remap: one u16 (little-endian) target module per module. */
    public void setFrameData(int remap, byte[] bytes) {
        // An odd trailing byte is ignored.
        int[] table = new int[bytes.length >> 1];
        for (int i = 0; i < table.length; i++) {
            table[i] = bytes[2 * i] & 0xFF | (bytes[2 * i + 1] & 0xFF) << 8;
        }
        paletteRemaps[remap] = table;
    }

    /**
     * Caches the pixels of modules first to first + count - 1 (count 0 or less: to the last) in
     * palette's cache, with colours from palette colours (-1: palette's own), through remap table
     * remap (-1: none). Flags 2 caches in rgbCache, 4 in maskCache; without either nothing is cached.
     */
    public void buildFrame(int palette, int first, int count, int colours, int remap, int flags) {
        // Only bits 2 and 4 choose a cache.
        if ((flags & 6) == 0) return;
        if ((flags & 2) != 0 && rgbCache == null) rgbCache = new int[paletteCount][][];
        // Any flags without bit 2 go to maskCache.
        if ((flags & 2) == 0 && maskCache == null) maskCache = new int[paletteCount][][];
        int[][][] cache = (flags & 2) != 0 ? rgbCache : maskCache;
        if (cache[palette] == null) cache[palette] = new int[moduleCount][];
        // Records the kind of the last build for this palette.
        cacheFlags[palette] = flags & 6;
        // E.g. first 5 and count 3 cache modules 5 to 7.
        int end = count > 0 ? first + count : moduleCount;
        for (int m = first; m < end; m++) {
            // With a remap, pixels are stored under the target module, the same id that module()
            // looks up when drawing.
            int target = remap >= 0 ? paletteRemaps[remap][m] : m;
            // After finishLoading, pixels returns null, so this caches null.
            cache[palette][target] = pixels(target, colours >= 0 ? colours : palette);
        }
    }

    /** Caches module's pixels in palette's cache (flags 2: rgbCache, else maskCache). */
    public void buildModule(int module, int palette, int flags) {
        ((flags & 2) != 0 ? rgbCache : maskCache)[palette][module] = pixels(module, palette);
    }

    /** Drops the sheet's bytes: only cached modules draw afterwards. */
    public void finishLoading() {
        data = null;
    }

    public void release() {
        data = null;
        rgbCache = null;
        maskCache = null;
    }

    public void setPalette(int palette) {
        this.palette = palette;
    }

    /** Rectangle rect of frame: {x, y, w, h}. */
    public byte[] getFrameRect(int frame, int rect) {
        return layers[frame][rect];
    }

    public int getModuleCount(int frame) {
        return frameFModuleCounts[frame] & 0xFF;
    }

    public int getFrameCount(int animation) {
        return animFrameCounts[animation] & 0xFF;
    }

    public int getLineHeight() {
        return heights[0];
    }

    int[] pixels(int m, int palette) {
        // Null means the sheet's bytes were dropped or the module has no picture.
        if (data == null || pixelStart[m] < 0) return null;
        int[] rgb = new int[charWidths[m] * heights[m]];
        for (int i = 0; i < rgb.length; i++) {
            // Indices are unsigned, 0 to 255, into the palette setPalette chose.
            rgb[i] = palettes[palette][data[pixelStart[m] + i] & 0xFF];
        }
        return rgb;
    }

    /** Module of frame-module i, through the remap setIndex selects. */
    int module(int i) {
        // Module ids are 10 bits: bits 8-9 come from flag bits 0xC0 shifted by 2, e.g. id 0x05
        // with flags 0x40 gives 0x105 = 261.
        int m = fmoduleIds[i] & 0xFF | (fmoduleFlags[i] & 0xC0) << 2;
        // A remap applies only if setIndex names a slot that setFrameData filled.
        return setIndex >= 0 && paletteRemaps[setIndex] != null ? paletteRemaps[setIndex][m] : m;
    }

    /** Frame of animation frame a (an index into frameIndex). */
    int frameOf(int a) {
        return frameIndex[a] & 0xFF | (frameFlags[a] & 0xC0) << 2;
    }

    /** Bounds {left, top, right, bottom} of frame drawn at x, y with flags (1 flip x, 2 flip y). */
    public void getFrameEntryRect(int[] rc, int frame, int x, int y, int flags) {
        // A frame without frame-modules gives an empty rectangle at x, y.
        rc[0] = rc[2] = x;
        rc[1] = rc[3] = y;
        int first = frameFModuleOffsets[frame] & 0xFFFF;
        for (int i = first; i < first + (frameFModuleCounts[frame] & 0xFF); i++) {
            int m = module(i);
            // A flip mirrors the offset around x, so the module ends at x - offset.
            int left = (flags & 1) != 0 ? x - fmoduleX[i] - charWidths[m] : x + fmoduleX[i];
            int top = (flags & 2) != 0 ? y - fmoduleY[i] - heights[m] : y + fmoduleY[i];
            // The first frame-module sets the bounds, so they need not include x, y.
            if (i == first || left < rc[0]) rc[0] = left;
            if (i == first || top < rc[1]) rc[1] = top;
            if (i == first || left + charWidths[m] > rc[2]) rc[2] = left + charWidths[m];
            if (i == first || top + heights[m] > rc[3]) rc[3] = top + heights[m];
        }
    }

    /** Bounds of frame aframe of animation, as getFrameEntryRect. */
    public void getAnimFrameRect(int[] rc, int animation, int aframe, int x, int y, int flags) {
        int a = (animStart[animation] & 0xFFFF) + aframe;
        // The animation frame's flips are XORed into the caller's, so two flips of the same axis
        // cancel.
        getFrameEntryRect(rc, frameOf(a), x, y, flags ^ frameFlags[a] & 3);
    }

    void drawAnimFrame(Graphics g, int animation, int aframe, int x, int y, int flags) {
        int a = (animStart[animation] & 0xFFFF) + aframe;
        drawFrame(g, frameOf(a), x, y, flags ^ frameFlags[a] & 3);
    }

    /** Draws frame at x, y on the Graphics bindGraphics gave. */
    public void drawFrame(int frame, int x, int y, int flags) {
        drawFrame(graphics, frame, x, y, flags);
    }

    /** Draws frame at x, y; flags 1 flips it horizontally, 2 vertically. */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        int first = frameFModuleOffsets[frame] & 0xFFFF;
        for (int i = first; i < first + (frameFModuleCounts[frame] & 0xFF); i++) {
            drawFModule(g, i, x, y, flags);
        }
    }

    /** Draws frame-module fmodule of frame (a glyph of frame 0) on the Graphics bindGraphics gave. */
    public void drawGlyph(int frame, int fmodule, int x, int y, int flags) {
        drawFModule(graphics, (frameFModuleOffsets[frame] & 0xFFFF) + fmodule, x, y, flags);
    }

    void drawFModule(Graphics g, int i, int x, int y, int flags) {
        int m = module(i);
        int w = charWidths[m];
        int h = heights[m];
        x = (flags & 1) != 0 ? x - fmoduleX[i] - w : x + fmoduleX[i];
        y = (flags & 2) != 0 ? y - fmoduleY[i] - h : y + fmoduleY[i];
        // The position uses only the frame's flips. The pixels also apply the frame-module's own.
        flags ^= fmoduleFlags[i] & 3;
        int[] rgb = null;
        // Lookup order is rgbCache, then maskCache, then decoding from the bytes.
        if (rgbCache != null && rgbCache[palette] != null) rgb = rgbCache[palette][m];
        if (rgb == null && maskCache != null && maskCache[palette] != null) rgb = maskCache[palette][m];
        if (rgb == null) rgb = pixels(m, palette);
        if (rgb == null) return;
        // Flipping fills a new array, so cached pixels stay unflipped.
        if ((flags & 3) != 0) {
            int[] flipped = new int[rgb.length];
            for (int p = 0; p < rgb.length; p++) {
                // E.g. w 4, p 1 flipped on x reads column 2.
                int px = (flags & 1) != 0 ? w - 1 - p % w : p % w;
                int py = (flags & 2) != 0 ? h - 1 - p / w : p / w;
                flipped[p] = rgb[py * w + px];
            }
            rgb = flipped;
        }
        if ((GameCanvas.activeFlags & 1) != 0) {
            rgb = GameCanvas.scalePixels(rgb, w, h);
            // The fade amount is a percentage, e.g. w 20 at 50 becomes 10.
            w = w * GameCanvas.getFadeAmount() / 100;
            h = h * GameCanvas.getFadeAmount() / 100;
        }
        if ((GameCanvas.activeFlags & 2) != 0) {
            rgb = GameCanvas.applyAlpha(rgb, w, h);
        }
        // A size scaled to 0 draws nothing; createRGBImage rejects a width or height of 0.
        if (w > 0 && h > 0) {
            // MicroEmulator's drawRGB ignores the clip and the alpha; a drawn image keeps both.
            g.drawImage(Image.createRGBImage(rgb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
            // Shine is drawn after the image, over it.
            if ((GameCanvas.activeFlags & 4) != 0) {
                GameCanvas.drawShine(g, x, y, rgb, w, h);
            }
        }
    }
}
