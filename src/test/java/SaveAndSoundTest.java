/*
 * Runs one boot script that reads, writes, clears and reloads save slots through builtins,
 * recording each result in a global, then checks those globals and the sound players built at
 * start from a one-entry /s.map and a small MIDI resource. players reaches the private soundPlayer
 * array of CGame.sounds by reflection; StartTest uses it as well.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Save values in the record store, and the sound table built at start from /s.map.
 */
public class SaveAndSoundTest extends ScriptWriter {
    public SaveAndSoundTest() {
        super(0, false);
    }

    static Player[] players() throws Exception {
        Field field = FrameRate.class.getDeclaredField("soundPlayer");
        field.setAccessible(true);
        return (Player[]) field.get(CGame.sounds);
    }

    private static void set(ScriptWriter m, int value, int slot) {
        // The value goes in as the first argument and the slot as the second, both as 20.12 number
        // constants.
        m.wide(LOADK, 1, m.number(value)).wide(LOADK, 2, m.number(slot)).builtin(0, 0x391, 2);
    }

    @BeforeClass
    public static void startGame() throws Exception {
        ScriptWriter m = new ScriptWriter(0, false);
        m.builtin(0, 0x388, 0).put(0, 0);
        set(m, 1234, 3);
        set(m, -5, 4);
        m.builtin(0, 0x387, 0).put(0, 1);
        set(m, 0, 3);
        // Slot 3 was set to 0 just before, so this read gives 0; after the following 0x388 call
        // the same read gives 1234 again.
        m.wide(LOADK, 1, m.number(3)).builtin(0, 0x385, 1).put(0, 2);
        m.builtin(0, 0x388, 0).put(0, 3);
        m.wide(LOADK, 1, m.number(3)).builtin(0, 0x385, 1).put(0, 4);
        m.wide(LOADK, 1, m.number(4)).builtin(0, 0x385, 1).put(0, 5);
        m.op(RETURN, 0, 1, 0);
        GameHost.writeResource("s.map", new byte[] {0, 1, 6});
        // A MIDI file with an MThd header and one MTrk track; the test expects one realized
        // audio/midi player made from it.
        GameHost.writeResource("0", new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0});
        GameHost.start(m.file());
    }

    @Test
    public void saveValuesGoToTheRecordStoreAndComeBack() throws Exception {
        assertEquals("no save yet", 0, VmTest.number(0));
        assertEquals("saved", 1 << 12, VmTest.number(1));
        assertEquals("cleared", 0, VmTest.number(2));
        assertEquals("loaded", 1 << 12, VmTest.number(3));
        assertEquals(1234 << 12, VmTest.number(4));
        assertEquals(-5 << 12, VmTest.number(5));
    }

    @Test
    public void startBuildsARealizedPlayerPerSound() throws Exception {
        Player[] players = players();
        assertEquals(1, players.length);
        assertEquals(Player.REALIZED, players[0].getState());
        assertEquals("audio/midi", players[0].getContentType());
        assertSame(CGame.canvas, CGame.playerListener);
    }
}
