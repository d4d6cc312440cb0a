/*
 * Checks level select (screen 83): FIRE on locked level 0 keeps the screen. Once level 1 is
 * unlocked in memory, LEFT moves to it and FIRE opens its intro card (20) in game mode 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelSelectTest {
    @Test
    public void onlyUnlockedLevelsStart() {
        Emulator.startToMenu("Buzz.jad");
        Emulator.chooseMain(0);
        Emulator.waitForScreen(82);
        Emulator.chooseRow(1);
        Emulator.waitForScreen(83);
        assertEquals(0, SettingsData.levelIndex);
        // The half-second wait gives a wrong screen change time to show up before the check.
        Emulator.press(Emulator.FIRE);
        Emulator.sleep(500);
        assertEquals(83, AppFlow.screenId);

        MenuData.levelUnlocked[1] = true;
        Emulator.press(Emulator.LEFT);
        assertEquals(1, SettingsData.levelIndex);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(20);
        assertEquals(1, SettingsData.gameMode);
        assertEquals(1, SettingsData.level);
    }
}
