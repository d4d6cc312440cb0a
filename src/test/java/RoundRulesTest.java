/*
 * Each test plays one round kind from levels 1 to 5 and checks its scoring. The hot chair banks a
 * streak with the 0 key, and the point picker wheel takes a set once and lets a bet lose its
 * stake. Fast finger pays less for a slow answer, the fuse round pays a bonus for two right
 * answers, and the pie fight adds the stopped slot's value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules each round adds, played through level select; every test starts and ends on the main
 * menu.
 */
public class RoundRulesTest {
    /**
     * The game keeps its state in statics and starts once per JVM, so it is started and all six
     * levels unlocked before the first test.
     */
    @BeforeClass
    public static void start() {
        Emulator.startToMenu("Buzz.jad");
        for (int level = 0; level < 6; level++) {
            MenuData.levelUnlocked[level] = true;
        }
    }

    /**
     * A score counts as reached only when no score popup is still running, so the check does not
     * pass mid-animation.
     */
    static void waitForScore(final int score) {
        Emulator.waitFor("score " + score, new Emulator.Condition() {
            public boolean holds() {
                return SettingsData.levelScore == score && !SettingsData.popupActive;
            }
        });
    }

    @Test
    public void hotChairBanksTheStreakOnZero() {
        // Two right answers build a streak but leave levelScore at 0 until it is banked.
        Emulator.playLevel(1);
        for (int i = 0; i < 2; i++) {
            Emulator.askQuestion();
            Emulator.answer(true);
            Emulator.leaveVerdict();
        }
        assertEquals(0, SettingsData.levelScore);
        Emulator.askQuestion();
        // The 0 key banks the streak; here two right answers are expected to bank 250 and reset
        // the streak to 0.
        Emulator.press('0');
        waitForScore(250);
        assertEquals(0, SettingsData.correctStreak);
        Emulator.quitRound();
    }

    @Test
    public void pointPickerWheelChoosesTheSetAndABetRisksTheStake() {
        Emulator.playLevel(2);
        Emulator.waitForScreen(17);
        // FIRE is pressed only after the fade out on the wheel screen (17) has ended.
        Emulator.waitFor("the wheel", new Emulator.Condition() {
            public boolean holds() {
                return !AppFlow.fadeOut;
            }
        });
        Emulator.press(Emulator.FIRE);
        // The set the wheel stops on is marked as taken and supplies the next question, as its
        // "Pack N" text shows.
        int set = SettingsData.activeSet[0];
        assertEquals(1, SettingsData.segmentTaken[set]);
        Emulator.askQuestion();
        assertTrue(SettingsData.textLines[0].startsWith("Pack " + set + " "));
        Emulator.answer(true);
        // Each right answer from the chosen set is expected to add 100, so two give 200.
        waitForScore(100);
        Emulator.leaveVerdict();
        Emulator.askQuestion();
        Emulator.answer(true);
        waitForScore(200);
        Emulator.leaveVerdict();

        Emulator.waitForScreen(17);
        Emulator.waitFor("the wheel", new Emulator.Condition() {
            public boolean holds() {
                return !AppFlow.fadeOut;
            }
        });
        Emulator.press(Emulator.FIRE);
        assertTrue("a taken set is skipped", SettingsData.activeSet[0] != set);
        // Screen 25 asks for the bet; its rows slide in, so the test waits for subStage 1 and a
        // zero slide offset before choosing.
        Emulator.waitForScreen(25);
        Emulator.waitFor("the bet question", new Emulator.Condition() {
            public boolean holds() {
                return SettingsData.subStage == 1 && SpinWheel.slideOffset == 0;
            }
        });
        // Row 1 takes the bet, and RIGHT raises the stake to 200, the whole score; the wrong
        // answer then takes 200 from 200, leaving 0.
        Emulator.chooseRow(1);
        Emulator.press(Emulator.RIGHT);
        assertEquals(200, SettingsData.stake);
        Emulator.press(Emulator.FIRE);
        Emulator.askQuestion();
        assertTrue(SettingsData.betPlaced);
        Emulator.answer(false);
        waitForScore(0);
        Emulator.quitRound();
    }

    @Test
    public void fastFingerPaysLessTheLongerTheAnswerTakes() {
        Emulator.playLevel(3);
        Emulator.askQuestion();
        // The 2.5 s wait before answering is expected to keep the pay under 400, as a positive
        // multiple of 10.
        Emulator.sleep(2500);
        Emulator.answer(true);
        // popupDelta holds the amount the popup shows, and the score is then expected to reach
        // that amount.
        int paid = SettingsData.popupDelta;
        assertTrue(paid < 400 && paid > 0 && paid % 10 == 0);
        waitForScore(paid);
        Emulator.quitRound();
    }

    @Test
    public void bombFuseRoundPaysItsBonusWhenItsAnswersAreRight() {
        Emulator.playLevel(4);
        Emulator.waitForScreen(26);
        Emulator.waitFor("the fuse menu", new Emulator.Condition() {
            public boolean holds() {
                return SpinWheel.slideOffset == 0;
            }
        });
        // Row 0 of the fuse menu sets a round of two questions.
        Emulator.chooseRow(0);
        assertEquals(2, SettingsData.totalRounds);
        for (int i = 0; i < 2; i++) {
            Emulator.askQuestion();
            Emulator.answer(true);
            Emulator.leaveVerdict();
        }
        Emulator.waitForScreen(26);
        // After both right answers the game returns to screen 26, where the score is expected to
        // reach the 250 bonus.
        waitForScore(250);
        Emulator.quitRound();
    }

    @Test
    public void pieFightPrizeSlotsAddTheStoppedValue() throws InterruptedException {
        Emulator.playLevel(5);
        Emulator.askQuestion();
        Emulator.answer(true);
        Emulator.leaveVerdict();
        Emulator.waitForScreen(24);
        // paints the frame on which the slots stop, before the reveal has counted a tick
        final RuntimeException[] failure = new RuntimeException[1];
        // The helper thread spins until slotsStopped is true, then paints one frame on its own 176
        // by 206 image. It stores any RuntimeException so the test thread can fail on it.
        Thread firstFrame = new Thread() {
            public void run() {
                while (!SettingsData.slotsStopped) {
                    Thread.yield();
                }
                Graphics graphics = Image.createImage(176, 206).getGraphics();
                try {
                    Renderer.setGraphics(graphics);
                    AppFlow.paintGame(graphics);
                } catch (RuntimeException e) {
                    failure[0] = e;
                }
            }
        };
        firstFrame.start();
        // FIRE stops the slots; join then waits up to ten seconds for the painting thread to
        // finish.
        Emulator.press(Emulator.FIRE);
        assertTrue(SettingsData.slotsStopped);
        firstFrame.join(10000);
        assertNull(failure[0]);
        // The expected score is the stopped slot's value with a floor of 0: a slot of -50 gives 0,
        // and one of 300 gives 300.
        waitForScore(Math.max(0, SettingsData.slotValues[SettingsData.selectedSlot]));
        Emulator.waitForScreen(1);
        Emulator.quitRound();
    }
}
