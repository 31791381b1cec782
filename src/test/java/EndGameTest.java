/*
 * Boots a script whose sprite step calls builtin 103 and then 0x4B1, and only after them would set
 * global 0 to 1. The test starts the headless host and waits up to 10 seconds for the MIDlet to
 * stop being current, then checks that the loop stopped, that input is held paused and that global
 * 0 was never written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class EndGameTest extends ScriptWriter {
    public EndGameTest() {
        super(0, false);
    }

    @Test
    public void endGameStopsTheLoopPausesInputAndQuits() throws Exception {
        ScriptWriter step = new ScriptWriter(1, false);
        step.builtin(1, 103, 0).builtin(1, 0x4B1, 0).wide(LOADK, 1, step.number(1)).put(1, 0);
        step.op(RETURN, 0, 1, 0);
        ScriptWriter main = new ScriptWriter(0, false);
        main.builtin(0, 101, 0).wide(CLOSURE, 1, main.prototype(step, 0));
        main.op(SETTABLE, 0, rk(main.integer(301)), 1).op(RETURN, 0, 1, 0);

        java.io.File boot = GameHost.writeResource("scripts0.dat", main.file());
        try {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "CGame"});
            long deadline = System.currentTimeMillis() + 10000;
            while (MIDletBridge.getCurrentMIDlet() instanceof CGame && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
        } finally {
            // Removing the boot file keeps later starts from reading this script.
            boot.delete();
        }
        assertFalse(CGame.running);
        assertFalse("the MIDlet quit", MIDletBridge.getCurrentMIDlet() instanceof CGame);
        assertEquals("input is paused", 1, MainCanvas.keyHeldFlags[31]);
        assertEquals("the script stopped at the end call", null, Globals.globalScope.get(0));
    }
}
