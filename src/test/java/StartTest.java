/*
 * Starts the emulated game and checks that loading paints its progress ring, that screen 59 came
 * before the sound prompt, and that the left soft key leads to screen 62 with music on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughLoadingSplashAndSoundPromptToMainMenu() {
        // A second thread polls the renderer while start runs; its loop stops once the ring is
        // seen, so the flag stays true for the check after start.
        final boolean[] ringShown = new boolean[1];
        new Thread(new Runnable() {
            public void run() {
                while (!ringShown[0]) {
                    ringShown[0] = Renderer.showProgress && Renderer.loadProgress > 0 && Renderer.idleFrames > 0;
                    Thread.yield();
                }
            }
        }).start();
        Emulator.start("Buzz.jad");
        assertTrue("the loading ring was painted", ringShown[0]);
        assertEquals(59, AppFlow.previousScreen);
        assertEquals(6, AppFlow.textStrings[38].length());
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForScreen(62);
        assertEquals(65, AppFlow.previousScreen);
        assertTrue(SoundManager.musicEnabled);
    }
}
