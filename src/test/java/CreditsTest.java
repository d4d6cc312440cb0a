/*
 * Checks that passing the last entry of levelOrder sends screen 19 on to the typed page screen 50
 * and then to the credits (84). FIRE steps the credit pages, and the last page returns to the main
 * menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CreditsTest {
    @Test
    public void creditsFollowTheLastRoundAndPageToTheMenu() {
        Emulator.startToMenu("Buzz.jad");
        SettingsData.gameMode = 0;
        SettingsData.levelIndex = SettingsData.levelOrder.length;
        AppFlow.requestScreen(19);
        Emulator.waitForScreen(50);
        // Up to twelve FIRE presses confirm the pages; the loop stops as soon as the screen
        // changes.
        for (int i = 0; i < 12 && AppFlow.screenId == 50; i++) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitForScreen(84);
        assertEquals(65, AppFlow.previousScreen);
        for (int page = 1; page < MenuData.helpPageCount; page++) {
            Emulator.press(Emulator.FIRE);
            assertEquals(page, MenuData.creditsPage);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(62);
    }
}
