/*
 * Starts the emulated game, opens options screen 63 from main-menu entry 2, and checks that the
 * switches change the shared music and vibration state and that reloading settings keeps vibration
 * off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundSettingsTest {
    @Test
    public void musicAndVibrationToggleAndVibrationIsKeptInBZS() {
        Emulator.startToMenu("Buzz.jad");
        Emulator.chooseMain(2);
        Emulator.waitForScreen(63);
        assertEquals(1, SpinWheel.selectedIndex[0]);
        assertEquals(0, SpinWheel.selectedIndex[1]);
        // Right on the first row turns music off; the left soft key turns it on again at the
        // highest volume index.
        Emulator.press(Emulator.RIGHT);
        assertFalse(SoundManager.musicEnabled);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(SoundManager.musicEnabled);
        assertEquals(SoundManager.volumeLevels.length - 1, SoundManager.volumeIndex);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        assertFalse(OptionsData.vibrateOn);

        // Setting the flag by hand before loadSettings(2) shows that the stored value, not the
        // live one, decides it.
        OptionsData.vibrateOn = true;
        GmgConfig.loadSettings(2);
        assertFalse(OptionsData.vibrateOn);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(62);
    }
}
