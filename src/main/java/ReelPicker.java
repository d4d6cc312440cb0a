/*
 * Runs a menu of items, each cycling through its own list of text options, or in image mode a
 * single picture flanked by pulsing left and right arrows. All state is static and shared:
 * setupText or setupImages must run first to fill the option table, key codes and layout, then
 * update reads keys once per frame and paint draws the result through Renderer. selectionChanged
 * and optionChanged describe only the latest update, since it clears both first, and stopped turns
 * true once a choice is confirmed. The label shown for an item is Game.langSecondary at
 * options[item][itemIndices[item]].
 */
import javax.microedition.lcdui.Graphics;

public final class ReelPicker {

    private ReelPicker() {
    }

    /**
     * x is the centre of each 168-pixel row frame or of the arrow pair; in text mode centerY ends
     * up as the first row's y after setupText centres the block.
     */
    public static int   centerX,
                        centerY;

    /**
     * Entry slide for text rows, shrunk by paint by a third plus one each frame: 240, 159, 105, 69
     * and on to exactly 0, never below, because n/3+1 never exceeds n for n of at least 1.
     */
    public static int   slideOffset;

    /**
     * Per item, the position of its chosen option within options[item].
     */
    public static byte  itemIndices[];

    public static byte  itemCount;
    public static int   selectedIndex;

    /**
     * Once stopped is set, or while stopPending is set, update reads no keys but still advances
     * frameCount and the scroll bounce.
     */
    public static boolean stopped;
    public static boolean stopPending;
    public static long    stopTime;

    public static byte  options[][];

    public static int   frameCount          = 0;

    public static short labelX,
                        labelY;
    public static short anchor;
    public static byte  fontId;
    public static byte  colorIndex;
    public static byte  selectedColorIndex;
    public static byte  textFlags;

    /**
     * When true, the confirm keys cycle the current item's option instead of stopping, unless that
     * item has exactly one option.
     */
    public static boolean autoAdvance;

    public static byte  upKeyA,
                        downKeyA;
    public static byte  upKeyB,
                        downKeyB;
    public static byte  prevKeyA,
                        nextKeyA;
    public static byte  prevKeyB,
                        nextKeyB;

    public static boolean selectionChanged,
                          optionChanged;

    public static byte  itemHeight;
    public static int   totalHeight;
    public static byte  visibleCount;
    /**
     * Index of the top row drawn; paint draws visibleCount rows starting here.
     */
    public static int   firstVisible;
    public static int   selectionMask;          // bit por item — quais itens podem ser selecionados

    public static boolean hasImages;            // image mode flag
    public static byte[][] images;
    public static int   focusedIndex;           // = selectedIndex when hasImages

    /**
     * Each pair holds a lighter then a darker colour; drawItemFrame picks a pair by row,
     * drawSelector by arrow side.
     */
    public static final int[][] colorPairs = {{0x77BBFF, 0x4488FF}, {0xFFAA55, 0xCC8800}, 
                                               {0x55FF55, 0x009900}, {0xFFFF00, 0x888800}, 
                                               {0x55EEEE, 0x009999}, {0xFF6666, 0xAA0000}, 
                                               {0xEEEE55, 0x888800}};
    /**
     * Indexed by arrow side; with drawSelector, side 0 points left, 1 right, 2 up and 3 down.
     */
    public static final byte[] directionSigns     = {-1,  1, -1,  1};

    /** Initialize text‑mode option list. */
    public static void setupText(byte[][] options, short x, short y, int initialIndex,
                                  int count, int anchor, int font, int colorIndex,
                                  int selectedColorIndex, int textFlags, int rowHeight) {
        // Clearing image mode sends update and paint down their text paths.
        hasImages = false;
        images    = null;

        ReelPicker.options = options;
        ReelPicker.centerX = x;
        ReelPicker.centerY = y;

        // row height, or font height if rowHeight is not positive
        ReelPicker.itemHeight = (byte) (rowHeight > 0 ? rowHeight : Renderer.lineHeights[font]);
        ReelPicker.itemCount = (byte) count;
        ReelPicker.totalHeight = ReelPicker.itemCount * ReelPicker.itemHeight;
        ReelPicker.selectedIndex = (byte) initialIndex;
        // With every row visible, the firstVisible scrolling in update stays inactive unless
        // visibleCount is lowered.
        ReelPicker.visibleCount = ReelPicker.itemCount;

        // centre vertically around y
        ReelPicker.centerY = y + ((320 - ReelPicker.centerY - ReelPicker.totalHeight) >> 1);
        // With y 40 and 5 rows of 30, centerY is 40 + (320 - 40 - 150) / 2 = 105. If the rows
        // would still pass 320, each row shrinks to fit below y: y 40 with 10 rows gives
        // (320 - 40) / 10 - 1 = 27.
        if (ReelPicker.centerY + ReelPicker.itemHeight * count > 320) {
            ReelPicker.itemHeight = (byte) ((320 - y) / count - 1);
            ReelPicker.totalHeight = ReelPicker.itemCount * ReelPicker.itemHeight;
            // recompute vertically center again
            ReelPicker.centerY = y + ((320 - y - ReelPicker.totalHeight) >> 1);
        }

        ReelPicker.selectionMask    = 0xFFFFFFFF;
        ReelPicker.firstVisible     = 0;
        ReelPicker.stopped          = false;
        ReelPicker.stopPending      = false;
        ReelPicker.selectionChanged = false;
        ReelPicker.optionChanged    = false;

        ReelPicker.anchor             = (short) anchor;
        ReelPicker.fontId             = (byte) font;
        ReelPicker.colorIndex         = (byte) colorIndex;
        ReelPicker.selectedColorIndex = (byte) selectedColorIndex;
        ReelPicker.textFlags          = (byte) textFlags;

        // Every item starts on option 0.
        ReelPicker.itemIndices = new byte[itemCount];
        for (int i = 0; i < itemCount; i++) {
            if (options[i] != null) {
                ReelPicker.itemIndices[i] = 0;
            }
        }

        // Rows start 240 pixels off their place and slide in during paint.
        slideOffset     = 240;

        // In text mode prev/next cycle the option and up/down move the selection; setupImages
        // swaps these two pairs.
        ReelPicker.prevKeyA = 2;
        ReelPicker.nextKeyA = 3;
        ReelPicker.prevKeyB = 13;
        ReelPicker.nextKeyB = 15;
        ReelPicker.upKeyA   = 0;
        ReelPicker.downKeyA = 1;
        ReelPicker.upKeyB   = 11;
        ReelPicker.downKeyB = 17;
    }

    /** Initialize image‑mode options. */
    public static void setupImages(byte[][] images, byte[][] options, int centerX, int centerY,
                                   int initialIndex, int count, int labelX, int labelY, 
                                   int anchor, int font, int colorIndex) {
        hasImages = true;
        ReelPicker.images = images;
        ReelPicker.options = options;

        ReelPicker.centerX = centerX;
        ReelPicker.centerY = centerY;

        ReelPicker.selectedIndex = (byte) initialIndex;
        ReelPicker.labelX        = (short) labelX;
        ReelPicker.labelY        = (short) labelY;
        ReelPicker.anchor        = (short) anchor;
        ReelPicker.fontId        = (byte) font;
        ReelPicker.colorIndex    = (byte) colorIndex;
        ReelPicker.itemCount = (byte) count;
        // Resets any bounce left from a previous picker.
        ReelPicker.scrollOffset     = 0;
        ReelPicker.stopped          = false;
        ReelPicker.stopPending      = false;
        ReelPicker.selectionChanged = false;
        ReelPicker.optionChanged    = false;

        ReelPicker.itemIndices = new byte[itemCount];
        for (int i = 0; i < itemCount; i++) {
            if (images[i] != null) ReelPicker.itemIndices[i] = 0;
        }

        // select keys for image navigation: left/right as up/down, up/down as prev/next
        ReelPicker.upKeyA   = 2;   // left
        ReelPicker.downKeyA = 3;   // right
        ReelPicker.upKeyB   = 13;
        ReelPicker.downKeyB = 15;

        ReelPicker.prevKeyA = 0;   // up
        ReelPicker.nextKeyA = 1;   // down
        ReelPicker.prevKeyB = 11;
        ReelPicker.nextKeyB = 17;
    }

    /**
     * Set to 60 or -60 on a move and decayed by update: 60, 44, 32, 23 and so on; paint moves and
     * enlarges one arrow by a quarter of it.
     */
    public static int scrollOffset;  // scroll animation offset used in image mode

    public static void update() {
        ReelPicker.selectionChanged = false;
        ReelPicker.optionChanged    = false;

        // Up is checked first, then down, then prev/next, so one call acts on at most one of them;
        // the B code of a pair is tested only when the A code is not.
        if (!stopped && !stopPending) {
            if (!Input.testAndClearKey(ReelPicker.upKeyA, true) && !Input.testAndClearKey(ReelPicker.upKeyB, true)) {
                if (!Input.testAndClearKey(ReelPicker.downKeyA, true) && !Input.testAndClearKey(ReelPicker.downKeyB, true)) {
                    // cycle the option of the selected item
                    if (options != null && options[selectedIndex].length > 1) {
                        if (!Input.testAndClearKey(ReelPicker.prevKeyA, true) && !Input.testAndClearKey(ReelPicker.prevKeyB, true)) {
                            if (Input.testAndClearKey(ReelPicker.nextKeyA, true) || Input.testAndClearKey(ReelPicker.nextKeyB, true)) {
                                // Adding length first keeps the sum positive before the modulo: 3
                                // options at index 2 give (3 + 2 + 1) % 3 = 0.
                                itemIndices[selectedIndex] = (byte) ((options[selectedIndex].length + itemIndices[selectedIndex] + 1)
                                                     % options[selectedIndex].length);
                                optionChanged = true;
                            }
                        } else if (itemIndices[selectedIndex] != (itemIndices[selectedIndex] = (byte) ((options[selectedIndex].length
                                + itemIndices[selectedIndex] - 1) % options[selectedIndex].length))) {
                            optionChanged = true;
                        }
                    }
                } else {
                    // move down to next visible item
                    do {
                        // Wraps: with 5 items, index 4 moves to 0.
                        selectedIndex = (byte) ((selectedIndex + 1 + itemCount) % itemCount);
                        if (visibleCount < itemCount) {
                            if (selectedIndex == 0) {
                                firstVisible = 0;
                            } else if (selectedIndex - firstVisible >= visibleCount - 1
                                       && firstVisible < itemCount - visibleCount) {
                                firstVisible++;
                            }
                        }
                    } while ((selectionMask & (1 << selectedIndex)) == 0);
                    selectionChanged = true;
                    // Positive offset makes paint bounce the right arrow.
                    scrollOffset  = 60;
                }
            } else {
                // move up to previous visible item
                do {
                    // With 5 items, index 0 moves to 4.
                    selectedIndex = (byte) ((selectedIndex - 1 + itemCount) % itemCount);
                    if (visibleCount < itemCount) {
                        if (selectedIndex == itemCount - 1) {
                            // Wrapping to the last item shows the last page.
                            firstVisible = itemCount - visibleCount;
                        } else if (selectedIndex - firstVisible <= 0 && firstVisible > 0) {
                            firstVisible--;
                        }
                    }
                } while ((selectionMask & (1 << selectedIndex)) == 0);
                selectionChanged = true;
                scrollOffset  = -60;
            }

            // These confirm codes are tested even on a call that also moved the selection.
            if (Input.testAndClearKey((byte)4, true)
             || Input.testAndClearKey((byte)5, true)
             || Input.testAndClearKey((byte)14, true)) {
                // cycle the option when auto-advancing, otherwise confirm
                if (autoAdvance && options != null && options[selectedIndex].length != 1) {
                    itemIndices[selectedIndex] = (byte) ((itemIndices[selectedIndex] + 1 + options[selectedIndex].length)
                                         % options[selectedIndex].length);
                    optionChanged = true;
                } else {
                    stopped = true;
                }
            }
        }

        // On a change frameCount restarts, so it reads 1 on the update that made the change.
        if (selectionChanged || optionChanged) {
            frameCount = 0;
        }
        frameCount++;

        if (hasImages) {
            // focusedIndex tracks the selection every update, so paint always shows the current
            // item.
            focusedIndex = selectedIndex;
            // animate scrolling offset
            if (scrollOffset > 0) {
                // 60 becomes 60 - (15 + 1) = 44, then 32, 23 and so on.
                scrollOffset -= (scrollOffset >> 2) + 1;
            } else if (scrollOffset < 0) {
                // The shift floors negative values: -60 becomes -60 - (-15 - 1) = -44, then -32.
                scrollOffset -= (scrollOffset >> 2) - 1;
            }
        }
    }

    public static void paint(Graphics g) {
        if (hasImages) {
            // draw current focused picture
            Renderer.drawImage(images[focusedIndex][0], centerX, centerY, 0, 0);
            int leftX  = centerX - 40;
            int rightX = centerX + 40;
            int leftSize = 40;
            int rightSize = 40;
            // A negative bounce moves the left arrow further left and enlarges it: at -60, leftX
            // is centerX - 55 and size 55.
            if (scrollOffset < 0) {
                leftX += scrollOffset >> 2;
                leftSize = 40 - (scrollOffset >> 2);
            }
            if (scrollOffset > 0) {
                rightX += scrollOffset >> 2;
                rightSize = 40 + (scrollOffset >> 2);
            }
            // Sides 0 and 1 draw the left and right arrows, 15 pixels below centerY.
            drawSelector(g, leftX,  centerY + 15,  leftSize,  0);
            drawSelector(g, rightX, centerY + 15,  rightSize, 1);
            if (options != null) {
                Renderer.drawString(g, fontId,
                          Game.langSecondary[options[focusedIndex][itemIndices[focusedIndex]]],
                          labelX, labelY, 0, anchor + (colorIndex << 8), frameCount);
                // special superscript trick for the first row
                if (focusedIndex == 0 && frameCount >
                    Game.langSecondary[options[focusedIndex][itemIndices[focusedIndex]]].length() - 1) {
                    // Drawn only for item 0 and only once frameCount reaches the label's character
                    // count; x is offset by half the label width measured in font 3, y rises by a
                    // quarter of font 3's height.
                    Renderer.drawString(g, 0, "TM",
                              labelX + (Renderer.stringWidth(3, Game.langSecondary[options[focusedIndex][itemIndices[focusedIndex]]], 2) >> 1),
                              labelY - (Renderer.fontHeights[3] >> 2), 2, anchor, frameCount);
                }
            }
            // A pending stop completes here after 500 ms from stopTime, so it needs paint to keep
            // being called.
            if (stopPending && System.currentTimeMillis() - stopTime >= 500L) {
                stopped = true;
                stopPending = false;
            }
            return;
        }

        // text‑only rendering path
        if (slideOffset > 0) {
            // Advances the entry slide before the rows are placed.
            slideOffset -= slideOffset / 3 + 1;
        }
        int maxRows = Math.min(visibleCount, itemCount);
        int row = 0;
        int y = centerY;
        for (int i = 0; i < maxRows; i++) {
            int idx = firstVisible + i;
            // Even rows come in from the right and odd rows from the left, meeting at centerX when
            // slideOffset reaches 0.
            int x = centerX + ((i % 2) == 0 ? slideOffset : -slideOffset);
            drawItemFrame(g, x, y, row, idx == selectedIndex);
            // The colour index is packed above the anchor bits as anchor + (colorIdx << 8).
            byte colorIdx = (idx != selectedIndex) ? colorIndex : selectedColorIndex;
            Renderer.drawString(g, fontId, Game.langSecondary[options[idx][itemIndices[idx]]], x, y,
                      textFlags, anchor + (colorIdx << 8), -1);
            // The side arrows blink, shown on three frames out of every four, only beside the
            // selected item when it has more than one option.
            if (idx == selectedIndex && (Game.frameCounter & 3) >= 1
             && options[idx].length > 1) {
                // Half the width of the label plus two spaces places arrow images 16 and 17 just
                // clear of the text on each side.
                int half = Renderer.stringWidth(fontId, Game.langSecondary[options[idx][itemIndices[idx]]]
                                + "  ", textFlags) >> 1;
                Renderer.drawImage(16, x - half, y, 0, 0);
                Renderer.drawImage(17, x + half, y, 0, 0);
            }
            // Rows are itemHeight apart, the first at centerY.
            y += itemHeight;
            row++;
        }
    }

    private static void drawItemFrame(Graphics g, int x, int y, int row, boolean selected) {
        // The frame is shorter than the row by a quarter of the font's line height: itemHeight 30
        // with line height 16 gives 26, spanning y - 13 to y + 13.
        int height = itemHeight - (Renderer.lineHeights[fontId] >> 2);
        int half = height >> 1;
        // row is the row counter from paint, so rows cycle through the seven pairs. The selected
        // row uses the first, lighter entry.
        int pairIndex = row % colorPairs.length;
        g.setColor(selected ? 0x555555 : 0x333333);
        // A filled 168-wide box centred on x, lighter grey when selected, then a coloured outline
        // inset by about 4 pixels on each side.
        g.fillRoundRect(x - 84, y - half, 168, height, 6, 6);
        g.setColor(selected ? colorPairs[pairIndex][0] : colorPairs[pairIndex][1]);
        g.drawRoundRect(x - 84 + 4, y - half + 4 - 1, 160, height - 8 + 1, 6, 6);
    }

    /** Draws a pulsing arrow pointing in the direction given by {@code side}. */
    public static void drawSelector(Graphics g, int x, int y, int size, int side) {
        // t forms a triangle wave rising 0 to 16 and back over 32 frames, which makes the arrow
        // shading pulse; for size 40, half is 20, outer 13 and inner 9.
        int half = size >> 1;
        int t = Game.frameCounter % 32;
        if (t > 16) {
            t = 32 - t;
        }
        int outer = size / 3;
        int inner = outer - outer / 3;
        // gradient lines
        if (side < 2) {  // horizontal arrows for left/right
            // Each line is 2 pixels shorter than the one before and steps away along
            // directionSigns, narrowing to a point: leftward for side 0, rightward for side 1.
            for (int i = 0; i < half; i++) {
                // Shade grows with distance and with t; at most (19 + 16) * 2 = 70, so grey runs
                // from 180 down to 110 for size 40.
                int shade = (i + t) << 1;
                g.setColor(180 - shade, 180 - shade, 180 - shade);
                g.fillRect(x + (directionSigns[side] * i), y - half + i, 1, size - (i << 1));
            }
        } else {  // vertical arrows for up/down
            for (int i = 0; i < half; i++) {
                int shade = (i + t) << 1;
                g.setColor(180 - shade, 180 - shade, 180 - shade);
                g.fillRect(x - half + i, y + (directionSigns[side] * i), size - (i << 1), 1);
            }
        }
        g.setColor(100, 100, 100);
        // A grey square over the arrow's base, outlined in the lighter colour of the pair matching
        // the side.
        g.fillRect(x - (outer >> 1), y - (outer >> 1), outer, outer);
        g.setColor(colorPairs[side][0]);
        g.drawRect(x - (inner >> 1), y - (inner >> 1), inner, inner);
    }

    /** Sets the chosen option of the item at {@code itemIndex} to {@code optionIndex}. */
    public static void setOptionIndex(int itemIndex, int optionIndex) {
        // No range check here, and paint indexes options[itemIndex] with this value directly.
        itemIndices[itemIndex] = (byte) optionIndex;
    }
}
