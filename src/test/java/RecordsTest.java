/*
 * Checks that a record saved with saveSettings(1) comes back after a reload through screen 65. The
 * records screen (76) pages through six tables with wraparound and resets to table 0 on leaving.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordsTest {
    @Test
    public void recordsComeBackFromBZRAndPageThroughTheSixTables() {
        Emulator.startToMenu("Buzz.jad");
        MenuData.recordNames[2][0] = "ANNA";
        MenuData.recordScores[2][0] = 1234;
        MenuData.recordMarks[2][0] = 3;
        GmgConfig.saveSettings(1);
        // The entry is set back to the blank values in memory, so the values seen later can only
        // come from the store.
        MenuData.recordNames[2][0] = "-   ";
        MenuData.recordScores[2][0] = 0;
        MenuData.recordMarks[2][0] = -1;

        AppFlow.requestScreen(65);
        Emulator.waitForScreen(62);
        Emulator.chooseMain(1);
        Emulator.waitForScreen(76);
        // LEFT from table 0 wraps to 5, and three RIGHT presses go 5, 0, 1, 2.
        Emulator.press(Emulator.LEFT);
        assertEquals(5, MenuData.recordSlot);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, MenuData.recordSlot);
        assertEquals("ANNA", MenuData.recordNames[2][0]);
        assertEquals(1234, MenuData.recordScores[2][0]);
        assertEquals(3, MenuData.recordMarks[2][0]);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(62);
        assertEquals(0, MenuData.recordSlot);
    }
}
