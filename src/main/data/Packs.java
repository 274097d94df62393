import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Builds the game's data packs from the readable sources beside it (*.txt, read in name order)
 * into the folder given, for the jar's root. The build runs it:
 * java src/main/data/Packs.java src/main/data target/classes
 *
 * Source lines ('#' starts a comment outside text blocks):
 *   pack NAME        a game pack: u8 offset count, u32 offsets, data (GameCanvas.loadResource)
 *   igp NAME         the promotion's pack: u16 offset count, u32 offsets, data
 *   entry            starts the pack's next entry
 *   b .. / h .. / w ..  values as u8 / 16-bit / 32-bit little-endian; a letter switches the width
 *                    within the line; v*n repeats v n times
 *   text .. end      a text bank (u32 count, u32 ends, bytes): a line a string, "N:" sets its index
 *   igptext .. end   the promotion's texts: u16 0, u16 length, bytes, u16 0, u16 count, u16 ends
 *   sheet .. end     a placeholder sheet in Sprite's format (see sheet())
 *   png W H          u16 length and a blank palette PNG of W x H
 *   sine             181 s16: round(256 sin d) for d = 0 .. 180
 */
public class Packs {

    static ByteArrayOutputStream entry;
    static List<byte[]> entries;
    static String name;
    static boolean igp;
    static File out;

    public static void main(String[] args) throws Exception {
        out = new File(args[1]);
        out.mkdirs();
        File[] sources = new File(args[0]).listFiles((d, n) -> n.endsWith(".txt"));
        // listFiles gives no set order; sorting by path keeps the packs the same from build to
        // build.
        java.util.Arrays.sort(sources);
        for (File source : sources) {
            List<String> lines = Files.readAllLines(source.toPath());
            for (int i = 0; i < lines.size(); i++) {
                String line = strip(lines.get(i));
                // Splitting an empty string gives one empty token, so blank lines are caught here.
                String[] t = line.isEmpty() ? new String[0] : line.split("\\s+");
                if (t.length == 0) continue;
                switch (t[0]) {
                    case "pack":
                    case "igp":
                        // Writes the open pack, if any. A pack runs on across source files until
                        // the next pack or igp line, or the end.
                        finish();
                        name = t[1];
                        igp = t[0].equals("igp");
                        entries = new ArrayList<>();
                        break;
                    case "entry":
                        // The first entry line of a pack has nothing to add. Values before it have
                        // no entry to go to.
                        if (entry != null) entries.add(entry.toByteArray());
                        entry = new ByteArrayOutputStream();
                        break;
                    case "text":
                    case "igptext":
                        List<String> strings = new ArrayList<>();
                        // Text lines are only trimmed, so a '#' inside a string stays; only a line
                        // starting with '#' is skipped. The block must close with end in the same
                        // file.
                        while (!(line = lines.get(++i).trim()).equals("end")) {
                            if (line.startsWith("#")) continue;
                            int colon = line.indexOf(':');
                            // Only digits before the colon make an index. "3: Go" is string 3,
                            // "Time: 5" is kept whole, and "10:30" becomes string 10, "30". An
                            // index not past the strings read so far takes the next place.
                            if (colon > 0 && line.substring(0, colon).matches("\\d+")) {
                                int index = Integer.parseInt(line.substring(0, colon));
                                while (strings.size() < index) strings.add("");
                                line = line.substring(colon + 1).trim();
                            }
                            strings.add(line);
                        }
                        text(strings, t[0].equals("igptext"));
                        break;
                    case "sheet":
                        List<String> body = new ArrayList<>();
                        while (!(line = strip(lines.get(++i))).equals("end")) {
                            if (!line.isEmpty()) body.add(line);
                        }
                        sheet(t, body);
                        break;
                    case "png":
                        byte[] png = png(Integer.parseInt(t[1]), Integer.parseInt(t[2]));
                        // Only the low 16 bits of the length are written.
                        put(png.length, 2);
                        entry.write(png);
                        break;
                    case "sine":
                        // d = 30 gives 128, and d = 90 gives 256.
                        for (int d = 0; d <= 180; d++) put((int) Math.round(256 * Math.sin(Math.toRadians(d))), 2);
                        break;
                    default:
                        values(t);
                }
            }
        }
        finish();
    }

    static String strip(String line) {
        int hash = line.indexOf('#');
        return (hash >= 0 ? line.substring(0, hash) : line).trim();
    }

    static void put(int v, int size) {
        // Low byte first. Bits above the width are dropped, and negatives keep their two's
        // complement: put(-2, 2) writes FE FF.
        for (int k = 0; k < size; k++) entry.write(v >> 8 * k);
    }

    static int number(String s) {
        // Hex is parsed as a long and cut to int, so 0xFFFFFFFF fits and becomes -1. Only decimal
        // takes a minus sign.
        return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
    }

    /** b / h / w lines: each letter sets the width of the values after it. */
    static void values(String[] t) {
        int size = 0;
        for (String v : t) {
            if (v.equals("b") || v.equals("h") || v.equals("w")) {
                size = v.equals("b") ? 1 : v.equals("h") ? 2 : 4;
                continue;
            }
            if (size == 0) throw new IllegalArgumentException("no width before " + v + " in " + name);
            int star = v.indexOf('*');
            int times = star > 0 ? number(v.substring(star + 1)) : 1;
            int value = number(star > 0 ? v.substring(0, star) : v);
            for (int k = 0; k < times; k++) put(value, size);
        }
    }

    static void text(List<String> strings, boolean promotion) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int[] ends = new int[strings.size()];
        for (int k = 0; k < ends.length; k++) {
            bytes.write(strings.get(k).getBytes("UTF-8"));
            if (promotion) bytes.write(0);
            // Ends are byte offsets in UTF-8, counted after each string, with the promotion's 0
            // terminator included. "ab", "c" give ends 2, 3, or 3, 5 with terminators.
            ends[k] = bytes.size();
        }
        if (promotion) {
            put(0, 2);
            put(bytes.size(), 2);
            entry.write(bytes.toByteArray());
            put(0, 2);
            // The count is one more than the ends that follow.
            put(ends.length + 1, 2);
            for (int end : ends) put(end, 2);
            return;
        }
        put(ends.length, 4);
        for (int end : ends) put(end, 4);
        entry.write(bytes.toByteArray());
    }

    /**
     * A sheet of missing art: each module a box of its size in one colour of the palette.
     * Head: sheet [remaps=N]. Body lines:
     *   palette RRGGBB ...                    the next palette: its colours 1, 2, ... (0 is clear)
     *   module W H [c]                        the next module, in colour c (default 1)
     *   frame [xN] m x y ... [/ x y w h ...]  the next frame (N alike): frame-modules, then rectangles
     *   anim [xN] f t ...                     the next animation (N alike): frames and times
     */
    static void sheet(String[] head, List<String> body) {
        // The second token must be remaps=N; its first seven characters are skipped unread.
        int remaps = head.length > 1 ? number(head[1].substring("remaps=".length())) : 0;
        List<int[]> palettes = new ArrayList<>();
        List<int[]> modules = new ArrayList<>();
        List<int[][]> frames = new ArrayList<>();
        List<int[]> anims = new ArrayList<>();
        for (String line : body) {
            String[] t = line.split("\\s+");
            int first = 1, times = 1;
            // Only frame and anim lines take xN; palette and module lines read their second token
            // as data.
            if (t.length > 1 && t[1].startsWith("x")) {
                times = number(t[1].substring(1));
                first = 2;
            }
            for (int n = 0; n < times; n++) {
                if (t[0].equals("palette")) {
                    int[] colours = new int[t.length];
                    // Colour 0 stays 0 (clear); the others are made opaque.
                    for (int k = 1; k < t.length; k++) colours[k] = 0xFF000000 | number("0x" + t[k]);
                    palettes.add(colours);
                } else if (t[0].equals("module")) {
                    modules.add(new int[] {number(t[1]), number(t[2]), t.length > 3 ? number(t[3]) : 1});
                } else if (t[0].equals("frame")) {
                    List<Integer> fm = new ArrayList<>(), rc = new ArrayList<>();
                    List<Integer> to = fm;
                    for (int k = first; k < t.length; k++) {
                        if (t[k].equals("/")) to = rc;
                        else to.add(number(t[k]));
                    }
                    frames.add(new int[][] {fm.stream().mapToInt(i -> i).toArray(), rc.stream().mapToInt(i -> i).toArray()});
                } else if (t[0].equals("anim")) {
                    int[] a = new int[t.length - first];
                    for (int k = 0; k < a.length; k++) a[k] = number(t[first + k]);
                    anims.add(a);
                } else {
                    throw new IllegalArgumentException("sheet line " + line + " in " + name);
                }
            }
        }
        // With no palette line: clear and grey, matching module colour 1, the default.
        if (palettes.isEmpty()) palettes.add(new int[] {0, 0xFF808080});
        put(modules.size(), 2);
        for (int[] m : modules) {
            put(m[0], 2);
            put(m[1], 2);
        }
        put(frames.size(), 2);
        for (int[][] f : frames) {
            // All counts come before the records, so the three frame tables must keep one frame
            // order. Frame-module values come in threes and rectangle values in fours.
            put(f[0].length / 3, 1);
            put(f[1].length / 4, 1);
        }
        for (int[][] f : frames) {
            for (int k = 0; k < f[0].length; k += 3) {
                put(f[0][k], 1);
                put(f[0][k + 1], 2);
                put(f[0][k + 2], 2);
                // The flag byte holds bits 8 and 9 of the module index in its top two bits. Module
                // 300 writes 44 here and 64 in the flag; from index 1024 up the high bits are
                // lost.
                put(f[0][k] >> 8 << 6, 1);
            }
        }
        for (int[][] f : frames) {
            for (int v : f[1]) put(v, 1);
        }
        put(anims.size(), 2);
        for (int[] a : anims) put(a.length / 2, 1);
        for (int[] a : anims) {
            for (int k = 0; k < a.length; k += 2) {
                put(a[k], 1);
                put(a[k + 1], 1);
                // The same flag byte as a frame-module's: bits 8 and 9 of the frame index.
                put(a[k] >> 8 << 6, 1);
            }
        }
        put(palettes.size(), 1);
        // Only the first palette's length is written, so every palette line must name as many
        // colours.
        put(palettes.get(0).length, 1);
        for (int[] colours : palettes) {
            for (int c : colours) put(c, 4);
        }
        put(remaps, 1);
        for (int[] m : modules) {
            // W x H bytes, each the module's colour index.
            for (int k = 0; k < m[0] * m[1]; k++) entry.write(m[2]);
        }
    }

    /** A blank W x H image as a PNG with a two-colour palette. */
    static byte[] png(int w, int h) throws Exception {
        // Two entries, black and grey; a new image is all index 0.
        IndexColorModel palette = new IndexColorModel(1, 2, new byte[] {0, (byte) 0x80}, new byte[] {0, (byte) 0x80},
                new byte[] {0, (byte) 0x80});
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, palette);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static void finish() throws Exception {
        if (name == null) return;
        if (entry != null) entries.add(entry.toByteArray());
        entry = null;
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        int n = entries.size() + 1;
        // Only the count's low byte goes out here, so a game pack holds at most 254 entries. The
        // promotion's pack adds the high byte, as u16.
        pack.write(n);
        if (igp) pack.write(n >> 8);
        int offset = 0;
        for (int k = 0; k < n; k++) {
            // Writes one offset more than there are entries; the last is where the data ends, so
            // entry k spans offsets k to k + 1. Entries of 10 and 6 bytes give a count of 3 and
            // offsets 0, 10, 16, counted from the end of the table.
            for (int s = 0; s < 4; s++) pack.write(offset >> 8 * s);
            if (k < entries.size()) offset += entries.get(k).length;
        }
        for (byte[] e : entries) pack.write(e);
        try (FileOutputStream file = new FileOutputStream(new File(out, name))) {
            pack.writeTo(file);
        }
        // Clearing the name keeps the closing finish() from writing this pack again.
        name = null;
    }
}
