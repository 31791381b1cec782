import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test helper: starts the MIDlet in the host's headless launcher inside this JVM, so the test
 * sees the game's statics, and writes test resources where the game's class path finds them.
 */
final class GameHost {
    private GameHost() {
    }

    /** Writes a resource into the test class folder, which the class path searches first. */
    static File writeResource(String name, byte[] data) throws IOException {
        File file = new File(GameHost.class.getResource("/").getPath(), name);
        // This is a backstop for tests that do not delete the file themselves.
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    /** Starts the game and waits until its loop has run a few frames. */
    static void start() throws Exception {
        // The system class loader makes the game's classes the same ones the test sees, so their
        // statics are shared.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "CGame"});
        waitFrames(3);
    }

    /** Starts the game over a boot script of the test's own, removed again once it is read. */
    static void start(byte[] bootScript) throws Exception {
        File boot = writeResource("scripts0.dat", bootScript);
        try {
            start();
        } finally {
            // The game has run frames by now, so the boot script has been read and can go.
            boot.delete();
        }
    }

    static void waitFrames(int frames) throws InterruptedException {
        // The target counts from the current frame, so a game that is already running can be
        // waited on too.
        int target = MainCanvas.tickCount + frames;
        long deadline = System.currentTimeMillis() + 20000;
        while (MainCanvas.tickCount < target) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the game loop did not run " + frames + " frames");
            }
            Thread.sleep(10);
        }
    }
}
