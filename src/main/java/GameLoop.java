/*
 * Runs the game's single thread. run loads the question arrays, graphics, music players and text
 * tables, reads the Language and Cheat application properties, then loops until quit: it updates
 * the current scene, repaints, and paces itself to fps. All state is static and shared with the
 * canvas and screen classes, which read scene, ticks, paused and the fade flags. Scene changes are
 * deferred: setScene only records nextScene, and the loop loads that scene at the start of the
 * next update. Scenes 59 and above go to MenuScreen and the rest to GameScreen. paint draws the
 * loading ring, the active screen and a strip-by-strip fade over it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameLoop implements Runnable {

    public static int scene;
    public static int nextScene;
    public static int prevScene;
    public static int sceneTicks;
    public static int sceneFrames;
    public static boolean sceneChanged;
    /**
     * Starts true so paint draws no scene before the first loadScene completes.
     */
    public static boolean loadingScene = true;

    public static int frameCount;
    /**
     * Counts the whole frame periods elapsed since the previous loop pass, at least 1. sceneTicks
     * sums these, so scene timing follows wall time even when frames run late.
     */
    public static int ticks;

    public static long now;
    public static long lastTime;

    public static int fps = 30;
    /**
     * Integer milliseconds per frame; at 15 fps this is 66, not 66.7.
     */
    public static int frameTime = 1000 / fps;

    public static Display display;

    public static boolean autoPause = false;
    public static boolean paused;
    public static boolean shown;
    public static boolean quit = false;
    public static String language = null;
    public static int languageIndex = 0;

    // Sizes of the text tables: three language tables followed by ten question tables
    public static final int[] textSizes = { 142, 73, 70, 500, 500, 500, 500, 500,
            500, 500, 500, 500, 500 };
    public static String[] textFiles = {
            "/lng", "/lng", "/lng",
            "/q0", "/q1", "/q2", "/q3", "/q4", "/q5", "/q6", "/q7",
            "/q8", "/q9" };

    public static String[] gameTexts = new String[textSizes[0]];
    public static String[] menuTexts = new String[textSizes[1]];

    public static String[] infoTexts = new String[textSizes[2]];

    public static String[][] questions = new String[10][];

    public static String cheatProperty = "";
    public static boolean cheat = false;
    public static int savedIndex = -1;

    public static int savedSubIndex = -1;

    public static boolean fadeIn;
    public static boolean fadeOut;
    public static boolean fadeOutDone;
    public static int fadeStep;

    public GameLoop() {
        System.gc();
        paused = false;
        frameCount = 0;
        shown = false;
        System.gc();

        new MainCanvas();
    }

    /**
     * The first call makes MainCanvas current on this MIDlet's Display; every later call only
     * clears paused through resume.
     */
    public static void createShowScreen() {
        System.gc();
        if (!shown) {
            shown = true;
            display = Display.getDisplay(Buzz.instance);
            display.numColors();
            System.getProperty("microedition.platform");
            System.getProperty("supports.mixing");
            display.setCurrent(MainCanvas.instance);
            System.gc();
            return;
        }
        resume();
    }

    public static void exitGame() {
        try {
            MusicPlayer.stopMusic();
            Buzz.instance.destroyApp(true);
            Buzz.instance.notifyDestroyed();
            Buzz.runner = null;
        } catch (Exception ex) {
        }
    }

    /**
     * fps must be nonzero, because frameTime is 1000 / fps with integer division.
     */
    public static void setFps(int newFps) {
        fps = newFps;
        frameTime = 1000 / fps;
    }

    public final void run() {
        System.gc();
        // The ten question arrays take sizes 3 to 12 of textSizes, which come after the three text
        // tables.
        for (int i = 0; i < 10; i++) {
            questions[i] = new String[textSizes[i + 3]];
        }
        System.gc();

        Gfx.init();
        Gfx.loadResources();
        Gfx.finishLoading();

        ticks = 1;
        lastTime = System.currentTimeMillis();
        setFps(15);

        MusicPlayer.loadPlayers();

        TextLoader.load(0, gameTexts, null);
        TextLoader.load(1, menuTexts, null);
        TextLoader.load(2, infoTexts, null);

        StringBuffer version = new StringBuffer();
        // Appends the MIDlet-Version attribute to the fourth info line.
        infoTexts[3] = version.append(infoTexts[3]).append(Buzz.instance.getAppProperty("MIDlet-Version")).toString();

        language = Buzz.instance.getAppProperty("Language");
        if (language != null) {
            // Language must hold a decimal integer, or parseInt throws before the loop starts.
            languageIndex = Integer.parseInt(language);
        }

        cheatProperty = Buzz.instance.getAppProperty("Cheat");
        if (cheatProperty != null) {
            // Only these three spellings enable cheats. Any other value clears cheat, and a
            // missing property leaves it false.
            if (cheatProperty.equals("true") || cheatProperty.equals("TRUE")
                    || cheatProperty.equals("True")) {
                cheat = true;
            } else {
                cheat = false;
            }
        }

        // Only requests the first scene; it is loaded by the first updateFrame.
        setScene(59);

        while (!quit) {
            if (!paused) {
                try {
                    updateFrame();
                } catch (Exception ex) {
                }
                frameCount++;
                MainCanvas.instance.repaint();
                // serviceRepaints returns only after the pending paint has run, so painting never
                // overlaps the next updateFrame.
                MainCanvas.instance.serviceRepaints();
            }

            now = System.currentTimeMillis();
            // A long stall (e.g. after an interruption) pauses the game when enabled
            if ((now - lastTime) > 1500 && autoPause) {
                ticks = 1;
                pause();
            }

            // Counts the whole frames elapsed since lastTime; for example, 150 ms at a frameTime
            // of 66 gives ticks 2.
            ticks = (int) ((now - lastTime) / frameTime);
            if (ticks <= 0) {
                ticks = 1;
                // If less than one frame has elapsed, the loop yields until a full frame has
                // passed and counts it as one tick.
                while (System.currentTimeMillis() - lastTime < frameTime) {
                    Thread.yield();
                }
            }

            try {
                Thread.sleep(5L);
            } catch (InterruptedException ex) {
            }

            // Advancing lastTime by whole frames, rather than setting it to now, carries the
            // remainder into the next frame (18 ms in the example above).
            lastTime += (long) (ticks * frameTime);
        }
        exitGame();
        Buzz.runner = null;
    }

    /**
     * Stops updates and painting in run, stops music, switches an active game from state 0 to
     * state 1, and moves scenes above 59 to scene 85.
     */
    public static void pause() {
        paused = true;

        long waitStart = System.currentTimeMillis();
        // Wait for the music update to finish, but no longer than 1.5 s
        while (MusicPlayer.busy
                && System.currentTimeMillis() - waitStart < 1500) {
            try {
                Thread.sleep(150);
            } catch (Exception ex) {
            }
        }
        MusicPlayer.stopMusic();
        if (GameScreen.playing && GameScreen.state == 0) {
            GameScreen.setState(1);
            if (scene == 11 || scene == 26 || scene == 24) {
                // Only these three scenes record when the pause began.
                GameScreen.pauseTime = System.currentTimeMillis();
            }
        }

        if (scene > 59 && scene != 85) {
            setScene(85);
        }
    }

    public static void resume() {
        paused = false;
    }

    /**
     * The scene is loaded later by updateFrame on the game thread. The flag forces a reload even
     * when the scene number is unchanged.
     */
    public static void setScene(int scene) {
        nextScene = scene;
        sceneChanged = true;
    }

    /**
     * Resets the fade state and scene counters before the screen's loader runs; prevScene keeps
     * the scene being left.
     */
    private static void loadScene(int newScene) {
        fadeStep = 0;
        fadeOut = false;
        fadeOutDone = false;

        try {
            System.gc();
            loadingScene = true;
            prevScene = scene;
            nextScene = newScene;
            scene = newScene;
            sceneFrames = 0;
            sceneTicks = 0;
            sceneChanged = false;
            System.gc();

            // Scenes from 59 on are menu screens, the rest belong to the game
            if (newScene >= 59) {
                MenuScreen.loadScene();
            } else {
                GameScreen.loadScene();
            }
        } catch (Exception ex) {
        }
        // Runs even when loading threw, so paint resumes and MainCanvas is told the scene is
        // ready.
        loadingScene = false;
        MainCanvas.sceneLoaded();
    }

    private static void updateFrame() {
        if (sceneChanged || scene != nextScene) {
            loadScene(nextScene);
            // Resetting lastTime stops the time spent loading from turning into a burst of ticks
            // on the next frame.
            lastTime = System.currentTimeMillis();
        }

        if (scene >= 59) {
            MenuScreen.update();
        } else {
            GameScreen.update();
        }
        MusicPlayer.playMusic();

        sceneTicks += ticks;
        // sceneTicks counts elapsed frame periods, while sceneFrames counts update calls.
        sceneFrames++;
    }

    public static void drawHints(int leftID, int rightID) {
        // && binds tighter than ||, so softkeys show when no fade or graphics load is running, and
        // always when GameScreen.state is 1.
        if (!fadeIn && !fadeOut && !fadeOutDone && !Gfx.loading
                || GameScreen.state == 1) {
            if (leftID != -1) {
                Gfx.drawSoftkey(leftID, 2, 218, 0, 0);
            }

            if (rightID != -1) {
                Gfx.drawSoftkey(rightID, 174, 218, 0, 0);
            }
        }
    }

    public static void paint(Graphics g) {
        if (TextLoader.loading) {
            return;
        }
        if (Gfx.loading) {
            if (Gfx.loadingFrames == 0)
                Gfx.fillAlphaRect(g, 0, 0, 176, 220, 0, 180);
            // Converts load progress into degrees of the ring, so loadTotal must be nonzero. For
            // example, 5 of 20 gives 90 degrees, shown as 25%.
            int progressAngle = Gfx.loadProgress * 360 / Gfx.loadTotal;

            if (scene == 59) {
                g.setColor(0x000000);
                g.fillRect(0, 0, 176, 220);
            }

            g.setColor(0x000000);
            g.fillRect(0, 168, 176, 39);

            g.setColor(0xFFFFFF);
            g.fillRect(0, 168, 176, 1);
            g.fillRect(0, 206, 176, 1);

            // Progress ring
            g.fillArc(132, 176, 22, 22, 90, progressAngle);
            g.drawRoundRect(130, 174, 25, 25, 25, 25);
            g.setColor(0x000000);
            g.fillRoundRect(137, 181, 11, 11, 11, 11);

            Gfx.drawString(g, 1, ((progressAngle * 100) / 360) + "%", 128, 187, 0, 10, -1);
            Gfx.loadingFrames++;
        }
        // Nothing of the scene is drawn while it loads, although the loading ring above still is.
        if (loadingScene) {
            return;
        }

        if (scene >= 59) {
            MenuScreen.paint(g);
        } else {
            GameScreen.paint(g);
        }

        // No fade is drawn over state 1 or scene 85, and fadeStep does not advance there.
        if (GameScreen.state == 1 || scene == 85) {
            return;
        }

        if (fadeIn) {
            // Eight vertical strips fade from black, left to right
            int stripX = 0;

            // Strip i stays black until fadeStep reaches i. It then takes alpha 200, 150, 100 and
            // 50 on the next four steps and is left clear from fadeStep i + 4. The last strip
            // clears at step 11, so the fade ends when fadeStep reaches 12.
            for (int i = 0; i < 8; i++) {
                if (i + 4 > fadeStep) {

                    int alpha = 0;

                    if (i > fadeStep) {
                        alpha = 255;
                    } else {
                        alpha = 50 * (4 - (fadeStep - i));
                    }

                    if (alpha == 255) {
                        g.setColor(0);
                        g.fillRect(stripX, 0, 22, 220);
                    } else if (alpha > 0) {
                        Gfx.fillAlphaRect(g, stripX, 0, 22, 220, 0, alpha);
                    }
                }
                stripX += 22;
            }

            // fadeStep advances once per paint, so fade speed follows the repaint rate.
            fadeStep++;
            if (fadeStep >= 12) {
                fadeIn = false;
                fadeStep = 0;
            }
            return;
        }
        if (fadeOut) {
            // Eight vertical strips fade to black, left to right
            int stripX = 0;

            for (int i = 0; i < 8; i++) {
                // Strip i starts at fadeStep i + 1 with alpha 50 and rises by 50 per step to 200.
                // It is solid black once fadeStep exceeds i + 4.
                if (i < fadeStep) {

                    int alpha = 0;

                    if (fadeStep > i + 4) {
                        alpha = 255;
                    } else {
                        alpha = 50 * (fadeStep - i);
                    }

                    if (alpha == 255) {
                        g.setColor(0);
                        g.fillRect(stripX, 0, 22, 220);
                    } else if (alpha > 0) {
                        Gfx.fillAlphaRect(g, stripX, 0, 22, 220, 0, alpha);
                    }
                }
                stripX += 22;
            }

            fadeStep++;
            // At fadeStep 12 the last strip is black, and fadeOutDone is set after that paint.
            // fadeOut stays true until loadScene clears it.
            if (fadeStep > 12) {
                fadeOutDone = true;
            }
        }
    }
}
