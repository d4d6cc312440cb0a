/*
 * Checks the music on each screen. The menu plays track 1, and the name screen (70) plays track 2
 * with track 1's player gone. Going back restarts track 1. Switching music off in settings (screen
 * 63) leaves no track 1 player on the menu.
 */
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {
    /**
     * A track counts as playing only when it is the current track and its player exists and is
     * STARTED; waitFor retries for up to a minute.
     */
    static void waitForTrack(final int track) {
        Emulator.waitFor("track " + track, new Emulator.Condition() {
            public boolean holds() {
                Player player = SoundManager.players[track];
                return SoundManager.currentTrack == track && player != null && player.getState() == Player.STARTED;
            }
        });
    }

    @Test
    public void eachScreenPlaysItsTrackAndMusicOffSilencesIt() {
        Emulator.startToMenu("Buzz.jad");
        waitForTrack(1);
        Emulator.choosePlay(69);
        Emulator.chooseRow(0);
        Emulator.waitForScreen(70);
        waitForTrack(2);
        assertNull(SoundManager.players[1]);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(69);
        waitForTrack(1);

        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(82);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(62);
        Emulator.chooseMain(2);
        Emulator.waitForScreen(63);
        // RIGHT on the settings screen is expected to turn music off before the right soft key
        // leaves it.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(62);
        // The short sleep gives the game time to drop the player before the null check.
        Emulator.sleep(300);
        assertNull(SoundManager.players[1]);
    }
}
