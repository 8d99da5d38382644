/*
 * Turns a text description of numbered resources into one binary pack plus optional side files.
 * main gets id-ordered entries from readEntries, and write turns each entry into a body and
 * returns the type code that goes before it. A body marked ondemand goes to r<id>.bin, and the
 * pack then keeps only its type with 0x80 set. The pack opens with the entry count as a short, and
 * ids must run from 0 without gaps.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Build step: packs the readable data of src/main/pack into the resource pack that
 * telvavio.RM reads, /res/iShoot, and the on-demand files /res/r<id>.bin.
 * Images are blank placeholders of one colour and sounds are silence, both made here.
 *
 * Usage: java Pack.java <pack folder> <output res folder>
 */
public class Pack {

    /**
     * Type codes are written as the byte before each body; ON_DEMAND is or'ed on in the pack when
     * the body lives in its own file, so type 2 becomes 0x82.
     */
    static final int TYPE_IMAGE = 1, TYPE_BYTES = 2, TYPE_SHORTS = 3, TYPE_INTS = 4,
            TYPE_MENUS = 7, TYPE_STRINGS = 10, ON_DEMAND = 0x80;

    public static void main(String[] args) throws IOException {
        File in = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        List<String[]> entries = readEntries(new File(in, "pack.txt"));

        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(pack);
        d.writeShort(entries.size());
        for (int id = 0; id < entries.size(); id++) {
            String[] e = entries.get(id);
            // readEntries fills gaps in the id range with null, so a pack.txt that defines ids 0
            // and 2 fails here at id 1 rather than shifting the later ids.
            if (e == null) {
                throw new IOException("resource " + id + " is not defined");
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int type = write(in, e, new DataOutputStream(body));
            // This is a plain substring test on the header for a space followed by ondemand.
            if (e[0].contains(" ondemand")) {
                d.writeByte(type | ON_DEMAND);
                // The side file holds the type without the flag, then the same body the pack would
                // have held; the pack gets no body for this id.
                try (DataOutputStream f = new DataOutputStream(new FileOutputStream(new File(out, "r" + id + ".bin")))) {
                    f.writeByte(type);
                    body.writeTo(f);
                }
            } else {
                d.writeByte(type);
                body.writeTo(d);
            }
        }
        // iShoot is written only after every entry has succeeded, but r<id>.bin files of earlier
        // entries are already on disk by then.
        Files.write(new File(out, "iShoot").toPath(), pack.toByteArray());
    }

    /** Entry id -> { header line, row lines... }, in id order. */
    static List<String[]> readEntries(File f) throws IOException {
        TreeMap<Integer, List<String>> map = new TreeMap<>();
        List<String> current = null;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            line = stripComment(line);
            if (line.trim().isEmpty()) {
                continue;
            }
            // A line starting with whitespace becomes a row of the most recent header, so rows
            // must be indented and headers must start in column one.
            if (Character.isWhitespace(line.charAt(0))) {
                current.add(line.trim());
            } else {
                current = new ArrayList<>();
                current.add(line.trim());
                map.put(Integer.parseInt(line.trim().split("\\s+")[0]), current);
            }
        }
        List<String[]> list = new ArrayList<>();
        // At least one entry is needed, since lastKey throws on an empty map; the list spans
        // 0..lastKey, with null for each id never defined.
        for (int id = 0; id <= map.lastKey(); id++) {
            List<String> l = map.get(id);
            list.add(l == null ? null : l.toArray(new String[0]));
        }
        return list;
    }

    /**
     * Everything from the first # is cut, so a # can't appear inside values or menu words.
     */
    static String stripComment(String line) {
        int i = line.indexOf('#');
        return i < 0 ? line : line.substring(0, i);
    }

    static int write(File in, String[] e, DataOutputStream d) throws IOException {
        String[] h = e[0].split("\\s+");
        // h[1] selects the encoder; any word not listed here falls through to writeTable.
        switch (h[1]) {
            case "strings":
                writeStrings(in, h, d);
                return TYPE_STRINGS;
            case "menus":
                writeMenus(new File(in, h[2]), d);
                return TYPE_MENUS;
            case "image": {
                // The size is WIDTHxHEIGHT, e.g. 16x8; h[3] is the fill colour, and Color keeps
                // its low 24 bits as RGB.
                String[] size = h[2].split("x");
                BufferedImage img = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                        BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = img.getGraphics();
                g.setColor(new Color((int) parse(h[3])));
                g.fillRect(0, 0, img.getWidth(), img.getHeight());
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                d.writeInt(png.size());
                png.writeTo(d);
                return TYPE_IMAGE;
            }
            case "sound": {
                // h[2] is the length in milliseconds; the WAV is stored as a one-row byte table,
                // so a 5000 ms sound has width 40044 and needs the long header form.
                byte[] wav = silentWav(Integer.parseInt(h[2]));
                writeHeader(d, wav.length, 1);
                d.write(wav);
                return TYPE_BYTES;
            }
            case "sine": {
                // a quarter wave in 257 steps, 1024 = 1.0
                writeHeader(d, 257, 1);
                // i = 0 gives 0, i = 128 gives round(sin(pi/4) * 1024) = 724, and i = 256 gives
                // 1024.
                for (int i = 0; i <= 256; i++) {
                    d.writeShort((int) Math.round(Math.sin(i * Math.PI / 512) * 1024));
                }
                return TYPE_SHORTS;
            }
            case "empty":
                writeHeader(d, 0, 0);
                return TYPE_BYTES;
            default:
                return writeTable(e, h, d);
        }
    }

    /** Header: "<id> ints|shorts|bytes <width> [rows=<n>] [fill=<v>]"; rows: "[n:] v v ..." or "[n:] col=v ...". */
    static int writeTable(String[] e, String[] h, DataOutputStream d) throws IOException {
        int width = Integer.parseInt(h[2]);
        int rows = -1;
        long fill = 0;
        for (int i = 3; i < h.length; i++) {
            // Options after the width are matched by prefix, so their order is free and unknown
            // words are ignored.
            if (h[i].startsWith("rows=")) rows = Integer.parseInt(h[i].substring(5));
            if (h[i].startsWith("fill=")) fill = parse(h[i].substring(5));
        }
        Map<String, Integer> names = new HashMap<>();
        TreeMap<Integer, long[]> values = new TreeMap<>();
        int next = 0;
        for (int l = 1; l < e.length; l++) {
            String line = e[l];
            // A cols: line names columns by position, so "cols: x y hp" makes hp=5 set cell 2 of
            // later rows.
            if (line.startsWith("cols:")) {
                String[] n = line.substring(5).trim().split("\\s+");
                for (int c = 0; c < n.length; c++) names.put(n[c], c);
                continue;
            }
            int colon = line.indexOf(':');
            // An "n:" prefix sets the row index; rows without one follow the previous row, so "5:
            // 1" then "2" fill rows 5 and 6.
            if (colon > 0) {
                next = Integer.parseInt(line.substring(0, colon).trim());
                line = line.substring(colon + 1).trim();
            }
            long[] row = new long[width];
            java.util.Arrays.fill(row, fill);
            String[] cells = line.isEmpty() ? new String[0] : line.split("\\s+");
            for (int c = 0; c < cells.length; c++) {
                int eq = cells[c].indexOf('=');
                if (eq < 0) {
                    row[c] = parse(cells[c]);
                } else {
                    Integer col = names.get(cells[c].substring(0, eq));
                    if (col == null) throw new IOException("unknown column in " + e[0] + ": " + cells[c]);
                    row[col] = parse(cells[c].substring(eq + 1));
                }
            }
            // A later line with the same index replaces the earlier row.
            values.put(next++, row);
        }
        // Example: if rows 0 and 3 are given and there is no rows= option, 4 rows are written,
        // with rows 1 and 2 all fill; a smaller rows= drops the higher rows.
        if (rows < 0) rows = values.isEmpty() ? 0 : values.lastKey() + 1;
        String kind = h[1];
        int type = kind.equals("ints") ? TYPE_INTS : kind.equals("shorts") ? TYPE_SHORTS : TYPE_BYTES;
        writeHeader(d, width, rows);
        for (int r = 0; r < rows; r++) {
            long[] row = values.get(r);
            for (int c = 0; c < width; c++) {
                long v = row == null ? fill : row[c];
                // Each value is cut to the cell size, e.g. 300 written as a byte gives 44, and -1
                // written as a short gives 0xFFFF.
                if (type == TYPE_INTS) d.writeInt((int) v);
                else if (type == TYPE_SHORTS) d.writeShort((int) v);
                else d.writeByte((int) v);
            }
        }
        return type;
    }

    /**
     * Writes two shorts: width and height if both fit in 15 bits; otherwise it writes only their
     * product, over 31 bits, with the top bit of the first short set as a flag.
     */
    static void writeHeader(DataOutputStream d, int width, int height) throws IOException {
        if (width > 0x7FFF || height > 0x7FFF) {
            // too long for the plain shorts: the flag bit and a 31-bit length, as RM reads it
            int len = width * height;
            // Example: 40044 by 1 gives 0x8000 and then 0x9C6C; masking the flag off and joining
            // the halves gives back 40044.
            d.writeShort(0x8000 | (len >>> 16));
            d.writeShort(len & 0xFFFF);
        } else {
            d.writeShort(width);
            d.writeShort(height);
        }
    }

    /** Header: "0 strings <language> ...": strings/<language>.txt holds "id: text" lines, \n for a new line. */
    static void writeStrings(File in, String[] h, DataOutputStream d) throws IOException {
        List<TreeMap<Integer, String>> langs = new ArrayList<>();
        int count = 0;
        for (int i = 2; i < h.length; i++) {
            TreeMap<Integer, String> m = new TreeMap<>();
            for (String line : Files.readAllLines(new File(in, "strings/" + h[i] + ".txt").toPath(), StandardCharsets.UTF_8)) {
                // Here only lines starting with # are skipped, so a # may appear inside a text.
                if (line.startsWith("#") || line.trim().isEmpty()) continue;
                int colon = line.indexOf(':');
                String text = line.substring(colon + 1);
                // One space after the colon is dropped, so "3: Play" stores Play; backslash
                // followed by n becomes a line break.
                if (text.startsWith(" ")) text = text.substring(1);
                m.put(Integer.parseInt(line.substring(0, colon).trim()), text.replace("\\n", "\n"));
            }
            // The table is as long as the longest language: if en ends at id 5 and fr at id 3,
            // count is 6 and fr's ids 4 and 5 are written as empty strings.
            count = Math.max(count, m.lastKey() + 1);
            langs.add(m);
        }
        // The layout is a language count byte and a string count short, then for each language the
        // first two characters of its code and its index, then each language's strings in id order
        // via writeUTF.
        d.writeByte(langs.size());
        d.writeShort(count);
        for (int i = 2; i < h.length; i++) {
            d.writeByte(h[i].charAt(0));
            d.writeByte(h[i].charAt(1));
            d.writeShort(i - 2);
        }
        for (TreeMap<Integer, String> m : langs) {
            for (int id = 0; id < count; id++) {
                d.writeUTF(m.getOrDefault(id, ""));
            }
        }
    }

    /**
     * "softkey <n> <text> <action>" lines, then "menu <id> <caption> <type> <lsk> <rsk>" lines,
     * each followed by its "item <text> <action> [param] [condition]" lines.
     */
    static void writeMenus(File f, DataOutputStream d) throws IOException {
        TreeMap<Integer, int[]> softkeys = new TreeMap<>();
        TreeMap<Integer, int[]> menus = new TreeMap<>();
        TreeMap<Integer, List<int[]>> items = new TreeMap<>();
        int menu = -1;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            line = stripComment(line).trim();
            if (line.isEmpty()) continue;
            String[] w = line.split("\\s+");
            int[] v = new int[w.length - 1];
            // Every word after the keyword is parsed as a number, so captions, texts and actions
            // are given as ids.
            for (int i = 1; i < w.length; i++) v[i - 1] = (int) parse(w[i]);
            if (w[0].equals("softkey")) {
                softkeys.put(v[0], v);
            } else if (w[0].equals("menu")) {
                menu = v[0];
                menus.put(menu, v);
                items.put(menu, new ArrayList<>());
            } else if (w[0].equals("item")) {
                items.get(menu).add(v);
            }
        }
        // Softkey slots run from 0 to the highest id, and each slot takes 4 bytes: a zero int when
        // undefined, or text short, 255 and action byte.
        int n = softkeys.lastKey() + 1;
        d.writeByte(n);
        for (int i = 0; i < n; i++) {
            int[] s = softkeys.get(i);
            if (s == null) {
                d.writeInt(0); // never shown
            } else {
                d.writeShort(s[1]);
                d.writeByte(255); // no icon: the text is drawn
                d.writeByte(s[2]);
            }
        }
        d.writeByte(0); // lists pool, unused
        d.writeByte(0); // menu items pool, unused
        // Menus must run from 0 without gaps; each is written as a caption short followed by type,
        // left and right softkey bytes.
        int m = menus.lastKey() + 1;
        d.writeByte(m);
        for (int i = 0; i < m; i++) {
            int[] v = menus.get(i);
            if (v == null) throw new IOException("menu " + i + " is not defined");
            d.writeShort(v[1]);
            d.writeByte(v[2]);
            d.writeByte(v[3]);
            d.writeByte(v[4]);
        }
        // Items follow all menu headers, grouped per menu in file order: a count byte, then 6
        // bytes per item, with param and condition written as 0 when left out.
        for (int i = 0; i < m; i++) {
            List<int[]> l = items.get(i);
            d.writeByte(l.size());
            for (int[] it : l) {
                d.writeShort(it[0]);
                d.writeByte(it[1]);
                d.writeByte(it.length > 2 ? it[2] : 0);
                d.writeByte(1);
                d.writeByte(it.length > 3 ? it[3] : 0);
            }
        }
    }

    /** 8 kHz, 8 bit, mono PCM of the given length, all silence. */
    static byte[] silentWav(int millis) throws IOException {
        // At 8000 one-byte samples a second, 5000 ms gives 40000 samples.
        int samples = millis * 8;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("RIFF");
        // WAV fields are little-endian while DataOutputStream writes big-endian, hence
        // reverseBytes; 36 + samples is the RIFF size, the 44-byte header less its first 8 bytes
        // plus the data.
        d.writeInt(Integer.reverseBytes(36 + samples));
        d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16));
        d.writeShort(Short.reverseBytes((short) 1)); // PCM
        d.writeShort(Short.reverseBytes((short) 1)); // mono
        d.writeInt(Integer.reverseBytes(8000));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 8));
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(samples));
        // Unsigned 8-bit PCM has its midpoint, silence, at 128.
        for (int i = 0; i < samples; i++) d.writeByte(128);
        return b.toByteArray();
    }

    /**
     * Only a lowercase 0x prefix reads as hex, e.g. 0xff00 is 65280; anything else, including -3,
     * is read as decimal.
     */
    static long parse(String s) {
        if (s.startsWith("0x")) return Long.parseLong(s.substring(2), 16);
        return Long.parseLong(s);
    }
}
