import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppFlow implements Runnable {
    public static int screenId;
    public static int requestedScreen;
    public static int previousScreen;
    public static int elapsedTicks;
    public static int stateTicks;
    public static boolean screenChanged;
    public static boolean transitioning = true;
    public static int frameCount;
    public static int frameTicks;
    public static long nowMillis;
    public static long nextFrameTime;
    public static int framesPerSecond = 30;
    public static int frameDelay = 1000 / framesPerSecond;
    public static Display display;
    public static boolean slowFrameRecover = false;
    public static boolean paused;
    public static boolean canvasShown;
    public static boolean quit = false;
    public static int languageIndex = 0;
    /**
     * Entries 0 to 2 size labelStrings, textStrings and infoStrings. Entries 3 to 10 size the
     * eight levelStrings arrays built in run.
     */
    public static final int[] stringCounts = {137, 68, 66, 250, 250, 250, 250, 250, 250, 250, 250};
    public static String[] resourcePaths = {
        "/lng", "/lng", "/lng",
        "/q0", "/q1", "/q2", "/q3", "/q4", "/q5", "/q6", "/q7"
    };
    public static String[] labelStrings = new String[stringCounts[0]];
    public static String[] textStrings = new String[stringCounts[1]];
    public static String[] infoStrings = new String[stringCounts[2]];
    public static String[][] levelStrings = new String[8][];
    public static String cheatFlag = "false";
    public static int leftButtonSprite = -1;
    public static int rightButtonSprite = -1;
    public static boolean fadeOut;
    public static boolean fadeIn;
    public static boolean fadeDone;
    public static int fadeStep;
    public static Image hourglassImage = null;
    public static boolean showSplash = false;
    public static String languageCode = "0";
    public static long lastFrameTime = 0;
    public static long frameGap = 0;
    public static long currentFrameTime = 0;
    public static boolean needsClear = false;

    public AppFlow() {
        System.gc();
        paused = false;
        frameCount = 0;
        canvasShown = false;
        System.gc();
        new OptionsData();
        try {
            if (hourglassImage == null) {
                hourglassImage = Image.createImage("/hglass.png");
            }
        } catch (Exception exception) {
        }
    }

    /**
     * The first call installs the canvas on the display. Later calls only resume.
     */
    public static void showMainCanvas() {
        System.gc();
        if (canvasShown == false) {
            canvasShown = true;
            display = Display.getDisplay(Buzz.midlet);
            display.setCurrent(OptionsData.instance);
            System.gc();
        } else {
            AppFlow.resumeGame();
        }
    }

    public static void exitGame() {
        try {
            SoundManager.stopMusic();
            Buzz.midlet.destroyApp(true);
            Buzz.midlet.notifyDestroyed();
            Buzz.game = null;
        } catch (Exception exception) {
        }
    }

    /**
     * fps must be non-zero. Integer division gives 66 ms at 15 fps, so frames run slightly faster
     * than requested.
     */
    public static void setFramesPerSecond(int fps) {
        framesPerSecond = fps;
        frameDelay = 1000 / framesPerSecond;
    }

    public final void run() {
        System.gc();
        for (int i = 0; i < 8; ++i) {
            levelStrings[i] = new String[stringCounts[3 + i]];
        }
        System.gc();
        Renderer.init();
        Renderer.loadMedals();
        Renderer.loadFonts();
        frameTicks = 1;
        nextFrameTime = System.currentTimeMillis();
        AppFlow.setFramesPerSecond(15);
        SoundManager.loadPlayers();
        GmgConfig.readStrings(1, textStrings, null);
        GmgConfig.readStrings(0, labelStrings, null);
        GmgConfig.readStrings(2, infoStrings, null);
        System.gc();
        StringBuffer stringBuffer = new StringBuffer();
        // If MIDlet-Version is absent, StringBuffer appends the text null.
        infoStrings[3] = stringBuffer.append(infoStrings[3]).append(Buzz.midlet.getAppProperty("MIDlet-Version")).toString();
        cheatFlag = Buzz.midlet.getAppProperty("Cheat");
        languageCode = Buzz.midlet.getAppProperty("Language");
        if (languageCode != null) {
            // When present, Language must be a decimal integer. Otherwise parseInt throws
            // NumberFormatException and run ends before the loop.
            languageIndex = Integer.parseInt(languageCode);
        }
        AppFlow.requestScreen(59);
        while (!quit) {
            if (!paused) {
                try {
                    currentFrameTime = System.currentTimeMillis();
                    if (lastFrameTime != 0) {
                        frameGap = currentFrameTime - lastFrameTime;
                        // a long stall between frames is treated like the canvas being hidden and shown again
                        if (frameGap > 3000) {
                            OptionsData.instance.hideNotify();
                            OptionsData.instance.showNotify();
                        }
                    }
                    lastFrameTime = System.currentTimeMillis();
                    AppFlow.updateFrame();
                } catch (Exception exception) {
                }
                ++frameCount;
                OptionsData.instance.repaint();
                OptionsData.instance.serviceRepaints();
            }
            nowMillis = System.currentTimeMillis();
            // Falling more than 1.5 s behind pauses the game, but only when slowFrameRecover is
            // set, and it defaults to false.
            if (nowMillis - nextFrameTime > 1500 && slowFrameRecover) {
                frameTicks = 1;
                AppFlow.pauseGame();
            }
            // number of whole frame intervals elapsed since the last scheduled frame
            frameTicks = (int)((nowMillis - nextFrameTime) / (long)frameDelay);
            if (frameTicks <= 0) {
                frameTicks = 1;
            }
            try {
                // waits for the next scheduled frame, and at least 5 ms when running late
                Thread.sleep(Math.max(5L, nextFrameTime + frameTicks * frameDelay - nowMillis));
            } catch (InterruptedException interruptedException) {
            }
            // Advancing by whole intervals keeps the remainder. With frameDelay 66 and a frame 140
            // ms late, frameTicks is 2, nextFrameTime moves 132 ms and the 8 ms left over count
            // toward the next frame.
            nextFrameTime += (long)(frameTicks * frameDelay);
        }
        AppFlow.exitGame();
        Buzz.game = null;
    }

    public static void pauseGame() {
        paused = true;
        long startTime = System.currentTimeMillis();
        // wait for the sound update to finish, but no longer than 1.5 seconds
        while (SoundManager.updating) {
            try {
                if (System.currentTimeMillis() - startTime >= 1500L) break;
                Thread.sleep(150L);
            } catch (Exception exception) {
            }
        }
        SoundManager.stopMusic();
        if (SettingsData.stateActive && SettingsData.menuState == 0) {
            SettingsData.setPendingMenu(1);
            if (screenId == 11 || screenId == 26 || screenId == 24) {
                SettingsData.pauseStart = System.currentTimeMillis() - frameGap;
            }
        }
        // On pause, screens above 59 switch to screen 85. Screen 85 itself is excluded so a
        // repeated pause does not request it again.
        if (screenId > 59 && screenId != 85) {
            AppFlow.requestScreen(85);
        }
    }

    public static void resumeGame() {
        paused = false;
        needsClear = true;
        OptionsData.instance.repaint();
    }

    public static void requestScreen(int screen) {
        requestedScreen = screen;
        screenChanged = true;
    }

    private static void switchScreen(int screen) {
        fadeStep = 0;
        fadeIn = false;
        fadeDone = false;
        try {
            System.gc();
            // While this is set, paintGame skips drawing the game screens.
            transitioning = true;
            previousScreen = screenId;
            screenId = requestedScreen = screen;
            elapsedTicks = 0;
            stateTicks = 0;
            screenChanged = false;
            System.gc();
            // Screens 59 and above belong to MenuData and lower ones to SettingsData. updateFrame
            // and paintGame split on the same boundary.
            if (screen >= 59) {
                MenuData.initState();
            } else {
                SettingsData.enterState();
            }
        } catch (Exception exception) {
        }
        // This is cleared even when loading throws, so painting resumes rather than staying blank.
        transitioning = false;
        OptionsData.resetKeys();
    }

    private static void updateFrame() {
        if (frameCount % 20 == 0) {
            System.gc();
        }
        // A request for the screen already shown still reloads it, because requestScreen always
        // sets screenChanged.
        if (screenChanged || screenId != requestedScreen) {
            AppFlow.switchScreen(requestedScreen);
            // Restarting the schedule here keeps the time spent loading a screen from being
            // counted as skipped frames.
            nextFrameTime = System.currentTimeMillis();
        }
        if (screenId >= 59) {
            MenuData.update();
        } else {
            SettingsData.updateState();
        }
        SoundManager.updatePlayback();
        // elapsedTicks follows real time in frame intervals, including skipped ones. stateTicks
        // counts update calls only.
        elapsedTicks += frameTicks;
        ++stateTicks;
    }

    /**
     * Pass -1 to leave a side empty. Both buttons are hidden during fades and loading unless
     * SettingsData.menuState is 1.
     */
    public static void drawTwoButtons(int leftButton, int rightButton) {
        if ((fadeOut || fadeIn || fadeDone || Renderer.showProgress) && SettingsData.menuState != 1) {
            return;
        }
        if (leftButton != -1) {
            Renderer.drawSprite(leftButton, 2, 204, 0, 0);
        }
        if (rightButton != -1) {
            Renderer.drawSprite(rightButton, 174, 204, 0, 0);
        }
    }
    public static void paintGame(Graphics graphics) {
        if (GmgConfig.loaded) {
            return;
        }
        if (showSplash) {
            graphics.setClip(0, 0, 176, 206);
            graphics.drawImage(hourglassImage, 88, 103, 17);
            return;
        }
        // After a resume, the first paint only fills the screen white. The game is drawn again
        // from the next paint.
        if (needsClear) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 176, 206);
            needsClear = false;
            return;
        }
        if (Renderer.showProgress) {
            if (Renderer.idleFrames == 0) {
                Renderer.fillTiled(graphics, 0, 0, 176, 206);
            }
            // This is the loaded fraction in degrees. With loadProgress 5 of loadTotal 20 it is 90,
            // shown as 25%.
            int progressAngle = Renderer.loadProgress * 360 / Renderer.loadTotal;
            // The whole screen is cleared to black only on screen 59 or right after the canvas was
            // hidden. Otherwise only the bottom strip is redrawn.
            if (screenId == 59 || OptionsData.hidden) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 206);
                OptionsData.hidden = false;
            }
            int textOffset = 0;
            graphics.setColor(0);
            graphics.fillRect(0, 154, 176, 39);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 154, 176, 1);
            graphics.fillRect(0, 192, 176, 1);
            graphics.fillArc(132, 162, 22, 22, 90, progressAngle);
            graphics.drawRoundRect(130, 160, 25, 25, 25, 25);
            graphics.setColor(0);
            graphics.fillRoundRect(137, 167, 11, 11, 11, 11);
            Renderer.drawText(graphics, 1, new StringBuffer().append(progressAngle * 100 / 360).append("%").toString(), 128, 173, 0, 10, -1);
            ++Renderer.idleFrames;
            return;
        }
        if (transitioning) {
            return;
        }
        if (screenId >= 59) {
            MenuData.paint(graphics);
        } else {
            SettingsData.paint(graphics);
        }
        if (SettingsData.menuState != 0 || screenId == 85) {
            return;
        }
        // screen transitions: eight 22px columns that close to black or open from black
        if (fadeOut) {
            int x = 0;
            for (int column = 0; column < 8; ++column) {
                // For column c at step s, columns right of s stay solid black with the hourglass,
                // and the next four get bars of alpha 200, 150, 100 and 50. That makes them 17,
                // 12, 8 and 4 px wide, from alpha * 22 >> 8.
                if (column + 4 > fadeStep) {
                    int alpha;
                    if (column > fadeStep) {
                        alpha = 255;
                    } else {
                        alpha = 50 * (4 - (fadeStep - column));
                    }
                    if (alpha == 255) {
                        graphics.setColor(0);
                        graphics.fillRect(x, 0, 22, 206);
                        graphics.setClip(0, 0, 176, 206);
                        // Anchor 17 is HCENTER | TOP, so the hourglass is centred at x 88 with its
                        // top at y 103. The clip is widened to the full 176 x 206 screen first.
                        graphics.drawImage(hourglassImage, 88, 103, 17);
                    } else if (alpha > 0) {
                        int barWidth = alpha * 22 >> 8;
                        graphics.setColor(0);
                        graphics.fillRect(x + (22 - barWidth >> 1), 0, barWidth + 1, 206);
                    }
                }
                x += 22;
            }
            ++fadeStep;
            // From step 11 on, no column satisfies column + 4 > fadeStep, so nothing more is drawn
            // and the fade can end.
            if (fadeStep >= 12) {
                fadeOut = false;
                fadeStep = 0;
            }
        } else if (fadeIn) {
            int x = 0;
            for (int column = 0; column < 8; ++column) {
                // Column c starts at step c + 1 with a 4 px bar and widens to 17 px. It turns
                // solid black with the hourglass once fadeStep exceeds c + 4.
                if (column < fadeStep) {
                    int alpha;
                    if (fadeStep > column + 4) {
                        alpha = 255;
                    } else {
                        alpha = 50 * (fadeStep - column);
                    }
                    if (alpha == 255) {
                        graphics.setColor(0);
                        graphics.fillRect(x, 0, 22, 206);
                        graphics.setClip(0, 0, 176, 206);
                        graphics.drawImage(hourglassImage, 88, 103, 17);
                    } else if (alpha > 0) {
                        int barWidth = alpha * 22 >> 8;
                        graphics.setColor(0);
                        graphics.fillRect(x + (22 - barWidth >> 1), 0, barWidth, 206);
                    }
                }
                x += 22;
            }
            ++fadeStep;
            // fadeIn is left set, so every later paint keeps drawing all columns solid black.
            if (fadeStep > 12) {
                fadeDone = true;
            }
        }
    }
}
