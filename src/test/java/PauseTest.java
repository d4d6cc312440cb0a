/*
 * Checks what hiding the canvas does. On the help screen it pauses the game, and showing the
 * display again leads to pause screen 85, whose FIRE returns to help (66). In a round (screen 1)
 * the same steps keep the screen and open the options overlay, whose first row resumes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
    @Test
    public void hidingTheCanvasPausesMenusToScreen85AndRoundsToTheOptions() {
        Emulator.startToMenu("Buzz.jad");
        Emulator.chooseMain(4);
        Emulator.waitForScreen(66);
        // Making a plain Form current hides the game canvas, as an interrupting screen would.
        Display.getDisplay(Buzz.midlet).setCurrent(new Form("call"));
        Emulator.waitFor("the pause", new Emulator.Condition() {
            public boolean holds() {
                return AppFlow.paused;
            }
        });
        // Setting OptionsData.instance current brings the game's display back.
        Display.getDisplay(Buzz.midlet).setCurrent(OptionsData.instance);
        Emulator.waitForScreen(85);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(66);

        // Level 0 is unlocked in memory so that playLevel can start it from level select.
        MenuData.levelUnlocked[0] = true;
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(62);
        Emulator.playLevel(0);
        Emulator.waitForScreen(1);
        Display.getDisplay(Buzz.midlet).setCurrent(new Form("call"));
        // In the round, the pause is checked once after a fixed 300 ms instead of being polled.
        Emulator.sleep(300);
        assertTrue(AppFlow.paused);
        Display.getDisplay(Buzz.midlet).setCurrent(OptionsData.instance);
        Emulator.waitFor("the options", new Emulator.Condition() {
            public boolean holds() {
                return SettingsData.menuState == 1;
            }
        });
        assertEquals(1, AppFlow.screenId);
        Emulator.chooseRow(0);
        Emulator.waitFor("the round", new Emulator.Condition() {
            public boolean holds() {
                return SettingsData.menuState == 0;
            }
        });
    }
}
