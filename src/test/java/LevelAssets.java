import java.io.ByteArrayOutputStream;

/**
 * Test helper: writes a small level in the formats the readers define, and the scripts that load
 * it and draw in it.
 * <p>
 * Tileset "ts": fonts 0 and 1 both on cells 0 to 447 (every printable glyph a white 4x8 block,
 * the second glyph layer empty; font 1 has the edge flag), cell 448 a red 6x5 block, cell 449 a
 * blue one, drawn from the RS layer ts0.dkrls. Level sheet "lvl.bmp": four 8x8 tiles, {@link #TILE_COLORS}.
 */
final class LevelAssets extends ScriptWriter {
    static final int[] TILE_COLORS = {0x0000ff, 0x00ff00, 0xffff00, 0x00ffff};
    static final int MAP_W = 40, MAP_H = 30;

    private LevelAssets() {
        super(0, false);
    }

    /** The tile number the map holds at (x, y). */
    static int tileAt(int x, int y) {
        // Tiles along a row cycle 0 to 3, and each row shifts by 3. For example, (1, 1) holds tile
        // 0.
        return (x + 3 * y) % 4;
    }

    static void writeTileset() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 450 columns cover cells 0 to 449.
        int columns = 450;
        out.write(0);
        out.write(0);
        writeShort(out, columns);
        writeShort(out, 4);
        out.write(1);
        out.write(0);
        writeShort(out, 0);
        out.write(2);
        writeShort(out, 0);
        writeShort(out, 0x8000);
        // rows: frame low, frame high, width, height, layer
        out.write(new byte[] {0, 0, 1, 2, 0, 0, 0, 0, 0, 4, 6, 6, 0, 8, 5, 5, 0, 0, 0, 0});
        byte[] rowOfCell = new byte[columns];
        // Cells 1 to 94 use row 1. Cell 0 and the other cells stay on row 0 except 448 and 449.
        for (int cell = 1; cell < 95; cell++) {
            rowOfCell[cell] = 1;
        }
        rowOfCell[448] = 2;
        rowOfCell[449] = 3;
        out.write(new byte[columns]);
        out.write(new byte[columns]);
        out.write(rowOfCell);
        out.write(new byte[columns]);
        GameHost.writeResource("ts.dat", out.toByteArray());

        ByteArrayOutputStream rs = new ByteArrayOutputStream();
        rs.write('R');
        rs.write('S');
        writeShort(rs, 4);
        rs.write(new byte[] {0, 0, 0, -1, -1, -1, -1, 0, 0, 0, 0, -1});
        rs.write(0);
        writeShort(rs, 3);
        int[][] frames = {{0, 4}, {8, 6}, {13, 6}, {18, 0}};
        for (int[] f : frames) {
            writeShort(rs, f[0]);
            writeShort(rs, 0);
            rs.write(f[1]);
        }
        // Each of the 18 rows starts 2 bytes after the last. 36 below is 18 * 2.
        for (int row = 0; row < 18; row++) {
            writeShort(rs, row * 2);
        }
        rs.write(36);
        rs.write(0);
        rs.write(0);
        for (int row = 0; row < 18; row++) {
            rs.write(row < 8 ? 0xC4 : 0xC6);
            // Rows 0-7, 8-12 and 13-17 are the 8, 5 and 5 pixel rows of the glyph and the two
            // blocks, matching the frame starts 0, 8, 13 and end 18 above.
            rs.write(row < 8 ? 1 : row < 13 ? 2 : 3);
        }
        GameHost.writeResource("ts0.dkrls", rs.toByteArray());
    }

    /** The 8-bit sheet and the 8x8-tile map of level "lvl". */
    static void writeLevel() throws Exception {
        ByteArrayOutputStream bmp = new ByteArrayOutputStream();
        bmp.write('B');
        bmp.write('M');
        // 54 header bytes, plus 16 palette bytes (4 entries of 4), plus 32 * 8 one-byte pixels,
        // gives 326.
        writeInt(bmp, 54 + 16 + 32 * 8);
        writeInt(bmp, 0);
        writeInt(bmp, 54 + 16);
        writeInt(bmp, 40);
        writeInt(bmp, 32);
        writeInt(bmp, 8);
        writeShort(bmp, 1);
        writeShort(bmp, 8);
        writeInt(bmp, 0);
        writeInt(bmp, 32 * 8);
        writeInt(bmp, 0);
        writeInt(bmp, 0);
        writeInt(bmp, 4);
        writeInt(bmp, 0);
        // BMP palette entries are blue, green, red, zero bytes, the little-endian form of
        // 0xRRGGBB.
        for (int c : TILE_COLORS) {
            writeInt(bmp, c);
        }
        // All rows are alike, so BMP's bottom-up row order does not matter here.
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 32; x++) {
                // x / 8 gives tile 0 to 3 for each 8-pixel band. 32 bytes per row needs no padding
                // to 4.
                bmp.write(x / 8);
            }
        }
        GameHost.writeResource("lvl.bmp", bmp.toByteArray());

        ByteArrayOutputStream map = new ByteArrayOutputStream();
        map.write(0);
        map.write(0);
        map.write(8);
        map.write(8);
        writeShort(map, MAP_W);
        writeShort(map, MAP_H);
        map.write(1);
        // The map is written column by column: x outer, y inner.
        for (int x = 0; x < MAP_W; x++) {
            for (int y = 0; y < MAP_H; y++) {
                map.write(tileAt(x, y));
            }
        }
        map.write(0);
        GameHost.writeResource("lvl.dat", map.toByteArray());
    }

    /** A string table; each entry ends with the '|' the readers expect. */
    static void writeStrings(String name, String... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(16);
        writeInt(out, entries.length);
        int offset = 0;
        // Each offset is where an entry ends, counting its '|'. For "AB" the offsets are 0 and 3.
        writeShort(out, 0);
        for (String s : entries) {
            offset += s.length() + 1;
            writeShort(out, offset);
        }
        for (String s : entries) {
            for (int i = 0; i < s.length(); i++) {
                // write keeps the low 8 bits, so each char becomes one byte.
                out.write(s.charAt(i));
            }
            out.write('|');
        }
        GameHost.writeResource(name, out.toByteArray());
    }

    /**
     * The boot script: its object's first step names the tileset (null for none) and the level
     * ("*" for a fixed camera), then loads level 1.
     */
    static byte[] boot(String tileset, String level) {
        ScriptWriter step = new ScriptWriter(1, false);
        if (tileset != null) {
            step.wide(LOADK, 2, step.string(tileset)).builtin(1, 0x1F7, 1);
        }
        step.wide(LOADK, 2, step.string(level)).wide(LOADK, 3, step.number(1)).builtin(1, 0x1F5, 2);
        step.wide(LOADK, 2, step.number(1)).builtin(1, 0x1F8, 1).op(RETURN, 0, 1, 0);
        ScriptWriter main = new ScriptWriter(0, false);
        main.builtin(0, 101, 0).wide(CLOSURE, 1, main.prototype(step, 0));
        main.op(SETTABLE, 0, rk(main.integer(301)), 1).op(RETURN, 0, 1, 0);
        return main.file();
    }

    /**
     * Level 1's script: its object becomes a sprite that each frame calls mode function number
     * global 15 (1 for the first), then counts the frame in global 13.
     */
    static void writeLevelScript(ScriptWriter... modes) throws Exception {
        ScriptWriter step = new ScriptWriter(1, false);
        step.wide(GETENV, 1, step.integer(16)).wide(GETENV, 2, step.integer(15));
        step.op(GETTABLE, 3, 1, 2).op(CALL, 3, 1, 1);
        step.wide(GETENV, 4, step.integer(13)).op(ADD, 4, 4, rk(step.number(1))).put(4, 13);
        // This jumps back to the first instruction, so the sprite repeats its step.
        step.builtin(5, 103, 0).wide(JMP, 0, -10);
        ScriptWriter main = new ScriptWriter(0, false);
        // Global 13 starts at 0 so the frame count can be added to.
        main.wide(LOADK, 0, main.number(0)).put(0, 13);
        main.builtin(0, 101, 0).wide(CLOSURE, 1, main.prototype(step, 0));
        main.op(SETTABLE, 0, rk(main.integer(301)), 1);
        main.op(NEWTABLE, 2, 0, 0);
        for (int i = 0; i < modes.length; i++) {
            main.wide(CLOSURE, 3 + i, main.prototype(modes[i], 0));
        }
        // The table holds the mode functions in order, the first at 1.
        main.op(SETLIST, 2, modes.length, 1).put(2, 16).op(RETURN, 0, 1, 0);
        GameHost.writeResource("scripts1.dat", main.file());
    }

    /** Starts the game over the boot script and waits for level 1's sprite to draw. */
    static void start(String tileset, String level) throws Exception {
        // Mode 1 is set before start, so the first step finds a mode to call.
        Globals.globalScope.put(15, VmTest.ref(2, 1 << 12));
        GameHost.start(boot(tileset, level));
        mode(1);
    }

    /** Switches the level sprite to mode function m and waits until what it drew is shown. */
    static void mode(int m) throws Exception {
        Globals.globalScope.put(15, VmTest.ref(2, m << 12));
        long deadline = System.currentTimeMillis() + 20000;
        // Global 13 becomes a Ref only once the level script has run.
        while (!(Globals.globalScope.get(13) instanceof Ref) && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        // 3 << 12 is three frames in the script's number form. A step already under way when the
        // mode changed still drew the old mode.
        int target = VmTest.number(13) + (3 << 12);
        while (VmTest.number(13) < target) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("level 1's sprite does not step");
            }
            Thread.sleep(5);
        }
    }

    /** A copy of the scene, taken when two reads a little apart agree. */
    static int[] scene() throws InterruptedException {
        int[] last = null;
        for (;;) {
            // This is cloned because the game keeps drawing into the array. Reads 3 ms apart that
            // agree mean no draw was in progress. With last null at first, the loop reads at least
            // twice.
            int[] now = MainCanvas.currentScene.pixels.clone();
            if (java.util.Arrays.equals(now, last)) {
                return now;
            }
            last = now;
            Thread.sleep(3);
        }
    }

    static int pixel(int[] scene, int x, int y) {
        // The index goes by the stride, not the view width.
        return scene[y * MainCanvas.currentScene.stride + x];
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        // Little-endian: write keeps the low byte of each value.
        out.write(v);
        out.write(v >> 8);
    }
}
