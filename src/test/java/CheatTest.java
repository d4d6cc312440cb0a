/*
 * Checks that the help screen takes a cheat key sequence when the descriptor adds "Cheat: true".
 * Three rounds of UP, DOWN, LEFT, RIGHT turn the cheat on. Reading the settings back then unlocks
 * all six levels and drops the remembered game.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
    @Test
    public void theKeySequenceOnHelpResetsTheStoresAndUnlocksEveryLevel() {
        Emulator.startWith("Cheat: true");
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForScreen(62);
        // A remembered game is saved first, so the reload below can show that it was removed.
        MenuData.askRemember = true;
        GmgConfig.saveSettings(0);
        Emulator.chooseMain(4);
        Emulator.waitForScreen(66);
        int[] keys = {Emulator.UP, Emulator.DOWN, Emulator.LEFT, Emulator.RIGHT};
        // Ten presses end on UP, DOWN, and level 5 is still locked; the last LEFT, RIGHT complete
        // the third round.
        for (int step = 0; step < 10; step++) {
            Emulator.press(keys[step % 4]);
        }
        assertFalse(MenuData.levelUnlocked[5]);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.RIGHT);
        assertTrue(MenuData.cheatActive);
        for (int level = 0; level < 6; level++) {
            MenuData.levelUnlocked[level] = false;
        }
        // Levels are locked and askRemember cleared in memory, so only reading both stores can set
        // the expected values.
        MenuData.askRemember = false;
        GmgConfig.loadSettings(1);
        GmgConfig.loadSettings(0);
        for (int level = 0; level < 6; level++) {
            assertTrue(MenuData.levelUnlocked[level]);
        }
        assertFalse("the saved game was deleted", MenuData.askRemember);
    }
}
