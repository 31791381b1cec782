/*
 * Each check run writes one answer per CHECKS pair into globals 0 to 7 and then sets global 15
 * back to 0, which is how checks() knows the run has ended. Numbers are held shifted left 12 bits,
 * so 4096 is 1. The test methods share one running game and its key flags, so each run's answers
 * depend on the keys pressed before it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Keys through the shipped key map in the running game. A sprite answers the script key checks
 * whenever the test raises global 15, and loads level 1 when it raises global 14.
 */
public class InputTest extends ScriptWriter {
    /**
     * Pairs of builtin code and the argument loaded into register 3 just before it.
     */
    private static final int[] CHECKS = {0x3EA, 1, 0x3EA, -1, 0x3EE, -1, 0x3EE, 1, 0x3E9, -1, 0x3E9, 1, 0x3EB, 0, 0x3EA, 1};

    public InputTest() {
        super(0, false);
    }

    @BeforeClass
    public static void startGame() throws Exception {
        ScriptWriter step = new ScriptWriter(1, false);
        // When global 14 is raised, the step loads level 1, which starts the input block that the
        // first test waits on.
        step.wide(GETENV, 1, step.integer(14)).op(TEST, 1, 0, 0).wide(JMP, 0, 3);
        step.wide(LOADK, 3, step.number(1)).builtin(2, 0x1F8, 1);
        // Unless global 15 is raised, the step jumps over CHECKS.length / 2 * 4 + 2 = 34
        // instructions: the checks and the reset of global 15.
        step.wide(GETENV, 1, step.integer(15)).op(TEST, 1, 0, 0).wide(JMP, 0, CHECKS.length / 2 * 4 + 2);
        for (int i = 0; i < CHECKS.length; i += 2) {
            // The answer of pair i / 2 goes into global i / 2.
            step.wide(LOADK, 3, step.number(CHECKS[i + 1])).builtin(2, CHECKS[i], 1).put(2, i / 2);
        }
        step.wide(LOADK, 1, step.number(0)).put(1, 15);
        // After builtin 103 the step jumps back to its first GETENV, so it polls globals 14 and 15
        // on every pass.
        step.builtin(2, 103, 0).wide(JMP, 0, -(CHECKS.length / 2 * 4 + 14));
        ScriptWriter main = new ScriptWriter(0, false);
        main.builtin(0, 101, 0).wide(CLOSURE, 1, main.prototype(step, 0));
        main.op(SETTABLE, 0, rk(main.integer(301)), 1).op(RETURN, 0, 1, 0);
        GameHost.writeResource("scripts1.dat", new ScriptWriter(0, false).op(RETURN, 0, 1, 0).file());
        GameHost.start(main.file());
    }

    /** Runs the script's checks once and returns their answers, 1 or 0. */
    private static int[] checks() throws Exception {
        // Raising global 15 to 1 starts one run; the wait ends when the script writes 0 back, or
        // after 10 seconds.
        Globals.globalScope.put(15, VmTest.ref(2, 4096));
        long deadline = System.currentTimeMillis() + 10000;
        while (VmTest.number(15) != 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        int[] answers = new int[CHECKS.length / 2];
        for (int i = 0; i < answers.length; i++) {
            Object answer = Globals.globalScope.get(i);
            // A missing answer reads as -1; any other answer drops its 12 fraction bits.
            answers[i] = answer == null ? -1 : ((Ref) answer).extra >> 12;
        }
        return answers;
    }

    @Test(timeout = 30000)
    public void pressAndReleaseRaiseTheFlagsTheScriptChecksRead() throws Exception {
        CGame.canvas.keyPressed('6');
        assertEquals(1, MainCanvas.keyPressedFlags[1]);
        assertEquals(1, MainCanvas.keyHeldFlags[1]);
        assertEquals(1, MainCanvas.keyPressedFlags[16]);
        assertEquals(1, MainCanvas.keyPressedFlags[30]);
        // pressed, not pressed, not held, held (clears), not released, released, -, pressed after clear
        assertEquals("[1, 0, 0, 1, 1, 0, 0, 0]", java.util.Arrays.toString(checks()));
        CGame.canvas.keyReleased('6');
        assertEquals(1, MainCanvas.keyReleasedFlags[1]);
        assertEquals("[0, 1, 1, 0, 0, 1, 0, 0]", java.util.Arrays.toString(checks()));
        CGame.canvas.keyPressed(-3);
        assertEquals("a device key goes through keyCodeMap", 1, MainCanvas.keyPressedFlags[0]);

        // Input is ignored for a while after a level load.
        Globals.globalScope.put(14, VmTest.ref(2, 4096));
        // inputBlockedUntil stays 0 until the level load sets it, so the first '8' falls inside
        // the block.
        while (MainCanvas.inputBlockedUntil == 0) {
            Thread.sleep(1);
        }
        CGame.canvas.keyPressed('8');
        assertEquals(0, MainCanvas.keyPressedFlags[3]);
        // Once the clock passes the end of the block, the same key counts again.
        while (System.currentTimeMillis() <= MainCanvas.inputBlockedUntil) {
            Thread.sleep(10);
        }
        CGame.canvas.keyPressed('8');
        assertEquals(1, MainCanvas.keyPressedFlags[3]);
    }

    @Test
    public void hideAndShowPauseAndResume() throws Exception {
        CGame.canvas.keyPressed('2');
        assertTrue(CGame.soundEnabled);
        // hideNotify has to clear the key flags, hold flag 31 and turn sound off; showNotify then
        // releases flags 31 and 30 and turns sound back on.
        CGame.canvas.hideNotify();
        assertEquals("keys are cleared", 0, MainCanvas.keyPressedFlags[2]);
        assertEquals(1, MainCanvas.keyHeldFlags[31]);
        assertFalse("sound is muted while paused", CGame.soundEnabled);
        CGame.canvas.showNotify();
        assertEquals(1, MainCanvas.keyReleasedFlags[31]);
        assertEquals(1, MainCanvas.keyReleasedFlags[30]);
        assertTrue(CGame.soundEnabled);
    }
}
