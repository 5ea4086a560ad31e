/*
 * Generates the game's binary resource files and writes each one under the directory given as the
 * first argument. PNG images are assembled by hand from chunk(), ihdr(), plte() and deflate(),
 * with rows() laying out the indexed pixel rows; the sprite records, the tile sheet and the
 * one-colour pictures all reuse these pieces. Stage maps and object lists are built as lists of
 * 16-bit words and framed by block(). Two pieces of static state tie the steps together: the
 * sprite list filled by sprite(), and the map width W, which stages() sets before it calls
 * tileBlock() and objectBlock() for each level.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resource files (/dat, /pal, /spr, /til.png, /ts.png, /ls.png, /tm, /mm)
 * in the formats MMDMidlet and TiledBackground read. The art is a blank placeholder: every
 * sprite and tile is a plain box of one colour.
 *
 * Run: java tools/MakeData.java src/main/resources
 */
public class MakeData
{
    /**
     * Eight bytes that open every complete PNG written here; the per-sprite records in /spr leave
     * them out.
     */
    static final byte[] SIGNATURE = {(byte)0x89, 'P','N','G', '\r','\n',0x1A,'\n'};

    // sprite colours: palette index -> RGB (index 0 is transparent)
    static final int[] SPRITE_RGB = {
        0x000000, 0x2858E6, 0xC82828, 0xAA3CC8, 0xDC6E14, 0xFFF050, 0x28C8C8, 0xFF961E,
        0x3CC83C, 0xF0C828, 0xFFFFA0, 0xFFFFFF, 0xFF5A96, 0x781414, 0xFFFFFF, 0xFFAA3C,
        0xFFFF00, 0xFF3C3C, 0xC8C8C8, 0xE62828, 0x96FFFF, 0x505050};
    // tile colours: sky, solid, drop-through floor, scenery, black, cloud
    static final int[] TILE_RGB = {0x66AAFF, 0x965A28, 0xE6BE5A, 0x3CA03C, 0x000000, 0xF0F0F0};
    /**
     * Tile count of the sheet; each tile takes 8 pixel rows, so the sheet is 8 x 3000 pixels.
     */
    static final int TILES = 375;

    public static void main(String[] args) throws IOException
    {
        // Without an argument the files go to the resources folder, relative to the working
        // directory.
        String dir = args.length > 0 ? args[0] : "src/main/resources";
        write(dir + "/dat", dat());
        write(dir + "/pal", pal());
        write(dir + "/spr", spr());
        write(dir + "/til.png", tileSheet());
        write(dir + "/ts.png", png(176, 208, 0x202048));
        write(dir + "/ls.png", png(96, 48, 0xFFAA3C));
        // stages() is called once and yields both the map file and the object file, because both
        // depend on the same per-level width W.
        byte[][] stages = stages();
        write(dir + "/tm", stages[0]);
        write(dir + "/mm", stages[1]);
    }

    static void write(String name, byte[] data) throws IOException
    {
        // An existing file is overwritten, and try-with-resources closes the stream even if the
        // write fails.
        try (FileOutputStream out = new FileOutputStream(name)) {
            out.write(data);
        }
    }

    // ---- /dat ----

    static byte[] dat() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // attack sequences 0..10: longer and stronger as the level rises
        ByteArrayOutputStream attacks = new ByteArrayOutputStream();
        for (int level = 0; level <= 10; level++) {
            // Each level's sequence is 3 lead bytes, 2 bytes per step and 4 closing bytes, so
            // level 0 gives 7 bytes and level 10 gives 27.
            attacks.write(-120);
            attacks.write(-125);
            attacks.write(0);
            for (int k = 0; k < level; k++) {
                attacks.write(k % 2 == 0 ? -124 : -126);
                attacks.write(1 + k % 5);
            }
            attacks.write(-123);
            attacks.write(5);
            attacks.write(6);
            attacks.write(-121);
        }
        // The eleven sequences total 187 bytes (77 fixed plus 2 x 55 step bytes); the rest of the
        // fixed 342-byte area stays zero.
        byte[] attackData = new byte[342];
        System.arraycopy(attacks.toByteArray(), 0, attackData, 0, attacks.size());
        out.write(attackData);
        // level-end dance; the second one (after a combo of 10 or more) starts at 6
        bytes(out, new int[] {0, 6, -1, 6, -1, -121, 16, 15, -1, 16, 15, -1, 0, -121});
        // Each list is written as a count byte followed by big-endian shorts, so this fall list
        // takes 1 + 10 x 2 = 21 bytes.
        shorts(out, new int[] {-3, 1, 2, 3, -4, 4, 5, 6, 7, 8});                             // fall
        shorts(out, new int[] {-1, 8, 8, 7, 6, 6, 5, -122, 4, 4, 3, 3, -2, 2, 2, 1, 1, 0}); // jump
        shorts(out, new int[] {-1, 6, 6, 5, 5, 4, 4, 3, -122, 3, 2, 2, 1, 1, 0});           // bounce jump
        shorts(out, new int[] {-3, 1, 2, 3, -4, 4, 5, 6, 7, 8});                             // bounce fall
        shorts(out, new int[] {1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10}); // small coin
        shorts(out, new int[] {1, 1, 1, 2, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9}); // big coin
        // 16 x 16 angle table where 128 means pi: entry (dx=1, dy=1) is round(pi/4 x 128/pi) = 32,
        // dx=15 with dy=0 gives 64, and atan2(0, 0) gives 0.
        for (int dy = 0; dy < 16; dy++)
            for (int dx = 0; dx < 16; dx++)
                out.writeByte((int)Math.round(Math.atan2(dx, dy) * 128 / Math.PI));
        // Half a sine wave scaled by 256: a=0 gives 0, a=64 gives 256 and a=127 gives about 6.
        for (int a = 0; a < 128; a++)
            out.writeShort((int)Math.round(256 * Math.sin(a * Math.PI / 128)));
        return bytes.toByteArray();
    }

    static void bytes(DataOutputStream out, int[] values) throws IOException
    {
        // The count is written as a single byte, so a list longer than 255 entries would wrap it;
        // each value keeps only its low 8 bits.
        out.writeByte(values.length);
        for (int v : values) out.writeByte(v);
    }

    static void shorts(DataOutputStream out, int[] values) throws IOException
    {
        out.writeByte(values.length);
        for (int v : values) out.writeShort(v);
    }

    // ---- PNG pieces ----

    static byte[] chunk(String type, byte[] data) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Standard PNG chunk layout: data length, four-letter type, data, then a CRC-32 over the
        // type and data only, so every chunk adds 12 bytes of framing.
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt((int)crc.getValue());
        return bytes.toByteArray();
    }

    static byte[] ihdr(int width, int height) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(width);
        out.writeInt(height);
        // Bit depth 8, colour type 3 (palette indices), then default compression, filter and no
        // interlace.
        out.write(new byte[] {8, 3, 0, 0, 0});
        return chunk("IHDR", bytes.toByteArray());
    }

    static byte[] plte(int[] rgb) throws IOException
    {
        // Always 256 RGB entries (768 bytes), with unused entries black; more than 256 colours
        // would overrun the array and throw.
        byte[] data = new byte[768];
        for (int i = 0; i < rgb.length; i++) {
            data[i * 3]     = (byte)(rgb[i] >> 16);
            data[i * 3 + 1] = (byte)(rgb[i] >> 8);
            data[i * 3 + 2] = (byte)rgb[i];
        }
        return chunk("PLTE", data);
    }

    static byte[] deflate(byte[] raw)
    {
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        // A single deflate() call into a buffer 64 bytes larger than the input; the result is
        // trimmed to the length actually produced.
        byte[] buffer = new byte[raw.length + 64];
        int length = deflater.deflate(buffer);
        deflater.end();
        byte[] result = new byte[length];
        System.arraycopy(buffer, 0, result, 0, length);
        return result;
    }

    // rows of palette indices, each row led by filter byte 0
    static byte[] rows(int width, int height, int[] rowIndex)
    {
        // Each row takes width + 1 bytes; its first byte stays 0 from array initialisation, which
        // is the PNG "no filter" byte. With width 8, row y starts at 9y.
        byte[] raw = new byte[(width + 1) * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                raw[y * (width + 1) + 1 + x] = (byte)rowIndex[y];
        return raw;
    }

    static byte[] concat(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    // a plain one-colour picture
    static byte[] png(int width, int height, int rgb) throws IOException
    {
        // new int[height] is all zeros, so every pixel uses palette entry 0, the only colour
        // given.
        return concat(SIGNATURE, ihdr(width, height), plte(new int[] {rgb}),
                      chunk("IDAT", deflate(rows(width, height, new int[height]))),
                      chunk("IEND", new byte[0]));
    }

    // ---- /pal ----

    static byte[] pal() throws IOException
    {
        // Index 0 is skipped, so it stays 0 (black) in both derived palettes.
        int[] flash = new int[SPRITE_RGB.length], hurt = new int[SPRITE_RGB.length];
        for (int i = 1; i < SPRITE_RGB.length; i++) {
            int c = SPRITE_RGB[i];
            int r = c >> 16, g = (c >> 8) & 255, b = c & 255;
            // Moves each channel three quarters of the way to 255 with integer division, e.g. red
            // 0x28 = 40 becomes 40 + 645/4 = 201.
            flash[i] = ((r + (255 - r) * 3 / 4) << 16) | ((g + (255 - g) * 3 / 4) << 8) | (b + (255 - b) * 3 / 4);
            // The red channel is forced to full while green and blue drop to a third, e.g.
            // 0x2858E6 becomes red 255, green 29, blue 76.
            hurt[i]  = (255 << 16) | ((g / 3) << 8) | (b / 3);
        }
        // Written as four PLTE chunks of 780 bytes each (768 + 12 framing), 3120 bytes in all, in
        // the order tile, sprite, flash, hurt.
        return concat(plte(TILE_RGB), plte(SPRITE_RGB), plte(flash), plte(hurt));
    }

    // ---- /til.png: 8x8 tiles stacked down, padded to 7788 bytes ----

    static int tileColour(int tile)
    {
        // Returns an index into TILE_RGB: 1-62 solid, 63-75 drop-through floor, 76-299 scenery,
        // 300-373 cloud, 374 black.
        if (tile == 0)   return 0;
        if (tile < 63)   return 1;
        if (tile < 76)   return 2;
        if (tile == 374) return 4;
        return tile < 300 ? 3 : 5;
    }

    static byte[] tileSheet() throws IOException
    {
        int[] rowIndex = new int[TILES * 8];
        // y >> 3 maps each of a tile's 8 pixel rows to that tile, e.g. rows 504-511 belong to tile
        // 63.
        for (int y = 0; y < rowIndex.length; y++) rowIndex[y] = tileColour(y >> 3);
        byte[] head = concat(SIGNATURE, ihdr(8, TILES * 8), plte(TILE_RGB),
                             chunk("IDAT", deflate(rows(8, TILES * 8, rowIndex))));
        byte[] end = chunk("IEND", new byte[0]);
        byte[] text = ("Comment\0").getBytes("US-ASCII");
        // The 12 subtracted bytes are the tEXt chunk's own framing, so the file comes out at
        // exactly 7788 bytes; if the compressed image were ever larger, the size would be negative
        // and this would throw.
        byte[] pad = new byte[7788 - head.length - end.length - 12];
        // The chunk data is the keyword and its terminating zero, followed by spaces for the rest.
        for (int i = 0; i < pad.length; i++) pad[i] = i < text.length ? text[i] : (byte)' ';
        return concat(head, chunk("tEXt", pad), end);
    }

    // ---- /spr ----

    static final List<int[]> sprites = new ArrayList<>();

    // sprites first..last: width, height, hotspot x, hotspot y, colour
    static void sprite(int first, int last, int w, int h, int hx, int hy, int colour)
    {
        // Ranges must be added in order without gaps. The list is never cleared, so spr() can only
        // run once per process; a second call would fail on the first range.
        if (sprites.size() != first) throw new IllegalStateException("sprite " + first);
        for (int i = first; i <= last; i++) sprites.add(new int[] {w, h, hx, hy, colour});
    }

    static byte[] spr() throws IOException
    {
        // 33 ranges covering sprite numbers 0 to 139, i.e. 140 records.
        sprite(0, 5, 27, 24, 0, 0, 1);       // player
        sprite(6, 6, 27, 17, 0, -7, 1);      // player ducking
        sprite(7, 22, 27, 24, 0, 0, 1);
        sprite(23, 27, 26, 23, 0, 0, 2);     // enemy kind 1
        sprite(28, 34, 26, 19, 0, 0, 3);     // enemy kind 2
        sprite(35, 36, 25, 24, 0, 0, 4);     // enemy kind 3
        sprite(37, 43, 12, 12, -2, -2, 5);   // stars, shots
        sprite(44, 44, 23, 22, 0, 0, 6);     // gate
        sprite(45, 47, 23, 22, 0, 0, 20);    // gate touched
        sprite(48, 53, 32, 32, 0, 0, 7);     // explosion
        sprite(54, 56, 23, 19, 0, 0, 8);     // extra life
        sprite(57, 60, 12, 12, -8, -6, 9);   // small dust
        sprite(61, 64, 8, 8, -10, -8, 10);   // dust taken
        sprite(65, 68, 20, 20, -4, -2, 9);   // big dust
        sprite(69, 75, 16, 16, 0, 0, 11);    // attack effect
        sprite(76, 78, 7, 7, -4, -4, 12);    // health
        sprite(79, 80, 50, 47, 0, 0, 13);    // boss
        sprite(81, 90, 7, 8, 0, 0, 14);      // HUD digits
        sprite(91, 91, 96, 14, 0, 0, 15);    // combo / get ready
        sprite(92, 92, 11, 11, 0, 0, 15);    // x
        sprite(93, 102, 10, 12, 0, 0, 15);   // big digits
        sprite(103, 103, 50, 12, 0, 0, 15);  // stage
        sprite(104, 104, 16, 6, 0, 0, 19);   // boss bar full
        sprite(105, 105, 16, 6, 0, 0, 21);   // boss bar empty
        sprite(106, 106, 12, 12, 0, 0, 9);   // dust icon
        sprite(107, 107, 76, 12, 0, 0, 15);  // time up
        sprite(108, 112, 8, 6, 0, 0, 18);    // landing dust
        sprite(113, 114, 10, 6, 0, 0, 18);   // skid
        sprite(115, 115, 38, 8, 0, 0, 15);   // score
        sprite(116, 116, 26, 8, 0, 0, 15);   // time
        sprite(117, 126, 7, 8, 0, 0, 16);    // HUD digits, flash
        sprite(127, 136, 7, 8, 0, 0, 17);    // HUD digits, flash
        sprite(137, 139, 44, 12, 0, 0, 15);  // clear, game, over

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int[] s : sprites) {
            // Each record is four bytes (width, height and hotspot, with negative hotspots stored
            // as two's-complement bytes), then an IHDR and an IDAT chunk with no signature or
            // palette.
            int w = s[0], h = s[1];
            int[] rowIndex = new int[h];
            Arrays.fill(rowIndex, s[4]);
            byte[] raw = rows(w, h, rowIndex);
            Adler32 adler = new Adler32();
            adler.update(raw);
            ByteArrayOutputStream zlib = new ByteArrayOutputStream();
            DataOutputStream z = new DataOutputStream(zlib);
            // A hand-built zlib stream: header 0x78 0x01, then 0x01 for a final stored
            // (uncompressed) block. Stored blocks hold at most 65535 bytes; the largest record
            // here, 50 x 47, needs 51 x 47 = 2397.
            z.write(new byte[] {0x78, 0x01, 0x01});
            // LEN is little-endian, followed by its one's complement NLEN; e.g. a 27 x 24 sprite
            // has 28 x 24 = 672 raw bytes, giving A0 02 then 5F FD.
            z.writeByte(raw.length);
            z.writeByte(raw.length >> 8);
            z.writeByte(~raw.length);
            z.writeByte(~raw.length >> 8);
            z.write(raw);
            // The Adler-32 checksum over the uncompressed bytes closes the zlib stream,
            // big-endian.
            z.writeInt((int)adler.getValue());
            out.writeByte(w);
            out.writeByte(h);
            out.writeByte(s[2]);
            out.writeByte(s[3]);
            out.write(ihdr(w, h));
            out.write(chunk("IDAT", zlib.toByteArray()));
        }
        return bytes.toByteArray();
    }

    // ---- /tm and /mm: seven stages ----

    static final int H = 30, GROUND = 27;
    /**
     * Map width in tiles. It is set per level in stages() and read by fill(), tileBlock() and
     * objectBlock(), so it must be set before they run.
     */
    static int W;
    /**
     * Slot in the output files for each level; it is a permutation of 0-6, so level 0 is stored
     * sixth and every slot gets filled before concat().
     */
    static final byte[] STAGE_DATA_INDEX = {5, 3, 6, 4, 2, 0, 1};
    static final int[][] SKY = {{102, 170, 255}, {255, 187, 119}, {136, 221, 255}, {68, 68, 136},
                                {170, 238, 187}, {255, 136, 170}, {34, 34, 68}};
    // monsters of each level besides its walking patrol (kind 2); the first stands on the platform
    static final int[][] MONSTERS = {{12}, {13, 8}, {5, 6}, {15, 1}, {12, 8, 13}, {5, 15}, {6, 1, 8}};

    static byte[][] stages() throws IOException
    {
        byte[][] maps = new byte[7][], objects = new byte[7][];
        for (int level = 0; level < 7; level++) {
            // One extra monster widens the map by 60 pixels, with the width rounded down to whole
            // tiles: one monster gives 720/8 = 90, two give 780/8 = 97.
            W = (660 + 60 * MONSTERS[level].length) / 8;
            maps[STAGE_DATA_INDEX[level]] = tileBlock(level);
            objects[STAGE_DATA_INDEX[level]] = objectBlock(level);
        }
        return new byte[][] {concat(maps), concat(objects)};
    }

    static void fill(short[] map, int x0, int y0, int x1, int y1, int tile)
    {
        // Both bounds are inclusive and the map is row-major, so tile (x, y) is at y * W + x.
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++)
                map[y * W + x] = (short)tile;
    }

    static byte[] tileBlock(int level) throws IOException
    {
        short[] map = new short[W * H];
        // Later fills overwrite earlier ones, so the walls replace the ground at both ends. Adding
        // the level to each base tile number gives every stage its own tiles within the ranges
        // tileColour() expects.
        fill(map, 0, GROUND, W - 1, H - 1, 1 + level);    // ground
        fill(map, 0, 0, 1, H - 1, 1);                      // walls
        fill(map, W - 2, 0, W - 1, H - 1, 1);
        fill(map, 14, 24, 15, GROUND - 1, 10 + level);     // pillar
        fill(map, 22, 22, 33, 22, 63 + level);             // floor to drop through
        fill(map, 17, 21, 21, 21, 20 + level);             // ceiling
        fill(map, 49, 20, 55, 20, 20 + level);             // platform
        fill(map, 64, 26, 67, 26, 76 + level);             // bushes
        fill(map, 30, 5, 36, 6, 300 + level);              // clouds
        List<Integer> words = new ArrayList<>();
        words.add(W);
        words.add(H);
        words.add(0);
        words.add(0);
        // Run-length encoding over the whole flat map, so runs can continue across row ends: an
        // empty run of 5 gives 0, 5; a lone tile 10 gives 10; four of tile 3 give -3, 4. Empty
        // tiles always carry a count, even when the run is 1.
        for (int i = 0; i < map.length; ) {
            int run = 1;
            while (i + run < map.length && map[i + run] == map[i]) run++;
            if (map[i] == 0) {
                words.add(0);
                words.add(run);
            } else if (run == 1) {
                words.add((int)map[i]);
            } else {
                words.add(-map[i]);
                words.add(run);
            }
            i += run;
        }
        return block(words);
    }

    static byte[] block(List<Integer> words) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The leading short counts the bytes that follow, not the words; each word keeps only its
        // low 16 bits.
        out.writeShort(words.size() * 2);
        for (int w : words) out.writeShort(w);
        return bytes.toByteArray();
    }

    static void event(List<Integer> words, int type, int... data)
    {
        words.add(type);
        // Layout is type, data length in bytes, then the data words; an event with no data, such
        // as the 9999 terminator, is just type then 0.
        words.add(data.length * 2);
        for (int d : data) words.add(d);
    }

    static void object(List<Integer> words, int kind, int... params)
    {
        int[] data = new int[params.length + 2];
        data[0] = kind;
        data[1] = params.length * 2;
        System.arraycopy(params, 0, data, 2, params.length);
        // Wraps the object as event type 1 whose data is kind, parameter byte length and
        // parameters. E.g. object(words, 10, 136, 216) adds 1, 8, 10, 4, 136, 216.
        event(words, 1, data);
    }

    static byte[] objectBlock(int level) throws IOException
    {
        // The ground starts at tile row 27, so feet is at pixel 216.
        int feet = GROUND * 8;
        List<Integer> words = new ArrayList<>();
        event(words, 291, 200, feet, 1);                   // player start
        // Drops by 20 per level, from 300 at level 0 to 180 at level 6.
        event(words, 293, 300 - level * 20);               // time limit
        event(words, 292, SKY[level]);                     // sky colour
        object(words, 10, 136, feet);                      // dust
        object(words, 14, 168, feet);
        object(words, 10, 230, 176);
        object(words, 10, 260, 176);
        object(words, 10, 316, feet);
        object(words, 14, 392, 160);
        object(words, 3, 250, feet);                       // gate
        object(words, 9, 290, feet);                       // extra life
        object(words, 2, 340, 440, 1, 2 + level / 3, feet); // walking patrol
        int x = 420;
        for (int kind : MONSTERS[level]) {
            // Y 160 is the pixel top of the platform row (tile row 20). Kinds 1 and 8 take no y,
            // so only the other kinds use it.
            int y = x == 420 ? 160 : feet;
            switch (kind) {
            case 1:  object(words, 1, x - 60, x + 60, 0, 2, feet - 16); break;
            case 8:  object(words, 8, 120, feet, 1, 0, 3, x); break;
            case 15: object(words, 15, x, y, 0, 160, 3, 40); break;
            default: object(words, kind, x, y, 0, 120, 2); break;
            }
            x += 60;
        }
        // x is now 60 pixels past the last monster; the boss range ends 24 pixels before the right
        // edge, e.g. level 0 gives 480 to 696.
        object(words, 11, x, W * 8 - 24, feet, 0, 1000, 2 + level, 3); // boss
        event(words, 9999);
        return block(words);
    }
}
