/*
 * Starts the game with its own boot script, checks that frames paint and the canvas and scene are
 * set up, then quits and checks that the MIDlet is gone. System.err is captured for the whole run
 * so that any printed exception fails the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void midletRunsTheShippedBootScriptAndQuits() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // Everything printed to System.err during the run is gathered here.
        System.setErr(new PrintStream(errors, true));
        try {
            GameHost.start();
            int painted = MainCanvas.paintCounter;
            GameHost.waitFrames(5);
            assertTrue("frames are painted", MainCanvas.paintCounter > painted);
            assertTrue(CGame.running);
            assertNotNull(Globals.globalFunction);
            assertNotNull(MainCanvas.currentScene);
            assertEquals(MainCanvas.currentScene.width, CGame.canvas.getWidth());
            assertTrue(CGame.canvas.isShown());
            assertNull("no /s.map, no sounds", SaveAndSoundTest.players());

            CGame.quit();
            assertFalse(CGame.running);
            assertFalse("the MIDlet is destroyed", MIDletBridge.getCurrentMIDlet() instanceof CGame);
        } finally {
            System.setErr(err);
        }
        // Checked after the finally block, so System.err is already restored when the captured
        // text is searched for Exception.
        assertFalse(errors.toString(), errors.toString().contains("Exception"));
    }
}
