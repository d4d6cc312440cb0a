/*
 * Full-screen MIDP canvas that keeps the game's shared input, random and vibration state in static
 * fields. Key events set and clear bits in keyState, and game code reads those bits through
 * consumeKey. paint draws the HUD and then the game frame, and swallows any exception from either.
 * Hiding the canvas marks the screen for clearing and asks for a repaint; showing it again drops
 * every held key. Vibration goes through GameLoop.display and only runs once probeVibration has
 * found support and vibrationEnabled allows it.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    /**
     * Set by the constructor; hideNotify repaints through it.
     */
    public static GameCanvas instance = null;
    public static boolean vibrationEnabled = true;
    public static boolean vibrationSupported = false;
    /**
     * Fixed seed of 0, so each run produces the same sequence of values.
     */
    public static Random random = new Random(0L);
    public static Image shadingImage;
    public static int shadingHeight;
    /**
     * Bitmask of held keys. Bits 0 to 4 are the UP, DOWN, LEFT, RIGHT and FIRE game actions, and
     * bits 5 and 6 are key codes 21 and 22 of either sign. Bit 7 is the pound key, bit 8 the star
     * key, and bits 9 to 18 the number keys 0 to 9.
     */
    public static int keyState;
    public static boolean wasHidden;

    public static int randomInt(int bound) {
        // Returns 0 to bound-1 for a positive bound. For bound 6, a raw value of -13 gives -13 % 6
        // = -1, which abs turns into 1.
        return Math.abs(random.nextInt() % bound);
    }

    public static int randomSignedInt(int bound) {
        // A negative bound yields a value of either sign whose magnitude is below -bound, so -5
        // gives -4 to 4. A positive bound yields 0 to bound-1.
        if (bound < 0) {
            return random.nextInt() % (-bound);
        }
        return Math.abs(random.nextInt()) % bound;
    }

    static {
        keyState = 0;
        wasHidden = false;
    }

    public GameCanvas() {
        instance = this;
        setFullScreenMode(true);
        try {
            // If the image fails to load, shadingImage stays null and shadingHeight keeps its
            // previous value.
            shadingImage = Image.createImage("/Shading.png");
            shadingHeight = shadingImage.getHeight();
        } catch (Exception ignored) {
        }
    }

    public final void paint(Graphics g) {
        try {
            // The HUD is drawn first; if it throws, the frame paint is skipped for this call.
            HudRenderer.paint(g);
            try {
                GameLoop.paintFrame(g);
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        }
    }

    public static void clearKeys() {
        keyState = 0;
    }

    public final void keyPressed(int key) {
        int gameAction = 0;

        try {
            gameAction = getGameAction(key);
        } catch (Exception ignored) {
        }

        // Number keys are matched by code before any game action, so a number key that the device
        // also maps to an action only sets its number bit. Here the UP action is tested ahead of
        // codes 21 and 22.
        if (key == 48) keyState |= 512;
        else if (key == 49) keyState |= 1024;
        else if (key == 50) keyState |= 2048;
        else if (key == 51) keyState |= 4096;
        else if (key == 52) keyState |= 8192;
        else if (key == 53) keyState |= 16384;
        else if (key == 54) keyState |= 32768;
        else if (key == 55) keyState |= 65536;
        else if (key == 56) keyState |= 131072;
        else if (key == 57) keyState |= 262144;
        else if (gameAction == 1) keyState |= 1;
        else if (key == 21 || key == -21) keyState |= 32;
        else if (key == 22 || key == -22) keyState |= 64;
        else if (key == 35) keyState |= 128;
        else if (key == 42) keyState |= 256;
        else if (gameAction == 6) keyState |= 2;
        else if (gameAction == 2) keyState |= 4;
        else if (gameAction == 5) keyState |= 8;
        else if (gameAction == 8) keyState |= 16;

        try {
            Thread.yield();
        } catch (Exception ignored) {
        }
    }

    public final void keyReleased(int key) {
        int gameAction = 0;

        try {
            gameAction = getGameAction(key);
        } catch (Exception ignored) {
        }

        // Release tests codes 21, 22, pound and star before any game action, which is a different
        // order from keyPressed.
        if (key == 48) keyState &= ~512;
        else if (key == 49) keyState &= ~1024;
        else if (key == 50) keyState &= ~2048;
        else if (key == 51) keyState &= ~4096;
        else if (key == 52) keyState &= ~8192;
        else if (key == 53) keyState &= ~16384;
        else if (key == 54) keyState &= ~32768;
        else if (key == 55) keyState &= ~65536;
        else if (key == 56) keyState &= ~131072;
        else if (key == 57) keyState &= ~262144;
        else if (key == 21 || key == -21) keyState &= ~32;
        else if (key == 22 || key == -22) keyState &= ~64;
        else if (key == 35) keyState &= ~128;
        else if (key == 42) keyState &= ~256;
        else if (gameAction == 1) keyState &= ~1;
        else if (gameAction == 6) keyState &= ~2;
        else if (gameAction == 2) keyState &= ~4;
        else if (gameAction == 5) keyState &= ~8;
        else if (gameAction == 8) keyState &= ~16;
    }

    public static boolean consumeKey(byte keyBit, boolean consume) {
        // Example: keyBit 3 gives mask 8, the RIGHT bit.
        boolean pressed = (keyState & (1 << keyBit)) != 0;
        if (pressed && consume) {
            // XOR clears the bit because it is known to be set here, so a consumed press is
            // reported once until the key is pressed again.
            keyState ^= (1 << keyBit);
        }
        return pressed;
    }

    public final void hideNotify() {
        wasHidden = true;
        GameLoop.clearScreenPending = true;
        instance.repaint();
    }

    public final void showNotify() {
        // Clears every held bit, so keys released while the canvas was hidden do not stay set.
        clearKeys();
    }

    public static void probeVibration() {
        // Vibrating for 0 ms stops any vibration and returns whether the device has a vibrator.
        vibrationSupported = GameLoop.display.vibrate(0);
    }

    public static void vibrate(int duration) {
        try {
            if (!vibrationSupported || !vibrationEnabled) return;
            GameLoop.display.vibrate(duration);
        } catch (Exception ignored) {
        }
    }

    public static boolean isFeatureDisabled() {
        return false;
    }
}
