/*
 * Paints the game screen and records which keys are held, with a seeded random helper shared by
 * other code. The constructor stores itself in instance and loads the shading image. Each paint
 * delegates to Renderer and then GameLoop's overlay. keyPressed sets bits in the shared
 * buttonFlags mask, keyReleased clears them, and checkKey reads them. Hiding and showing the
 * canvas pause and resume GameLoop.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends Canvas
{							 					

    public static GameScreen2 instance = null;

    public static boolean ready = true;
    public static boolean hidden = false;

    /**
     * Seed 0 makes the random sequence the same on every run.
     */
    public static Random rand = new Random(0);

    /**
     * @param range upper range of number needed
     * @return a random integer from zero to range
     */
    public static int random(int range)
    {
        // The result runs from 0 to range - 1: for example, nextInt -7 with range 5 gives -7 % 5 =
        // -2, and abs gives 2. A range of 0 throws ArithmeticException.
        return Math.abs(rand.nextInt() % range);
    }

    public static int randomRange(int range)
    {
        // With a negative range the remainder takes the sign of nextInt, so the result runs from
        // -(|range| - 1) to |range| - 1. For example, range -4 with nextInt -9 gives -1.
        if (range < 0)
        {
            return rand.nextInt() % -range;
        }
        return Math.abs(rand.nextInt()) % range;
    }

    public static Image imShading;
    public static int iShadingHeight;

    public GameScreen2()
    {
        instance = this;
        try
        {
            // If loading fails, the exception is swallowed, imShading stays null and
            // iShadingHeight stays 0.
            imShading = Image.createImage("/Shading.png");
            iShadingHeight = imShading.getHeight();
        }
        catch (Exception e)
        {
        }
    }

    public final void paint(Graphics g)
    {        
        // Only on the first paint, fill a white 128x160 area and draw imMisc with its top centred
        // at (64, 80). done is static, so this happens once per run.
        if (!done) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, 128, 160);
			g.drawImage(GameLoop.imMisc, 64, 80, g.HCENTER | g.TOP);

            done = true;
 
        }
 
        try
        {
		   setFullScreenMode(true);//fullscreen mode
		   Renderer.render(g);	

		   // The overlay has its own try, so an overlay failure still leaves the rendered frame in
		   // place.
		   try																																										 
		   {
		        GameLoop.renderOverlay(g);
		        																																											 
		   }
		   catch(Exception e)
		   {
		   }
        }

		catch (Exception e)
        {
        }
    }

    public static void clearKeys()
    {
    	buttonFlags = 0;
    	
    }
	
	public static boolean done = false;
	public static int buttonFlags;
	/**
	 * Bits 0-3 mean up, down, left and right, bit 4 fire, bit 5 key -6, bit 6 key -7, bit 7 pound,
	 * bit 8 star, and bits 9-18 digits 0-9. Digits are tested before game actions, so pressing 2
	 * sets bit 11 even where getGameAction maps it to UP.
	 */
	public final void keyPressed(int i)
	{
		int action = 0;
		// key -7 is ignored while menu state 1 or 2 is open
		if ((GameScreen.menuState == 1 || GameScreen.menuState == 2) && i == -7)
		{
			return;
		}
		
    	try
    	{
    		// getGameAction throws for key codes it doesn't know. action then stays 0 and matches
    		// no game action.
    		action = getGameAction(i);
    	}
    	catch (Exception e)
    	{   		
    	}

    	if (i == KEY_NUM0)
    		buttonFlags |= 1 << 9;
    	else if (i == KEY_NUM1)
    		buttonFlags |= 1 << 10;
    	else if (i == KEY_NUM2)
    		buttonFlags |= 1 << 11;
    	else if (i == KEY_NUM3)
    		buttonFlags |= 1 << 12;
    	else if (i == KEY_NUM4)
    		buttonFlags |= 1 << 13;
    	else if (i == KEY_NUM5)
    		buttonFlags |= 1 << 14;
    	else if (i == KEY_NUM6)
    		buttonFlags |= 1 << 15;
    	else if (i == KEY_NUM7)
    		buttonFlags |= 1 << 16;
    	else if (i == KEY_NUM8)
    		buttonFlags |= 1 << 17;
    	else if (i == KEY_NUM9)
    		buttonFlags |= 1 << 18;		
    	else if (action == UP)
    		buttonFlags |= 1 << 0;
    	else if (i == -6)
    		buttonFlags |= 1 << 5;
    	else if (i == -7)
    		buttonFlags |= 1 << 6;
    	else if (i == KEY_POUND)
    		buttonFlags |= 1 << 7;
    	else if (i == KEY_STAR)
    		buttonFlags |= 1 << 8;		
    	else if (action == DOWN)
    		buttonFlags |= 1 << 1;
    	else if (action == LEFT)
    		buttonFlags |= 1 << 2;
    	else if (action == RIGHT)
    		buttonFlags |= 1 << 3;
    	else if (action == FIRE && i != -10)
    		buttonFlags |= 1 << 4;	    		
	}

	/**
	 * Soft keys are tested before UP here, and there is no menu-state guard, so releasing -7
	 * always clears bit 6.
	 */
	public final void keyReleased(int i)
	{
		int gameAction = 0;
    	try
    	{
    		gameAction = getGameAction(i);
    	}
    	catch (Exception e)
    	{
    	}
    	
    	if (i == KEY_NUM0)
    		buttonFlags &= ~(1 << 9);
    	else if (i == KEY_NUM1)
    		buttonFlags &= ~(1 << 10);
    	else if (i == KEY_NUM2)
    		buttonFlags &= ~(1 << 11);
    	else if (i == KEY_NUM3)
    		buttonFlags &= ~(1 << 12);
    	else if (i == KEY_NUM4)
    		buttonFlags &= ~(1 << 13);
    	else if (i == KEY_NUM5)
    		buttonFlags &= ~(1 << 14);
    	else if (i == KEY_NUM6)
    		buttonFlags &= ~(1 << 15);
    	else if (i == KEY_NUM7)
    		buttonFlags &= ~(1 << 16);
    	else if (i == KEY_NUM8)
    		buttonFlags &= ~(1 << 17);
    	else if (i == KEY_NUM9)
    		buttonFlags &= ~(1 << 18);		
    	else if (i == -6)
    		buttonFlags &= ~(1 << 5);
    	else if (i == -7)
    		buttonFlags &= ~(1 << 6);
    	else if (i == KEY_POUND)
    		buttonFlags &= ~(1 << 7);
    	else if (i == KEY_STAR)
    		buttonFlags &= ~(1 << 8);		
    	else if (gameAction == UP)
    		buttonFlags &= ~(1 << 0);
    	else if (gameAction == DOWN)
    		buttonFlags &= ~(1 << 1);
    	else if (gameAction == LEFT)
    		buttonFlags &= ~(1 << 2);
    	else if (gameAction == RIGHT)
    		buttonFlags &= ~(1 << 3);
    	else if (gameAction == FIRE && i != -10)
    		buttonFlags &= ~(1 << 4);	
	}
	
	/**
	 * Returns whether the key bit is set; when clear is true a set bit is consumed.
	 */
	public static boolean checkKey(byte key, boolean clear)
	{
		boolean output;
		if (output = (buttonFlags & (1 << key)) != 0 )
		{
			if (clear)
			{
				// The XOR only runs when the bit is set, so it clears it: flags 0x10 with key 4
				// becomes 0.
				buttonFlags ^= 1 << key;
			}
		}
		
		return output;
	}

    public final void hideNotify()
    {
    	GameLoop.pause();
    }

	public final void showNotify()
    {
	    GameLoop.resume();

        // Clearing after resume means no key stays held from before the screen was hidden.
        clearKeys();
    }

    public static void clearHidden()
    {
        hidden = false;
    }

    public static boolean isLocked()
    {

        // Always returns false.
        return false;
    }

}
