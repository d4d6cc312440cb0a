/*
 * Checks the in-round options overlay on level 3. Resuming a timed question must not charge the
 * pause to the answer clock. Resuming on the verdict leaves pausedTime at zero. Rows 1 and 2
 * switch music and vibration off. Row 3 asks for confirmation, where row 0 goes back to the
 * options and row 1 quits to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsOverlayTest {
    @Test
    public void optionsResumeToggleMusicAndVibrationAndQuitToTheMenu() {
        Emulator.startToMenu("Buzz.jad");
        MenuData.levelUnlocked[3] = true;
        Emulator.playLevel(3);
        Emulator.askQuestion();

        // The overlay opens while the question is being answered (screen 11), so its clock is
        // running.
        Emulator.openOptions();
        long paused = System.currentTimeMillis();
        Emulator.sleep(1500);
        Emulator.chooseRow(0);
        Emulator.sleep(200);
        assertEquals(0, SettingsData.menuState);
        assertEquals(11, AppFlow.screenId);
        // The charged time is now minus stateStartTime minus pausedTime, and it beats now minus
        // the pause start only if pausedTime covers more than the time before the pause. For
        // example, start at 0, pause at 1000, now at 2800 and pausedTime 1700 give 1100, which is
        // less than 1800.
        long answering = System.currentTimeMillis() - SettingsData.stateStartTime - SettingsData.pausedTime;
        assertTrue("paused time is not charged", answering < System.currentTimeMillis() - paused);

        Emulator.answer(true);
        Emulator.openOptions();
        Emulator.chooseRow(0);
        Emulator.sleep(200);
        assertEquals("an untimed pause leaves the verdict's time alone", 13, AppFlow.screenId);
        assertEquals(0, SettingsData.pausedTime);
        Emulator.leaveVerdict();
        Emulator.askQuestion();

        Emulator.openOptions();
        // DOWN and the left soft key toggle row 1 in place; the cursor stays there, so the next
        // DOWN reaches row 2.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT_SOFT);
        assertFalse(SoundManager.musicEnabled);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT_SOFT);
        assertFalse(OptionsData.vibrateOn);
        Emulator.chooseRow(3);
        // menuState 2 is read as the quit confirmation, 1 as the options list and 0 as no overlay.
        Emulator.waitFor("the confirmation", new Emulator.Condition() {
            public boolean holds() {
                return SettingsData.menuState == 2;
            }
        });
        Emulator.chooseRow(0);
        Emulator.waitFor("the options again", new Emulator.Condition() {
            public boolean holds() {
                return SettingsData.menuState == 1;
            }
        });
        Emulator.chooseRow(3);
        Emulator.waitFor("the confirmation", new Emulator.Condition() {
            public boolean holds() {
                return SettingsData.menuState == 2;
            }
        });
        Emulator.chooseRow(1);
        Emulator.waitForScreen(62);
    }
}
