/*
 * Checks campaign progress: five right answers on the first level earn star rank 0 and move the
 * saved position to index 1, and the next level starts. After those values are cleared in memory,
 * a reload through screen 65 restores the saved index, name, star, unlock and record. Play then
 * continues at level 1 as PYR1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest {
    @Test
    public void aStarredRoundIsSavedAndReadBackToContinueTheCampaign() {
        Emulator.startToMenu("Buzz.jad");
        Emulator.playCampaign();
        // Five questions are answered right; the sixth is left to run out, which ends the round.
        for (int i = 0; i < 5; i++) {
            Emulator.askQuestion();
            Emulator.answer(true);
            Emulator.leaveVerdict();
        }
        Emulator.askQuestion();
        Emulator.readResults();
        assertEquals(0, SettingsData.starRank);
        assertEquals("the star moves the saved position on", 1, SettingsData.savedLevelIndex);
        Emulator.press(Emulator.FIRE);
        // After the statistics (phase 4), FIRE leads to phase 5, the new star's box, which needs
        // another FIRE to go on.
        Emulator.waitFor("the new star's box", new Emulator.Condition() {
            public boolean holds() {
                return SettingsData.animPhase == 5 && SettingsData.frameCount > 10;
            }
        });
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(20);
        assertEquals(1, SettingsData.level);
        Emulator.quitRound();

        // Each field is cleared first, so the checks below pass only if the reload through screen
        // 65 reads the values back from the store.
        SettingsData.savedLevelIndex = 0;
        SettingsData.savedName = "";
        SettingsData.levelStars[0] = 0;
        MenuData.askRemember = false;
        MenuData.levelUnlocked[0] = false;
        MenuData.recordScores[0][0] = 0;
        AppFlow.requestScreen(65);
        Emulator.waitForScreen(62);
        assertEquals(1, SettingsData.savedLevelIndex);
        assertEquals("PYR1", SettingsData.savedName);
        assertEquals(1, SettingsData.levelStars[0]);
        assertTrue(MenuData.levelUnlocked[0]);
        assertEquals(5, MenuData.recordScores[0][0]);

        Emulator.choosePlay(71);
        Emulator.chooseRow(0);
        Emulator.waitForScreen(20);
        assertEquals(1, SettingsData.level);
        assertEquals("PYR1", SettingsData.playerName);
    }
}
