/*
 * Builds one scripted level whose sprite calls mode function number global 15 on each frame, and
 * each test switches the mode and then reads a settled copy of the scene. The level script fills
 * global 16 from index 1, so entry i of the modes array is mode i + 1: idle is 1, cell is 2 and
 * other is 9. Positions are given in 16-pixel cells, so cell (1, 1) is pixel (16, 16).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A fixed-camera level (16-pixel cells) with tileset "ts": the loading bar, sprite cells,
 * animation, placing and moving, shapes in the palette colour, the clip rectangle and the tint.
 */
public class DrawTest extends ScriptWriter {
    private static final int RED = 0xff0000, BLUE = 0x0000ff, MAGENTA = 0xff00ff;
    /**
     * Taken right after start, when only the idle mode 1 has run, so it still holds what the load
     * drew.
     */
    private static int[] afterLoad;

    public DrawTest() {
        super(0, false);
    }

    /** Calls builtin code with number arguments. */
    static ScriptWriter call(ScriptWriter f, int code, double... args) {
        for (int i = 0; i < args.length; i++) {
            // Arguments fill registers 11 upward, the ones after register 10 that builtin is
            // given, and their count is its last operand.
            f.wide(LOADK, 11 + i, f.number(args[i]));
        }
        return f.builtin(10, code, args.length);
    }

    /** A mode function that first resets clip and tint and fills the view black. */
    static ScriptWriter cleared() {
        ScriptWriter f = new ScriptWriter(0, false);
        call(f, 0xCE, 0, 0, 0);
        call(f, 0x26F, 0, 0, 0, 0);
        call(f, 0x2C7, 100, 0);
        call(f, 0x2BD, 0, 0, 0);
        return call(f, 0x2BF, 40, 40, 0, 0, 0);
    }

    @BeforeClass
    public static void startGame() throws Exception {
        LevelAssets.writeTileset();
        LevelAssets.writeStrings("txt.dat", "AB");
        ScriptWriter idle = new ScriptWriter(0, false);
        ScriptWriter cell = cleared();
        call(cell, 0xCE, 1, 1, 0);
        // Cell 448 is the red 6x5 block; from cell (1, 1) it covers pixels 16 to 21 across and 16
        // to 20 down, which spriteCellAndAnimation checks at both corners and just past each edge.
        call(cell, 0x2C8, 448);
        ScriptWriter anim = cleared();
        call(anim, 0xCE, 1, 1, 0);
        call(anim, 0x2CA, 2, 448);
        ScriptWriter move = cleared();
        call(move, 0xCE, 2, 3, 0);
        // Placed at cell (2, 3), pixel (32, 48), then moved one cell each way to (48, 64), where
        // the blue cell 449 has to show and the old spot has to stay black.
        call(move, 0xD2, 1, 1);
        call(move, 0x2C8, 449);
        ScriptWriter shapes = cleared();
        call(shapes, 0x2BD, 255, 0, 255);
        call(shapes, 0xCE, 1, 1, 0);
        // A 2x1-cell magenta block from (16, 16) reaches (47, 31); x = 48 must stay black.
        call(shapes, 0x2BF, 2, 1, 0, 0, 0);
        call(shapes, 0xCE, 4, 1, 0);
        // The same call with last argument 1 at (64, 16) gives only an outline through (96, 32),
        // both corners included as in Bitmap.drawRect, so (70, 24) inside stays black.
        call(shapes, 0x2BF, 2, 1, 0, 0, 1);
        call(shapes, 0xCE, 1, 4, 0);
        // Runs from cell (1, 4), pixel (16, 64), to (48, 80), passing (32, 72).
        call(shapes, 0x2BE, 2, 1);
        ScriptWriter clip = cleared();
        call(clip, 0xCE, 1, 1, 0);
        // A clip of 3x3 cells from cell (1, 1) lets only x and y from 16 to 63 through the 40-cell
        // fill below, because 64 is the exclusive bound.
        call(clip, 0x26F, 3, 3, 0, 0);
        call(clip, 0x2BD, 255, 0, 255);
        call(clip, 0xCE, 0, 0, 0);
        call(clip, 0x2BF, 40, 40, 0, 0, 0);
        ScriptWriter tint = cleared();
        // Tint 50 instead of the 100 that cleared() sets; the fill colour 200, 100, 50 is expected
        // to come out as 0x643219, that is 100, 50, 25.
        call(tint, 0x2C7, 50, 0);
        call(tint, 0x2BD, 200, 100, 50);
        call(tint, 0xCE, 1, 1, 0);
        call(tint, 0x2BF, 1, 1, 0, 0, 0);
        call(tint, 0xCE, 3, 1, 0);
        call(tint, 0x2C8, 448);
        ScriptWriter edge = cleared();
        // 0.125 of a 16-pixel cell is 2 pixels; the test expects the 6-pixel red cell, drawn with
        // the extra arguments 2 and 0, to end at x = 2, so only columns 0 and 1 of it are on
        // screen.
        call(edge, 0xCE, 0.125, 1, 0);
        call(edge, 0x2C8, 448, 2, 0);
        ScriptWriter other = cleared();
        call(other, 0xCE, 2, 3, 0);
        // Calls 0xD2, the code mode 4 moves with, passing a table that holds key 308 = 0 in
        // register 11 and zeros in registers 12 and 13.
        other.op(NEWTABLE, 11, 0, 0).op(SETTABLE, 11, rk(other.integer(308)), rk(other.integer(0)));
        other.wide(LOADK, 12, other.number(0)).wide(LOADK, 13, other.number(0)).builtin(10, 0xD2, 3);
        ScriptWriter[] modes = {idle, cell, anim, move, shapes, clip, tint, edge, other};
        for (ScriptWriter f : modes) {
            f.op(RETURN, 0, 1, 0);
        }
        LevelAssets.writeLevelScript(modes);
        // "*" gives the fixed camera that loadingBarWasDrawnDuringTheLoad asserts.
        LevelAssets.start("ts", "*");
        afterLoad = LevelAssets.scene();
    }

    private static int at(int[] scene, int x, int y) {
        return LevelAssets.pixel(scene, x, y);
    }

    @Test
    public void loadingBarWasDrawnDuringTheLoad() {
        int barY = CGame.canvas.getHeight() - 2 * TileMap2.padBottom + 3;
        assertEquals("full bar", RED, at(afterLoad, TileMap2.viewWidth / 2, barY));
        assertEquals(0, at(afterLoad, TileMap2.viewWidth / 2, barY - 8));
        assertTrue(TileMap2.fixedCamera);
        assertEquals(16, TileMap2.tileWidth);
    }

    @Test
    public void spriteCellAndAnimation() throws Exception {
        LevelAssets.mode(2);
        int[] scene = LevelAssets.scene();
        assertEquals(RED, at(scene, 16, 16));
        assertEquals(RED, at(scene, 21, 20));
        assertEquals(0, at(scene, 22, 18));
        assertEquals(0, at(scene, 18, 21));

        LevelAssets.mode(3);
        boolean red = false, blue = false;
        // Up to 40 reads 20 ms apart; (18, 18) lies inside both 6x5 blocks, so it turns red or
        // blue with whichever cell is shown.
        for (int i = 0; i < 40 && !(red && blue); i++) {
            int p = at(LevelAssets.scene(), 18, 18);
            red |= p == RED;
            blue |= p == BLUE;
            Thread.sleep(20);
        }
        assertTrue("the animation steps through cells 448 and 449", red && blue);
    }

    @Test
    public void placeAndMoveInCellUnits() throws Exception {
        LevelAssets.mode(4);
        int[] scene = LevelAssets.scene();
        assertEquals(BLUE, at(scene, 48, 64));
        assertEquals(0, at(scene, 32, 48));

        LevelAssets.mode(8);
        scene = LevelAssets.scene();
        assertEquals("a cell right-aligned across the left edge still shows", RED, at(scene, 1, 18));
        assertEquals(0, at(scene, 2, 18));

        LevelAssets.mode(9);
        assertEquals("moving sprite 0 by nothing keeps its edges", 0, Sprite.sprites[0].left);
    }

    @Test
    public void rectanglesAndLineInThePaletteColour() throws Exception {
        LevelAssets.mode(5);
        int[] scene = LevelAssets.scene();
        assertEquals(MAGENTA, at(scene, 16, 16));
        assertEquals(MAGENTA, at(scene, 47, 31));
        assertEquals(0, at(scene, 48, 20));
        assertEquals("outline", MAGENTA, at(scene, 64, 24));
        assertEquals(MAGENTA, at(scene, 96, 32));
        assertEquals("inside the outline", 0, at(scene, 70, 24));
        assertEquals("line", MAGENTA, at(scene, 16, 64));
        assertEquals(MAGENTA, at(scene, 32, 72));
        assertEquals(MAGENTA, at(scene, 48, 80));
        assertEquals(0, at(scene, 48, 64));
    }

    @Test
    public void clipRectangleLimitsDrawing() throws Exception {
        LevelAssets.mode(6);
        int[] scene = LevelAssets.scene();
        assertEquals(MAGENTA, at(scene, 16, 16));
        assertEquals(MAGENTA, at(scene, 63, 63));
        assertEquals(0, at(scene, 64, 30));
        assertEquals(0, at(scene, 30, 64));
        assertEquals(0, at(scene, 10, 10));
    }

    @Test
    public void tintScalesFillsAndCells() throws Exception {
        LevelAssets.mode(7);
        int[] scene = LevelAssets.scene();
        // 0x7f0000 is the red cell at cell (3, 1) with 255 cut to 127 by the same tint.
        assertEquals(0x643219, at(scene, 20, 20));
        assertEquals(0x7f0000, at(scene, 50, 18));
        assertNotEquals(RED, at(scene, 50, 18));
    }
}
