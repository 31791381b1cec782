/*
 * Boots a script whose object carries a step function at key 301, lets three frames run, and
 * checks through globals how often the step ran, where each resume continued and which sprite the
 * object became.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The boot script's object (builtin 101, its function at key 301) becomes a sprite whose script
 * steps once a frame in the running game.
 */
public class SpriteTest extends ScriptWriter {
    public SpriteTest() {
        super(0, false);
    }

    @Test
    public void bootObjectBecomesASpriteThatYieldsEachFrameAndIsRemovedOnReturn() throws Exception {
        ScriptWriter step = new ScriptWriter(1, false);
        step.op(GETTABLE, 3, 0, rk(step.integer(308))).put(3, 2);
        step.wide(GETENV, 1, step.integer(0)).op(ADD, 1, 1, rk(step.number(1))).put(1, 0);
        step.wide(GETENV, 4, step.integer(3)).op(ADD, 4, 4, rk(step.number(1)));
        // LT with A 0 skips the RETURN while the count is below 3, so the third step returns and
        // ends the script, removing its sprite.
        step.op(LT, 0, 1, rk(step.number(3))).op(RETURN, 0, 1, 0);
        // Register 4 is computed before the yield and stored after it, so steps one and two store
        // 1 and 2 while the third returns first, leaving global 3 at 2; JMP -13 lands on the first
        // instruction.
        step.builtin(2, 103, 0).put(4, 3).wide(JMP, 0, -13);

        ScriptWriter main = new ScriptWriter(0, false);
        main.wide(LOADK, 0, main.number(0)).put(0, 0).put(0, 3);
        main.builtin(0, 101, 0).wide(CLOSURE, 1, main.prototype(step, 0));
        main.op(SETTABLE, 0, rk(main.integer(301)), 1);
        main.builtin(2, 0x25e, 0).put(2, 4).put(3, 5);
        main.op(RETURN, 0, 1, 0);

        GameHost.start(main.file());
        GameHost.waitFrames(3);
        assertNull("a finished script removes its sprite", Sprite.sprites[1]);
        assertEquals("one step a frame, then no more", 3 << 12, VmTest.number(0));
        assertEquals("each resume continues after the yield", 2 << 12, VmTest.number(3));
        assertEquals("the script object became sprite 1", 1, VmTest.number(2));
        assertEquals(TileMap2.viewWidth << 12, VmTest.number(4));
        assertEquals(CGame.canvas.getHeight() << 12, VmTest.number(5));
        assertTrue(CGame.running);
    }
}
