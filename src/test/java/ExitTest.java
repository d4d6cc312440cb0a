/*
 * Checks the exit prompt (screen 64) opened from main menu row 5. Its first row returns to the
 * menu with quit still false. Its second row ends the game thread while screenId stays 64.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {
    @Test
    public void noReturnsToTheMenuAndYesEndsTheMidlet() {
        Emulator.startToMenu("Buzz.jad");
        Emulator.chooseMain(5);
        Emulator.waitForScreen(64);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForScreen(62);
        assertFalse(AppFlow.quit);
        Emulator.chooseMain(5);
        Emulator.waitForScreen(64);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT_SOFT);
        // Buzz.game turning null is what this test reads as the game thread having ended.
        Emulator.waitFor("the game thread to end", new Emulator.Condition() {
            public boolean holds() {
                return Buzz.game == null;
            }
        });
        assertEquals(64, AppFlow.screenId);
    }
}
