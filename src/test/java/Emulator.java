import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator without a window, on the handset's device descriptor,
 * and drives it by the key codes that handset sends. The game keeps its state in statics, so each
 * test class runs in a JVM of its own and starts the game once.
 */
public final class Emulator {
    public static final int LEFT_SOFT = -202;
    public static final int RIGHT_SOFT = -203;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;

    public interface Condition {
        boolean holds();
    }

    /** Starts the game with the descriptor at jadPath (a file) and waits until it shows screen 60. */
    public static void start(String jadPath) {
        final String[] args = {"--device", "org/microemu/device/default/handset.xml", "--appclassloader", "system",
                "--propertiesjad", jadPath, "Buzz"};
        new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        }).start();
        waitForScreen(60);
    }

    /** Starts the game and answers the sound prompt with music on, reaching the main menu. */
    public static void startToMenu(String jadPath) {
        start(jadPath);
        press(LEFT_SOFT);
        waitForScreen(62);
    }

    /** Starts the game with a descriptor holding Buzz.jad's lines and the given ones. */
    public static void startWith(String... properties) {
        try {
            java.io.File jad = java.io.File.createTempFile("quiz", ".jad");
            jad.deleteOnExit();
            java.io.Writer out = new java.io.FileWriter(jad);
            out.write(new String(java.nio.file.Files.readAllBytes(new java.io.File("Buzz.jad").toPath()), "ISO-8859-1"));
            for (String line : properties) {
                out.write(line + "\n");
            }
            out.close();
            start(jad.getPath());
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Moves the main menu's cursor to the row and chooses it. */
    public static void chooseMain(int row) {
        for (int i = 0; SpinWheel.cursor != row; i++) {
            if (i > 8) {
                throw new AssertionError("no main menu row " + row);
            }
            press(RIGHT);
        }
        press(LEFT_SOFT);
    }

    /** Moves a menu's cursor down to the row and chooses it. */
    public static void chooseRow(int row) {
        for (int i = 0; SpinWheel.cursor != row; i++) {
            if (i > 8) {
                throw new AssertionError("no menu row " + row);
            }
            press(DOWN);
        }
        press(LEFT_SOFT);
    }

    /** Opens the options overlay of a round with the right soft key, once no fade runs. */
    public static void openOptions() {
        waitFor("the fade to end", new Condition() {
            public boolean holds() {
                return !AppFlow.fadeOut && !AppFlow.fadeIn && !AppFlow.fadeDone;
            }
        });
        press(RIGHT_SOFT);
        waitFor("the options", new Condition() {
            public boolean holds() {
                return SettingsData.menuState == 1 && !SettingsData.menuPending;
            }
        });
    }

    /** From the main menu through Play to the password screen (69), or to 71 with a saved game. */
    public static void choosePlay(int screen) {
        chooseMain(0);
        waitForScreen(82);
        press(LEFT_SOFT);
        waitForScreen(screen);
    }

    /** Starts the campaign under the remembered name and reads its story and first intro. */
    public static void playCampaign() {
        choosePlay(69);
        chooseRow(1);
        waitForScreen(33);
        confirmPages(33);
        readIntro();
    }

    /** Starts an unlocked level through level select and reads its intro. */
    public static void playLevel(int level) {
        chooseMain(0);
        waitForScreen(82);
        chooseRow(1);
        waitForScreen(83);
        while (SettingsData.levelIndex != level) {
            press(LEFT);
        }
        press(FIRE);
        readIntro();
    }

    /** Leaves the intro card (20) and confirms the intro pages (21). */
    public static void readIntro() {
        waitForScreen(20);
        press(FIRE);
        waitForScreen(21);
        confirmPages(21);
    }

    /** Quits a round through the options and their confirmation, back to the main menu. */
    public static void quitRound() {
        openOptions();
        chooseRow(3);
        chooseRow(1);
        waitForScreen(62);
    }

    /** Reads the level end page (30) and waits on the results (31) until they take confirm. */
    public static void readResults() {
        waitForScreen(30);
        confirmPages(30);
        waitForScreen(31);
        waitFor("the statistics", new Condition() {
            public boolean holds() {
                return SettingsData.animPhase == 4 && SettingsData.frameCount > 10;
            }
        });
    }

    /** Confirms typed text pages (screens 21, 30, 33, 50) until the screen changes. */
    public static void confirmPages(int screen) {
        for (int i = 0; i < 16 && AppFlow.screenId == screen; i++) {
            press(FIRE);
        }
    }

    /** From screen 1, once the answer rows have left, asks the next question and waits for it. */
    public static void askQuestion() {
        waitForScreen(1);
        waitFor("the rows to leave", new Condition() {
            public boolean holds() {
                return SettingsData.buttonOffsetX[3] <= -176;
            }
        });
        press(FIRE);
        waitForScreen(11);
    }

    /** Picks the right answer's slot, or a wrong one, by its number key and waits for the verdict. */
    public static void answer(boolean right) {
        int slot = 0;
        while ((SettingsData.cardOrder[slot] == 0) != right) {
            slot++;
        }
        press('1' + slot);
        waitForScreen(13);
    }

    /** Leaves the verdict with confirm, and a tip too when one is shown. */
    public static void leaveVerdict() {
        press(FIRE);
        waitFor("the next screen", new Condition() {
            public boolean holds() {
                return AppFlow.screenId != 13 && !AppFlow.transitioning;
            }
        });
        if (AppFlow.screenId == 29) {
            waitForScreen(29);
            press(FIRE);
            press(FIRE);
        }
    }

    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + AppFlow.screenId + ")");
            }
            sleep(20);
        }
    }

    /** Waits until the screen is loaded and its first frame has run. */
    public static void waitForScreen(final int screen) {
        waitFor("screen " + screen, new Condition() {
            public boolean holds() {
                return AppFlow.screenId == screen && AppFlow.requestedScreen == screen && !AppFlow.transitioning
                        && AppFlow.stateTicks > 1;
            }
        });
    }

    /** Holds the key until the game has read it, or for 300 ms, as a thumb would. */
    public static void press(int keyCode) {
        MIDletBridge.getMIDletAccess(Buzz.midlet).getDisplayAccess().keyPressed(keyCode);
        long end = System.currentTimeMillis() + 300;
        while (OptionsData.keyState == 0 && System.currentTimeMillis() < end) {
            sleep(5);
        }
        while (OptionsData.keyState != 0 && System.currentTimeMillis() < end) {
            sleep(10);
        }
        MIDletBridge.getMIDletAccess(Buzz.midlet).getDisplayAccess().keyReleased(keyCode);
        sleep(80);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
