/*
 * Checks that a level built from generated tileset, map and string assets loads and draws, at each
 * sampled pixel, the tile the map holds there, as the camera moves. startGame writes the assets
 * and three mode functions once and starts the game; each test switches mode, reads the rendered
 * scene and compares it with the map through assertTilesShown. Mode numbers follow the order the
 * functions were passed to writeLevelScript, so mode 2 is follow and mode 3 is jump.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Level "lvl" with tileset "ts": the level loads, its tiles render where the map puts them, and
 * the camera follows the set position through the ring cache.
 */
public class LevelTest extends ScriptWriter {
    public LevelTest() {
        super(0, false);
    }

    @BeforeClass
    public static void startGame() throws Exception {
        LevelAssets.writeTileset();
        LevelAssets.writeLevel();
        LevelAssets.writeStrings("txt.dat", "AB");
        ScriptWriter idle = new ScriptWriter(0, false);
        idle.op(RETURN, 0, 1, 0);
        ScriptWriter follow = new ScriptWriter(0, false);
        // Follow mode passes 20 and 15 to builtin 0x259; the camera test expects the view to
        // center on x 160, which is 20 tiles of 8 pixels, once clamped to the map.
        follow.wide(LOADK, 1, follow.number(20)).wide(LOADK, 2, follow.number(15)).builtin(0, 0x259, 2);
        follow.op(RETURN, 0, 1, 0);
        ScriptWriter jump = new ScriptWriter(0, false);
        jump.wide(LOADK, 1, jump.number(1)).builtin(0, 0x26e, 1);
        jump.wide(LOADK, 1, jump.number(31)).wide(LOADK, 2, jump.number(22)).builtin(0, 0x259, 2);
        jump.op(RETURN, 0, 1, 0);
        LevelAssets.writeLevelScript(idle, follow, jump);
        LevelAssets.start("ts", "lvl");
    }

    /** Every sampled pixel of the scene shows the map tile under it for the current camera. */
    private static void assertTilesShown() throws Exception {
        int[] scene = LevelAssets.scene();
        int cx = TileMap2.cameraPixelX;
        int cy = TileMap2.cameraPixelY;
        for (int y = 0; y < TileMap2.viewHeight; y += 7) {
            for (int x = 0; x < TileMap2.viewWidth; x += 7) {
                // Screen pixel plus camera offset, divided by the 8-pixel tile width, gives the
                // map cell; stepping by 7 keeps the check small while still crossing tile borders.
                int expected = LevelAssets.TILE_COLORS[LevelAssets.tileAt((x + cx) / 8, (y + cy) / 8)];
                assertEquals("pixel " + x + "," + y + " camera " + cx + "," + cy, expected, LevelAssets.pixel(scene, x, y));
            }
        }
    }

    @Test
    public void levelLoadsTilesetFontsStringsSheetAndMap() throws Exception {
        assertNotNull(Sprite.tileset);
        assertEquals(2, TileMap2.fonts.length);
        assertEquals("the edge flag is no part of a cell number", TileMap2.fonts[0].glyphWidths[33], TileMap2.fonts[1].glyphWidths[33]);
        assertEquals(1, TileMap2.stringWidths.length);
        assertNotNull(TileMap2.fallbackSprites);
        assertEquals(LevelAssets.MAP_W, TileMap2.mapWidthTiles);
        assertEquals(8, TileMap2.tileWidth);
        assertTilesShown();
    }

    @Test
    public void cameraFollowsSetPositionThenJumpsInViewMode1() throws Exception {
        LevelAssets.mode(2);
        // The target is clamped so half a view fits on each side; with a 128-pixel view and a map
        // at least 28 tiles wide it stays 160, and the camera's left edge settles at 160 - 64 =
        // 96.
        int targetX = Math.min(Math.max(160, TileMap2.viewWidth / 2), LevelAssets.MAP_W * 8 - TileMap2.viewWidth / 2);
        int expectedX = targetX - TileMap2.viewWidth / 2;
        long deadline = System.currentTimeMillis() + 20000;
        // The camera eases toward the target, so this polls every 20 ms for up to 20 seconds until
        // it is within one pixel.
        while (Math.abs(TileMap2.cameraPixelX - expectedX) > 1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue("camera " + TileMap2.cameraPixelX + " eases to " + expectedX, Math.abs(TileMap2.cameraPixelX - expectedX) <= 1);
        GameHost.waitFrames(3);
        assertTilesShown();

        LevelAssets.mode(3);
        assertEquals(TileMap2.viewMode, 1);
        // Only the upper clamp can apply here: with a 128-pixel view and enough map, x is 31 * 8 -
        // 64 = 184, expected exactly and at once, with no easing.
        int jumpX = Math.min(31 * 8, LevelAssets.MAP_W * 8 - TileMap2.viewWidth / 2) - TileMap2.viewWidth / 2;
        int jumpY = Math.min(22 * 8, LevelAssets.MAP_H * 8 - TileMap2.viewHeight / 2) - TileMap2.viewHeight / 2;
        assertEquals(jumpX, TileMap2.cameraPixelX);
        assertEquals(jumpY, TileMap2.cameraPixelY);
        assertTilesShown();
    }
}
