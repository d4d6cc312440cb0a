/*
 * Plays the first campaign level. A right answer scores one point, and a wrong one cuts at least
 * 1001 ms from the time pool. Letting the third question run out ends the round through screens 14
 * and 5 to the results, with no star and a record score of 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayLevelTest {
    @Test
    public void firstRoundRunsFromSetUpThroughAnswersAndTimeoutToResults() {
        Emulator.startToMenu("Buzz.jad");
        Emulator.playCampaign();
        assertEquals(0, SettingsData.level);

        Emulator.askQuestion();
        // The pack is chosen by activeSet[0]. Its card at cardBase is expected to start with "Pack
        // N question", which is 15 characters when N has one digit, as in "Pack 0 question". That
        // card is also the first text line shown.
        String[] pack = AppFlow.levelStrings[SettingsData.activeSet[0]];
        assertEquals("Pack " + SettingsData.activeSet[0] + " question", pack[SettingsData.cardBase].substring(0, 15));
        assertEquals(pack[SettingsData.cardBase], SettingsData.textLines[0]);
        Emulator.answer(true);
        assertTrue(SettingsData.lastCorrect);
        Emulator.waitFor("the point", new Emulator.Condition() {
            public boolean holds() {
                return SettingsData.levelScore == 1;
            }
        });
        Emulator.leaveVerdict();

        Emulator.askQuestion();
        // The pool is read after the question appears; if it was 20000, it must be 18999 or less
        // after the wrong answer.
        long pool = SettingsData.timeRemaining;
        Emulator.answer(false);
        assertFalse(SettingsData.lastCorrect);
        assertTrue("a wrong answer costs a second more", SettingsData.timeRemaining <= pool - 1001);
        Emulator.leaveVerdict();

        Emulator.askQuestion();
        Emulator.waitForScreen(14);
        // Screen 14 is expected exactly when elapsed has used up all of timeRemaining.
        assertEquals(0, SettingsData.timeRemaining - SettingsData.elapsed);
        Emulator.waitForScreen(5);
        Emulator.readResults();
        // A rank of -1 is what this one-point round yields, where the five-answer round in the
        // progress check yields rank 0.
        assertEquals(-1, SettingsData.starRank);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(62);
        assertEquals(1, MenuData.recordScores[0][0]);
    }
}
