import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionsData extends Canvas {
    public static OptionsData instance = null;
    public static boolean vibrateOn = true;
    public static boolean vibrateSupported = false;
    /**
     * A fixed seed gives the same number sequence on every run.
     */
    public static Random random = new Random(0);
    public static Image shadingImage;
    public static int shadingHeight;
    public static int keyState;
    public static boolean hidden;

    public static int nextRandom(int bound) {
        // The result lies in 0 to bound - 1 for a positive bound. A zero bound throws
        // ArithmeticException.
        return Math.abs(random.nextInt() % bound);
    }

    public static int nextRandomBelow(int bound) {
        if (bound < 0) {
            // A negative bound gives a signed result from bound + 1 to -bound - 1. For example, -5
            // gives -4 to 4.
            return random.nextInt() % -bound;
        }
        return Math.abs(random.nextInt()) % bound;
    }

    public OptionsData() {
        instance = this;
        this.setFullScreenMode(true);
        try {
            shadingImage = Image.createImage("/Shading.png");
            shadingHeight = shadingImage.getHeight();
        } catch (Exception exception) {
        }
    }

    public final void paint(Graphics graphics) {
        try {
            Renderer.setGraphics(graphics);
            try {
                AppFlow.paintGame(graphics);
            } catch (Exception exception) {
            }
        } catch (Exception exception) {
        }
    }

    public static void resetKeys() {
        keyState = 0;
    }

    public final void keyPressed(int key) {
        int gameAction = 0;
        try {
            gameAction = this.getGameAction(key);
        } catch (Exception exception) {
        }
        // Each press sets exactly one bit. Digit keys are tested before game actions, so a digit
        // mapped to a direction sets only its digit bit. The bits are UP 0, DOWN 1, LEFT 2, RIGHT
        // 3, FIRE 4, keys -202 and -203 bits 5 and 6, # bit 7, * bit 8, and digits 0 to 9 bits 9
        // to 18.
        if (key == 48) {
            keyState |= 0x200;
        } else if (key == 49) {
            keyState |= 0x400;
        } else if (key == 50) {
            keyState |= 0x800;
        } else if (key == 51) {
            keyState |= 0x1000;
        } else if (key == 52) {
            keyState |= 0x2000;
        } else if (key == 53) {
            keyState |= 0x4000;
        } else if (key == 54) {
            keyState |= 0x8000;
        } else if (key == 55) {
            keyState |= 0x10000;
        } else if (key == 56) {
            keyState |= 0x20000;
        } else if (key == 57) {
            keyState |= 0x40000;
        } else if (gameAction == 1) {
            keyState |= 1;
        } else if (key == -202) {
            keyState |= 0x20;
        } else if (key == -203) {
            keyState |= 0x40;
        } else if (key == 35) {
            keyState |= 0x80;
        } else if (key == 42) {
            keyState |= 0x100;
        } else if (gameAction == 6) {
            keyState |= 2;
        } else if (gameAction == 2) {
            keyState |= 4;
        } else if (gameAction == 5) {
            keyState |= 8;
        } else if (gameAction == 8) {
            keyState |= 0x10;
        }
        try {
            Thread.yield();
        } catch (Exception exception) {
        }
    }

    public final void keyReleased(int key) {
        int gameAction = 0;
        try {
            gameAction = this.getGameAction(key);
        } catch (Exception exception) {
        }
        // Each mask clears the same bit that keyPressed sets for that key.
        if (key == 48) {
            keyState &= 0xFFFFFDFF;
        } else if (key == 49) {
            keyState &= 0xFFFFFBFF;
        } else if (key == 50) {
            keyState &= 0xFFFFF7FF;
        } else if (key == 51) {
            keyState &= 0xFFFFEFFF;
        } else if (key == 52) {
            keyState &= 0xFFFFDFFF;
        } else if (key == 53) {
            keyState &= 0xFFFFBFFF;
        } else if (key == 54) {
            keyState &= 0xFFFF7FFF;
        } else if (key == 55) {
            keyState &= 0xFFFEFFFF;
        } else if (key == 56) {
            keyState &= 0xFFFDFFFF;
        } else if (key == 57) {
            keyState &= 0xFFFBFFFF;
        } else if (key == -202) {
            keyState &= 0xFFFFFFDF;
        } else if (key == -203) {
            keyState &= 0xFFFFFFBF;
        } else if (key == 35) {
            keyState &= 0xFFFFFF7F;
        } else if (key == 42) {
            keyState &= 0xFFFFFEFF;
        } else if (gameAction == 1) {
            keyState &= 0xFFFFFFFE;
        } else if (gameAction == 6) {
            keyState &= 0xFFFFFFFD;
        } else if (gameAction == 2) {
            keyState &= 0xFFFFFFFB;
        } else if (gameAction == 5) {
            keyState &= 0xFFFFFFF7;
        } else if (gameAction == 8) {
            keyState &= 0xFFFFFFEF;
        }
    }

    // reports whether the key bit is set and optionally clears it
    public static boolean consumeKey(byte bit, boolean clear) {
        boolean pressed;
        if ((pressed = (keyState & 1 << bit) != 0) && clear) {
            // XOR clears the bit here because it is known to be set.
            keyState ^= 1 << bit;
        }
        return pressed;
    }

    public final void hideNotify() {
        hidden = true;
        // This is also reached from the game loop after a long stall. The hidden flag makes the
        // next loading screen clear fully.
        AppFlow.pauseGame();
    }

    public final void showNotify() {
        AppFlow.resumeGame();
        OptionsData.resetKeys();
    }

    public static void checkVibrate() {
        // vibrate(0) starts no vibration and returns false when the device has no vibrator, so it
        // serves as a support check.
        vibrateSupported = AppFlow.display.vibrate(0);
    }

    public static void vibrate(int duration) {
        try {
            if (vibrateSupported && vibrateOn) {
                AppFlow.display.vibrate(duration);
            }
        } catch (Exception exception) {
        }
    }

    public static boolean isVibrating() {
        return false;
    }
}
