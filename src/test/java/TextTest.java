/*
 * Renders strings in several level modes and checks white pixels row by row. startGame writes two
 * string tables and eight mode functions, most built on text(); each test selects a mode by its
 * position in that list and reads the scene. Since every glyph is 4 pixels wide and advances 3, n
 * glyphs cover 3n + 1 pixels, which fixes the expected run lengths.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Text in a fixed-camera level with tileset "ts": every glyph is a white 4x8 block that advances
 * 3 pixels in font 0, strings come from txt.dat.
 */
public class TextTest extends ScriptWriter {
    private static final int WHITE = 0xffffff;

    public TextTest() {
        super(0, false);
    }

    /** A mode function that reloads txt.dat, resets font 0, clears the view and sits at cell (2, 2). */
    private static ScriptWriter text() {
        ScriptWriter f = DrawTest.cleared();
        // The string "txt" names the table to load; the table mode passes "txt2" and the missing
        // mode "none", for which the test expects no strings at all.
        f.wide(LOADK, 11, f.string("txt")).builtin(10, 0x338, 1);
        DrawTest.call(f, 0x2D5, 0);
        return DrawTest.call(f, 0xCE, 2, 2, 0);
    }

    @BeforeClass
    public static void startGame() throws Exception {
        LevelAssets.writeTileset();
        // The wrap checks read "AAA AAA AAA" back at stringOffsets[3] and "AA~AAAAAAAA" at
        // stringOffsets[7].
        LevelAssets.writeStrings("txt.dat", "AB", "A^B", "AAA AAA AAA", "xxxxxxxxxxxxxxxxxxxx", "\u00aa1AA", "CD", "AA~AAAAAAAA",
            "xxxxxxxxxxxxxxxxxxxx");
        LevelAssets.writeStrings("txt2.dat", "AAAA");
        ScriptWriter idle = new ScriptWriter(0, false);
        ScriptWriter anchors = text();
        DrawTest.call(anchors, 0x2CF, 2, 0, 0);
        DrawTest.call(anchors, 0xCE, 2, 5, 0);
        DrawTest.call(anchors, 0x2CF, 2, 1, 1);
        DrawTest.call(anchors, 0xCE, 2, 8, 0);
        DrawTest.call(anchors, 0x2CF, 2, 2, 2);
        ScriptWriter fonts = text();
        DrawTest.call(fonts, 0x2D8, 1, 1);
        DrawTest.call(fonts, 0x2CF, 6, 0, 0);
        DrawTest.call(fonts, 0xCE, 2, 5, 0);
        DrawTest.call(fonts, 0x2CF, 3, 0, 0);
        DrawTest.call(fonts, 0xCE, 2, 8, 0);
        DrawTest.call(fonts, 0x2D5, 1);
        DrawTest.call(fonts, 0x2CF, 2, 0, 0);
        ScriptWriter wrap = text();
        // The wrap call's result, the line count, is kept in global 20; the hyphen mode keeps its
        // count in global 21.
        DrawTest.call(wrap, 0x333, 1, 5, 4, 1).put(10, 20);
        DrawTest.call(wrap, 0x2CF, 5, 0, 0);
        ScriptWriter edits = text();
        DrawTest.call(edits, 0x321, 2);
        DrawTest.call(edits, 0x326, 7);
        DrawTest.call(edits, 0x2CF, 7, 0, 0);
        ScriptWriter table = text();
        table.wide(LOADK, 11, table.string("txt2")).builtin(10, 0x338, 1);
        DrawTest.call(table, 0x2CF, 2, 0, 0);
        ScriptWriter hyphen = text();
        DrawTest.call(hyphen, 0x333, 1, 9, 8, 1).put(10, 21);
        // Built without text(), so it only tries to load the missing table and draws nothing.
        ScriptWriter missing = new ScriptWriter(0, false);
        missing.wide(LOADK, 11, missing.string("none")).builtin(10, 0x338, 1);
        ScriptWriter[] modes = {idle, anchors, fonts, wrap, edits, table, hyphen, missing};
        // Every mode function still needs its closing RETURN, appended here once for all of them.
        for (ScriptWriter f : modes) {
            f.op(RETURN, 0, 1, 0);
        }
        LevelAssets.writeLevelScript(modes);
        LevelAssets.start("ts", "*");
    }

    /** Asserts which pixels of row y, from x on, are white ('#') or not ('.'). */
    private static void assertRow(int[] scene, int x, int y, String expected) {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < expected.length(); i++) {
            row.append(LevelAssets.pixel(scene, x + i, y) == WHITE ? '#' : '.');
        }
        assertEquals("row " + y + " from " + x, expected, row.toString());
    }

    @Test
    public void stringsDrawAtTheirAnchor() throws Exception {
        LevelAssets.mode(2);
        int[] scene = LevelAssets.scene();
        // "AB" covers 7 pixels, 32 to 38, and 8 rows, 37 to 44; the dots on each side and the
        // empty row above pin the exact position.
        assertRow(scene, 31, 37, ".#######.");
        assertRow(scene, 31, 44, ".#######.");
        assertRow(scene, 31, 36, ".........");
        // At the same cell x the 7-pixel run starts at 29 here and at 25 below, shifted left by
        // about half its width and then by all of it.
        assertRow(scene, 28, 80, ".#######.");
        assertRow(scene, 28, 79, ".........");
        assertRow(scene, 24, 123, ".#######.");
        assertRow(scene, 24, 130, ".#######.");
    }

    @Test
    public void fontMarkupFontNumberAndFlags() throws Exception {
        LevelAssets.mode(3);
        int[] scene = LevelAssets.scene();
        assertRow(scene, 31, 40, ".####.####.");
        assertRow(scene, 31, 85, ".##########.");
        assertRow(scene, 31, 136, ".####.####.");
    }

    @Test
    public void wrapJoinsLinesThatDrawOneBelowAnother() throws Exception {
        LevelAssets.mode(4);
        int[] scene = LevelAssets.scene();
        assertEquals(3 << 12, VmTest.number(20));
        int start = TileMap2.stringOffsets[3];
        assertEquals("AAA|AAA|AAA|", new String(TileMap2.stringBytes, start, 12, "ISO-8859-1"));
        assertRow(scene, 31, 38, ".##########.");
        assertRow(scene, 31, 48, ".##########.");
        assertRow(scene, 31, 58, ".##########.");

        LevelAssets.mode(7);
        assertEquals("a line broken at a soft hyphen goes on after it", 3 << 12, VmTest.number(21));
        start = TileMap2.stringOffsets[7];
        assertEquals("AA-|AAAAAA|AA|", new String(TileMap2.stringBytes, start, 14, "ISO-8859-1"));
    }

    @Test
    public void stringEditsClearWidthAndEmptyAString() throws Exception {
        LevelAssets.mode(5);
        int[] scene = LevelAssets.scene();
        // A width of -1 is what the test expects after the width is cleared.
        assertEquals(-1, TileMap2.stringWidths[0]);
        assertEquals('|', TileMap2.stringBytes[TileMap2.stringOffsets[5]]);
        assertRow(scene, 31, 40, "..........");
    }

    @Test
    public void anotherStringTableLoads() throws Exception {
        LevelAssets.mode(6);
        int[] scene = LevelAssets.scene();
        // "AAAA" from txt2.dat: 4 glyphs cover 3 * 4 + 1 = 13 pixels.
        assertRow(scene, 31, 40, ".#############.");

        LevelAssets.mode(8);
        assertNull("a missing table leaves no strings, and the game goes on", TileMap2.stringWidths);
    }
}
