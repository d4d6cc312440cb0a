/*
 * Checks the name screen (70): the default name is PYR1 and DOWN selects name slot 1. FIRE leaves
 * the portrait for the letters, which are then dialled to QXR1. After quitting that round, Play
 * offers the remembered game (71), whose first message line changes with DOWN.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PasswordTest {
    @Test
    public void nameIsDialledInAndARememberedGameIsOffered() {
        Emulator.startToMenu("Buzz.jad");
        Emulator.choosePlay(69);
        Emulator.chooseRow(0);
        Emulator.waitForScreen(70);
        assertEquals("PYR1", MenuData.password);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, SettingsData.nameIndex);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the letters", new Emulator.Condition() {
            public boolean holds() {
                // Letters take keys only after portrait mode ends and the transition timer reaches
                // 0.
                return !MenuData.portraitMode && MenuData.transitionTimer == 0;
            }
        });
        // UP raises the first letter from P to Q, RIGHT moves to the second letter, and DOWN
        // lowers it from Y to X, giving QXR1.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(33);
        assertEquals("QXR1", SettingsData.playerName);

        // Up to twelve FIRE presses confirm the story pages until the screen changes.
        for (int i = 0; i < 12 && AppFlow.screenId == 33; i++) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitForScreen(20);
        Emulator.quitRound();
        Emulator.choosePlay(71);
        // The first message line joins text 27 with text 30 on the first row and with text 29
        // after DOWN.
        assertEquals(AppFlow.textStrings[27] + AppFlow.textStrings[30], MenuData.messageLines[0]);
        Emulator.press(Emulator.DOWN);
        assertEquals(AppFlow.textStrings[27] + AppFlow.textStrings[29], MenuData.messageLines[0]);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForScreen(69);
    }
}
