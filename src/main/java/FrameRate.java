/*
 * Reads a sound table resource and then, unless flag bit 128 is set, creates one media player per
 * sound from resources named "/0", "/1" and so on, choosing each player's content type from that
 * sound's format code. Players are realized, given the shared game listener and prefetched only
 * when flag bit 2 is set; the flags are static and are read only here, so setLimit must run before
 * construction to matter.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class FrameRate {
    private static int soundFlags;
    private Player[] soundPlayer;
    private static byte[] typeSound;
    private static byte[] soundMap;
    private static byte typeCount;
    private static byte soundCount;
    private static String soundFormat = "0";
    private static int volume = 100;

    public FrameRate() {
        try {
            InputStream stream = TileMap2.openResource("/s.map");
            int i;
            // The resource holds a count byte followed by that many type bytes, then a second
            // count byte and that many format codes, one per sound.
            typeSound = new byte[typeCount = (byte) stream.read()];

            for(i = 0; i < typeCount; ++i) {
                typeSound[i] = (byte)stream.read();
            }

            soundMap = new byte[soundCount = (byte) stream.read()];

            for(i = 0; i < soundCount; ++i) {
                soundMap[i] = (byte)stream.read();
            }

            stream.close();
        } catch (Exception ex) {
            return;
        }

        if ((soundFlags & 128) == 0) {
            soundPlayer = new Player[soundCount];

            for(int index = 0; index < soundCount; ++index) {
                // A code outside the listed cases keeps the type chosen for the previous sound, or
                // the initial value for the first sound.
                switch(soundMap[index]) {
                    case 3:
                        soundFormat = "audio/x-tone";
                        break;
                    case 6:
                        soundFormat = "audio/midi";
                        break;
                    case 7:
                        soundFormat = "audio/x-wav";
                        break;
                    case 8:
                        soundFormat = "audio/mpeg";
                        break;
                    case 9:
                        soundFormat = "audio/amr";
                }

                try {
                    InputStream stream = TileMap2.openResource("/" + Integer.toString(index));
                    soundPlayer[index] = Manager.createPlayer(stream, soundFormat);
                    soundPlayer[index].realize();
                    soundPlayer[index].addPlayerListener(CGame.playerListener);
                    if ((soundFlags & 2) != 0) {
                        soundPlayer[index].prefetch();
                    }
                } catch (Exception ex) {
                    // A failure on any sound ends the constructor, leaving the later player slots
                    // null.
                    return;
                }
            }
        }

        int level = 100;
        volume = 100;
        if (level > 100) {
            volume = 100;
        } else if (volume < 0) {
            volume = 0;
        }

    }

    /**
     * Sets the flags to 60 whatever the argument; 60 has bits 128 and 2 clear, so a later
     * construction builds players without prefetching them.
     */
    public static void setLimit(int value) {
        soundFlags = 60;
    }
}
