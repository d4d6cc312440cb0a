import javax.microedition.lcdui.Graphics;

/**
 * One menu at a time, held in static state. setup or setupHorizontal replaces it, then update and
 * paint run each frame.
 */
public final class SpinWheel {
    public static int startX, startY;

    public static int slideOffset;

    /**
     * Per row, an index into options[row], whose entries index AppFlow.textStrings.
     */
    public static byte[] selectedIndex;

    public static byte itemCount;

    public static int cursor;
    public static boolean finished;

    public static int frameCounter=0;
    public static short centerX;
    public static short centerY;
    public static short alignFlags;
    public static byte fontStyle;
    public static byte letterSpacing;
    public static boolean wrapping;
    public static byte prevItemKey;
    public static byte nextItemKey;
    public static byte prevItemDigitKey;
    public static byte nextItemDigitKey;
    public static byte prevValueKey;
    public static byte nextValueKey;
    public static byte prevValueDigitKey;
    public static byte nextValueDigitKey;

    public static boolean moved;
    public static boolean changed;
    public static byte[][] options;
    public static byte itemHeight;
    public static int totalHeight;
    public static byte visibleCount;
    public static int scrollOffset;

    private SpinWheel()
    {
    }


    public static void setup(byte options[][], short x,short y, int cur, int visibleItems, int align, int font, int spacing, int rowHeight)
    {
        horizontal = false;
        SpinWheel.options = options;
        startX = x;
        startY = y;
        // A rowHeight of zero or less falls back to the font's row height.
        itemHeight = (byte)(rowHeight <= 0 ? Renderer.fontMaxWidth[font] : rowHeight);
        itemCount = (byte)visibleItems;
        totalHeight = itemCount * itemHeight;
        cursor = (byte)cur;
        visibleCount = itemCount;
        // Centres the block of rows between y and 206, since startY still equals y here; shift
        // binds looser than minus. Example: y=40, 5 rows of 20 gives 40 + (66 >> 1) = 73.
        startY = y + (206 - startY - totalHeight >> 1);
        // When the rows would run past 206, each row shrinks to the height left per row, minus one
        // pixel.
        if(startY + itemHeight * visibleItems > 206)
        {
            itemHeight = (byte)((206 - startY) / visibleItems - 1);
            startY = y + (206 - startY - totalHeight >> 1);
        }
        // All bits set, so every row can take the cursor. The cursor loops in update never end
        // unless some row below itemCount keeps its bit.
        selectableMask = -1;
        scrollOffset = 0;
        finished = false;
        moved = false;
        changed = false;
        alignFlags = (short)align;
        fontStyle = (byte)font;
        letterSpacing = (byte)spacing;
        selectedIndex = new byte[itemCount];
        for(int row = 0; row < itemCount; row++)
            if(options[row] != null)
                selectedIndex[row] = 0;

        // Rows start 176 px aside and slide in. Paint takes off half plus one each frame (176, 87,
        // 43, 21, 10, 4, 1, 0), landing exactly on 0.
        slideOffset = 176;
        // setupHorizontal swaps these two key sets, so the keys that move the cursor here change
        // the value there.
        prevValueKey = 2;
        nextValueKey = 3;
        prevValueDigitKey = 13;
        nextValueDigitKey = 15;
        prevItemKey = 0;
        nextItemKey = 1;
        prevItemDigitKey = 11;
        nextItemDigitKey = 17;
    }

    public static void setupHorizontal(byte options[][], int x,int y, int cur, int visibleItems, int cx, int cy, int align, int font)
    {
        horizontal = true;
        SpinWheel.options = options;
        startX = x;
        startY = y;

        cursor = (byte)cur;
        centerX = (short)cx;
        centerY = (short)cy;
        alignFlags = (short)align;
        fontStyle = (byte)font;
        itemCount = (byte)visibleItems;
        finished = false;
        moved = false;
        changed = false;

        selectedIndex = new byte[itemCount];

            prevItemKey = 2;
            nextItemKey = 3;
            prevItemDigitKey = 13;
            nextItemDigitKey = 15;
            prevValueKey = 0;
            nextValueKey = 1;
            prevValueDigitKey = 11;
            nextValueDigitKey = 17;
        }

    public static void update()
    {
        moved = false;
        changed = false;
        if(!finished)
        {
            if(OptionsData.consumeKey(prevItemKey,true)
                    || OptionsData.consumeKey(prevItemDigitKey,true))
            {
                do
                {
                    // Adding itemCount keeps the dividend non-negative, because Java's % keeps the
                    // sign. With 5 rows, cursor 0 wraps to 4.
                    cursor = (byte)((itemCount + (cursor - 1)) % itemCount);
                    // Wrapping to the last row jumps the window to the end; otherwise the window
                    // scrolls up once the cursor reaches its top row.
                    if(visibleCount < itemCount)
                        if(cursor == itemCount - 1)
                            scrollOffset = itemCount - visibleCount;
                        else
                        if(cursor - scrollOffset <= 0 && scrollOffset > 0)
                            scrollOffset--;
                } while((selectableMask & 1 << cursor) == 0);
                moved = true;
            } else
            if(OptionsData.consumeKey(nextItemKey,true)
                    || OptionsData.consumeKey(nextItemDigitKey,true))
            {
                do
                {
                    cursor = (byte)((itemCount + (cursor + 1)) % itemCount);
                    // Mirrors the upward case: wrapping to row 0 resets the window, and it scrolls
                    // down while it can once the cursor reaches the last visible row.
                    if(visibleCount < itemCount)
                        if(cursor == 0)
                            scrollOffset = 0;
                        else
                        if(cursor - scrollOffset >= visibleCount - 1 && scrollOffset < itemCount - visibleCount)
                            scrollOffset++;
                } while((selectableMask & 1 << cursor) == 0);
                moved = true;
            } else
            if(options[cursor].length > 1)
                if(OptionsData.consumeKey(prevValueKey,true)
                        || OptionsData.consumeKey(prevValueDigitKey,true))
                {
                    // The left operand is read before the assignment, so this compares the old
                    // index with the new one.
                    if(selectedIndex[cursor] != (selectedIndex[cursor] = (byte)((options[cursor].length + (selectedIndex[cursor] - 1)) % options[cursor].length)))
                        changed = true;
                } else
                if(OptionsData.consumeKey(nextValueKey,true)
                        || OptionsData.consumeKey(nextValueDigitKey,true))
                {
                    selectedIndex[cursor] = (byte)((options[cursor].length + (selectedIndex[cursor] + 1)) % options[cursor].length);
                    changed = true;
                }
            // Confirm cycles the value when wrapping is on and the row has several options;
            // otherwise it ends the menu.
            if(OptionsData.consumeKey((byte)4, true)
                    || OptionsData.consumeKey((byte)5, true)
                    || OptionsData.consumeKey((byte)14, true))
                if(wrapping && options[cursor].length != 1)
                {
                    selectedIndex[cursor] = (byte)((options[cursor].length + (selectedIndex[cursor] + 1)) % options[cursor].length);
                    changed = true;
                } else
                {
                    finished = true;
                }
        }
        // Restarts the count that paint passes to the text drawing on every move or value change.
        if(moved || changed)
            frameCounter = 0;
        frameCounter++;
        if(horizontal)
            lastCursor = cursor;
    }

    public static int lastCursor;

public static final int colorPairs[][] =
    {
        {
            0x77bbff, 0x4488ff
        }, {
            0xffaa55, 0xcc8800
        }, {
            0x55ff55, 0x009900
        }, {
            0xffff00, 0x888800
        }, {
            0x55eeee, 0x009999
        }, {
            0xff6666, 0xaa0000
        }, {
            0xeeee55, 0x888800
        }
    }
;

    public static void paint(Graphics g)
    {
        if(horizontal)
        {
            Renderer.drawText(g, fontStyle, AppFlow.textStrings[options[lastCursor][selectedIndex[lastCursor]]], centerX, centerY, 0, alignFlags, frameCounter);

            // "TM" is drawn only on row 0, once the counter has passed the text's length minus
            // one.
            if(lastCursor == 0 && frameCounter > AppFlow.textStrings[options[lastCursor][selectedIndex[lastCursor]]].length() - 1)
                Renderer.drawText(g, 0, "TM", centerX - 3 + (Renderer.textWidth(3, AppFlow.textStrings[options[lastCursor][selectedIndex[lastCursor]]], 2) >> 1), centerY - (Renderer.fontHeight[3] >> 2) - 3, 2, alignFlags, frameCounter);

            int halfTextWidth = Renderer.textWidth(fontStyle, AppFlow.textStrings[options[lastCursor][selectedIndex[lastCursor]]] + "  ", letterSpacing) >> 1;
            // frameCount % 40 / 4 pushes the arrows 0 to 9 px outward, then snaps them back.
            drawArrow(g, centerX - halfTextWidth - 11 - AppFlow.frameCount % 40 / 4, centerY , SettingsData.iconSize - (SettingsData.iconSize >> 2), 0);

            drawArrow(g, centerX + halfTextWidth + 11 + AppFlow.frameCount % 40 / 4, centerY, SettingsData.iconSize - (SettingsData.iconSize >> 2), 1);
                return;
        }

        if(slideOffset > 0)
            slideOffset -= slideOffset / 2 + 1;
        int visibleItems = Math.min(visibleCount, itemCount);
        int y = startY;
        for(int row = 0; row < visibleItems; row++)
        {
            int index = scrollOffset + row;
            // Even rows slide in from the right, odd rows from the left.
            int x = startX + (row % 2 == 0 ? slideOffset : -slideOffset);
            // The colour follows the position in the window, not the scrolled index.
            drawCell(g, x, y, row, index == cursor);
            Renderer.drawText(g, fontStyle, AppFlow.textStrings[options[index][selectedIndex[index]]], x, y, letterSpacing, alignFlags, -1);
            if(index == cursor
                    && (AppFlow.frameCount & 3) >= 1
                    && options[index].length > 1)
            {
                int halfWidth = Renderer.textWidth(fontStyle, AppFlow.textStrings[options[index][selectedIndex[index]]] + "  ", letterSpacing) >> 1;
                Renderer.drawSprite(16, x - halfWidth, y, 0, 0);
                Renderer.drawSprite(17, x + halfWidth, y, 0, 0);
            }
            y += itemHeight;
        }

    }

    private static void drawCell(Graphics g, int x, int y, int colorIndex, boolean selected)
    {

        int cellHeight = itemHeight - (Renderer.fontMaxWidth[fontStyle] >> 2);
        int halfHeight = cellHeight >> 1;
        int pair = colorIndex % colorPairs.length;
        g.setColor(selected ? 0x555555 : 0x333333);
        // The cell spans x-74 to x+74, and the outline sits 2 px inside it.
        g.fillRoundRect(x - 74, y - halfHeight, 149, cellHeight, 6, 6);
        g.setColor(selected ? colorPairs[pair][0] : colorPairs[pair][1]);
        g.drawRoundRect((x - 74) + 2, (y - halfHeight) + 2 - 1, 144, (cellHeight - 5) + 1, 6, 6);
    }


    public static final byte directionSigns[] =
            {
                -1, 1, -1, 1
            }
            ;

    public static boolean horizontal;

    // direction 0/1 draws a horizontal arrow, 2/3 a vertical one
    public static void drawArrow(Graphics g, int x, int y, int size, int direction)
    {
        int half = size >> 1;

        int pulse = AppFlow.frameCount % 32;
        // A triangle wave from 0 up to 16 and back, which darkens the arrow and then lightens it.
        pulse = pulse > 16 ? 32 - pulse : pulse;
        int arrowSize = size / 3;
        int innerSize = arrowSize - arrowSize / 3;

        if(direction < 2)
        {
            for(int i = 0; i < half; i++)
            {
                int shade = 180 - (i + pulse << 1);
                g.setColor(shade, shade, shade);
                // Each column is two pixels shorter and steps in the sign's direction, so the
                // arrow points left for 0 and right for 1.
                g.fillRect(x + directionSigns[direction] * i, y - half + i, 1, size - (i << 1));
            }
        } else
        {
            for(int i = 0; i < half; i++)
            {
                int shade = 180 - (i + pulse << 1);

                g.setColor(shade,shade,shade);
                g.fillRect(x - half + i, y + directionSigns[direction] * i, size - (i << 1), 1);
            }
        }
        g.setColor(100, 100, 100);
        g.fillRect(x - (arrowSize >> 1), y - (arrowSize >> 1), arrowSize, arrowSize);
        // The direction also picks the colour pair.
        g.setColor(colorPairs[direction][0]);
        g.drawRect(x - (innerSize >> 1), y - (innerSize >> 1), innerSize, innerSize);
    }


    /**
     * value must be below options[row].length, or paint indexes past the row's options.
     */
    public static void setSelection(int row, int value)
    {
        selectedIndex[row] = (byte)value;
    }

    // one bit per row; rows whose bit is clear are skipped by the cursor
    public static int selectableMask;

}
