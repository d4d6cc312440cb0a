/*
 * Checks paging on the help screen (66, main row 4) and the question screen (67, row 3). RIGHT and
 * LEFT move one page each way, LEFT on page 0 stays there, and the right soft key returns to the
 * menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpPagesTest {
    @Test
    public void helpAndQuestionPagesTurnBothWays() {
        Emulator.startToMenu("Buzz.jad");
        Emulator.chooseMain(4);
        Emulator.waitForScreen(66);
        // Two RIGHT presses are expected to land on page 2, and one LEFT back on page 1.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, MenuData.helpPage);
        Emulator.press(Emulator.LEFT);
        assertEquals(1, MenuData.helpPage);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(62);

        Emulator.chooseMain(3);
        Emulator.waitForScreen(67);
        assertEquals(0, MenuData.questionPage);
        Emulator.press(Emulator.LEFT);
        assertEquals(0, MenuData.questionPage);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, MenuData.questionPage);
        Emulator.press(Emulator.LEFT);
        assertEquals(0, MenuData.questionPage);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(62);
    }
}
