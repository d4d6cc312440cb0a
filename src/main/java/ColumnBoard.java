/*
 * A static, single-instance selection board of stacked rows (called columns here), each cycling
 * through its own list of message indices. configure or configureLive must run first to set the
 * option lists, geometry and key bindings. After that, advance reads key presses each frame to
 * move between rows, cycle the chosen option or confirm, and render draws the result. Board mode
 * draws every row as a sliding card, while live mode draws only the selected row's text between
 * two animated selectors. frameCounter restarts whenever the row or option changes and is passed
 * to drawText in live mode.
 */
import javax.microedition.lcdui.Graphics;

public final class ColumnBoard {
   public static int originX;
   public static int originY;
   public static int slideOffset;
   public static byte[] selectedIndices;
   public static byte columnCount;
   public static int selectedColumn;
   public static boolean confirmed;
   public static int frameCounter = 0;
   public static short itemX;
   public static short itemY;
   public static short maxWidth;
   public static byte fontId;
   public static byte alignment;
   public static boolean autoRepeat;
   public static byte leftKey;
   public static byte rightKey;
   public static byte leftAltKey;
   public static byte rightAltKey;
   public static byte decKey;
   public static byte incKey;
   public static byte decAltKey;
   public static byte incAltKey;
   public static boolean moved;
   public static boolean changed;
   public static byte[][] options;
   public static byte rowHeight;
   public static int totalHeight;
   public static boolean liveMode;
   public static int liveColumn;
   /**
    * Each pair holds a bright color for a selected card or selector frame and a darker one for an
    * unselected card; drawCard picks a pair by row index modulo 7, so row 7 reuses pair 0.
    */
   public static final int[][] colorPairs = new int[][]{{7846911, 4491519}, {16755285, 13404160}, {5635925, 39168}, {16776960, 8947712}, {5631726, 39321}, {16737894, 11141120}, {15658581, 8947712}};
   /**
    * Step direction per selector style: styles 0 and 2 grow toward negative x or y, styles 1 and 3
    * toward positive, so style 0 points left and style 1 right.
    */
   public static final byte[] signs = new byte[]{-1, 1, -1, 1};

   private ColumnBoard() {
   }

   public static void configure(byte[][] o, short x, short y, int startColumn, int numColumns, int colWidth, int fontIndex, int align, int defaultRowHeight) {
      liveMode = false;
      options = o;
      originX = x;
      originY = y;
      // A row height of zero or less falls back to the font's line height.
      rowHeight = (byte)(defaultRowHeight > 0 ? defaultRowHeight : ScreenDraw.lineHeights[fontIndex]);
      columnCount = (byte)numColumns;
      totalHeight = columnCount * rowHeight;
      selectedColumn = (byte)startColumn;
      // Centers the rows in a 149-pixel-high area, e.g. y=20 with 4 rows of 20 gives totalHeight
      // 80 and originY = 20 + ((149-20-80)>>1) = 44.
      originY = y + (149 - originY - totalHeight >> 1);
      // When the rows would run past 149, rowHeight shrinks to fit, and the second centering uses
      // the shifted originY with the totalHeight from the original row height.
      if(originY + rowHeight * numColumns > 149) {
         rowHeight = (byte)((149 - originY) / numColumns - 1);
         originY = y + (149 - originY - totalHeight >> 1);
      }

      confirmed = false;
      moved = false;
      changed = false;
      maxWidth = (short)colWidth;
      fontId = (byte)fontIndex;
      alignment = (byte)align;
      selectedIndices = new byte[columnCount];

      for(int i = 0; i < columnCount; ++i) {
         if(o[i] != null) {
            selectedIndices[i] = 0;
         }
      }

      // Cards start 128 pixels off their rest position and render eases them in.
      slideOffset = 128;
      // In board mode keys 2/3 (alt 13/15) cycle options and 0/1 (alt 11/17) change rows;
      // configureLive swaps these two roles.
      decKey = 2;
      incKey = 3;
      decAltKey = 13;
      incAltKey = 15;
      leftKey = 0;
      rightKey = 1;
      leftAltKey = 11;
      rightAltKey = 17;
   }

   /**
    * Fields not set here, such as alignment, keep whatever a previous call left, and render still
    * reads alignment in live mode.
    */
   public static void configureLive(byte[][] o, int x, int y, int startColumn, int numColumns, int itemX, int itemY, int width, int fontIndex) {
      liveMode = true;
      options = o;
      originX = x;
      originY = y;
      selectedColumn = (byte)startColumn;
      ColumnBoard.itemX = (short)itemX;
      ColumnBoard.itemY = (short)itemY;
      maxWidth = (short)width;
      fontId = (byte)fontIndex;
      columnCount = (byte)numColumns;
      confirmed = false;
      moved = false;
      changed = false;
      selectedIndices = new byte[columnCount];
      leftKey = 2;
      rightKey = 3;
      leftAltKey = 13;
      rightAltKey = 15;
      decKey = 0;
      incKey = 1;
      decAltKey = 11;
      incAltKey = 17;
   }

   public static void advance() {
      // Both flags are cleared on each call, so they only report this frame's input.
      moved = false;
      changed = false;
      if(!confirmed) {
         // Left takes priority over right, and options only cycle when no row move happened; the
         // selected row's option array must be non-null. Moves wrap, e.g. 3 rows at row 0 moving
         // left gives (3+0-1)%3 = 2.
         if(!GameCanvas.isKeyPressed(leftKey, true) && !GameCanvas.isKeyPressed(leftAltKey, true)) {
            if(!GameCanvas.isKeyPressed(rightKey, true) && !GameCanvas.isKeyPressed(rightAltKey, true)) {
               // options only change while the column stays the same
               if(options[selectedColumn].length > 1) {
                  if(!GameCanvas.isKeyPressed(decKey, true) && !GameCanvas.isKeyPressed(decAltKey, true)) {
                     if(GameCanvas.isKeyPressed(incKey, true) || GameCanvas.isKeyPressed(incAltKey, true)) {
                        selectedIndices[selectedColumn] = (byte)((options[selectedColumn].length + selectedIndices[selectedColumn] + 1) % options[selectedColumn].length);
                        changed = true;
                     }
                  } else {
                     // Adding the length before subtracting keeps the modulo non-negative, e.g. 4
                     // options at index 0 gives (4+0-1)%4 = 3.
                     byte index = (byte)((options[selectedColumn].length + selectedIndices[selectedColumn] - 1) % options[selectedColumn].length);
                     if(index != selectedIndices[selectedColumn]) {
                        selectedIndices[selectedColumn] = index;
                        changed = true;
                     }
                  }
               }
            } else {
               selectedColumn = (byte)((columnCount + selectedColumn + 1) % columnCount);
               moved = true;
            }
         } else {
            selectedColumn = (byte)((columnCount + selectedColumn - 1) % columnCount);
            moved = true;
         }

         // Keys 4, 5 and 14 confirm, except that with autoRepeat set and more than one option they
         // step the option forward with wraparound and never confirm.
         if(GameCanvas.isKeyPressed((byte)4, true) || GameCanvas.isKeyPressed((byte)5, true) || GameCanvas.isKeyPressed((byte)14, true)) {
            if(autoRepeat && options[selectedColumn].length != 1) {
               selectedIndices[selectedColumn] = (byte)((options[selectedColumn].length + selectedIndices[selectedColumn] + 1) % options[selectedColumn].length);
               changed = true;
            } else {
               confirmed = true;
            }
         }
      }

      // Resetting before the increment leaves the counter at 1 on the frame of a change.
      if(moved || changed) {
         frameCounter = 0;
      }

      ++frameCounter;
      if(liveMode) {
         // render reads liveColumn, so it only follows the selection after advance has run.
         liveColumn = selectedColumn;
      }

   }

   public static void render(Graphics g) {
      if(liveMode) {
         ScreenDraw.drawText(g, fontId, GameLoop.messages[options[liveColumn][selectedIndices[liveColumn]]], itemX, itemY, 0, maxWidth, frameCounter);
         // On row 0, once frameCounter passes the message length minus one, a small "TM" is drawn
         // above and right of the text's center, placed from half the text width in font 3.
         if(liveColumn == 0 && frameCounter > GameLoop.messages[options[liveColumn][selectedIndices[liveColumn]]].length() - 1) {
            ScreenDraw.drawText(g, 0, "TM", itemX - 5 + (ScreenDraw.textWidth(3, GameLoop.messages[options[liveColumn][selectedIndices[liveColumn]]], 2) >> 1), itemY - (ScreenDraw.fontHeights[3] >> 2) - 3 - 3, 2, maxWidth, frameCounter);
         }

         // The two appended spaces pad the measured width so the selectors sit clear of the text;
         // each then sits 11 pixels plus a bobbing 0 to 9 (tickCount%40/4) beyond its half-width.
         int halfWidth = ScreenDraw.textWidth(fontId, GameLoop.messages[options[liveColumn][selectedIndices[liveColumn]]] + "  ", alignment) >> 1;
         drawSelector(g, itemX - halfWidth - 8 - GameLoop.tickCount % 40 / 4 - 3, itemY, ResultScreen.lineHeight - (ResultScreen.lineHeight >> 2), 0);
         drawSelector(g, itemX + halfWidth + 8 + GameLoop.tickCount % 40 / 4 + 3, itemY, ResultScreen.lineHeight - (ResultScreen.lineHeight >> 2), 1);
      } else {
         // Subtracting a third plus one eases the slide and lands exactly on 0, e.g. 128, 85, 56,
         // 37, 24, 15, 9, 5, 3, 1, 0.
         if(slideOffset > 0) {
            slideOffset -= slideOffset / 3 + 1;
         }

         int index = 0;
         int y = originY;

         for(int col = 0; col < columnCount; ++col) {
            // even rows slide in from the right, odd rows from the left
            int x = originX + (col % 2 == 0?slideOffset:-slideOffset);
            drawCard(g, x, y, index, col == selectedColumn);
            ScreenDraw.drawText(g, fontId, GameLoop.messages[options[col][selectedIndices[col]]], x, y, alignment, maxWidth, -1);
            // The arrows show on three of every four ticks, which makes them blink, and only when
            // the row has more than one option.
            if(col == selectedColumn && (GameLoop.tickCount & 3) >= 1 && options[col].length > 1) {
               int halfWidth = ScreenDraw.textWidth(fontId, GameLoop.messages[options[col][selectedIndices[col]]] + "  ", alignment) >> 1;
               ScreenDraw.drawSprite(16, x - halfWidth, y, 0, 0);
               ScreenDraw.drawSprite(17, x + halfWidth, y, 0, 0);
            }

            y += rowHeight;
            ++index;
         }
      }

   }

   private static void drawCard(Graphics g, int centerX, int centerY, int colorIndex, boolean selected) {
      // Trimming a quarter of the line height leaves a gap between cards. Each card is 108 pixels
      // wide and centered on both axes, with an inner border inset 2 pixels in the pair's bright
      // or dark color.
      int height = rowHeight - (ScreenDraw.lineHeights[fontId] >> 2);
      int y = centerY - (height >> 1);
      int colorSet = colorIndex % colorPairs.length;
      g.setColor(selected?5592405:3355443);
      g.fillRoundRect(centerX - 54, y, 108, height, 6, 6);
      g.setColor(selected?colorPairs[colorSet][0]:colorPairs[colorSet][1]);
      g.drawRoundRect(centerX - 54 + 2, y + 2 - 1, 108 - 4, height - 4 + 1, 6, 6);
   }

   public static void drawSelector(Graphics g, int x, int y, int height, int style) {
      int halfHeight = height >> 1;
      int pulse;
      // pulse is a triangle wave from 0 to 16 and back over 32 ticks, e.g. tick 20 gives 32-20 =
      // 12.
      if((pulse = GameLoop.tickCount % 32) > 16) {
         pulse = 32 - pulse;
      }

      int coreSize = height / 3;
      int insetSize = coreSize - coreSize / 3;
      int i;
      // styles 0 and 1 point horizontally, 2 and 3 vertically
      if(style < 2) {
         // Each pass draws a one-pixel strip two pixels shorter and one step further along,
         // forming a triangle whose shade darkens toward the tip and with pulse. For example,
         // height 12 gives 6 strips, a core of 4 and an inset of 3.
         for(i = 0; i < halfHeight; ++i) {
            int shade = 180 - (i + pulse << 1);
            g.setColor(shade, shade, shade);
            g.fillRect(x + signs[style] * i, y - halfHeight + i, 1, height - (i << 1));
         }
      } else {
         for(i = 0; i < halfHeight; ++i) {
            int shade = 180 - (i + pulse << 1);
            g.setColor(shade, shade, shade);
            g.fillRect(x - halfHeight + i, y + signs[style] * i, height - (i << 1), 1);
         }
      }

      g.setColor(100, 100, 100);
      g.fillRect(x - (coreSize >> 1), y - (coreSize >> 1), coreSize, coreSize);
      g.setColor(colorPairs[style][0]);
      g.drawRect(x - (insetSize >> 1), y - (insetSize >> 1), insetSize, insetSize);
   }

   public static void setOption(int column, int index) {
      // The index is stored without a range check, and render later uses it to index
      // options[column].
      selectedIndices[column] = (byte)index;
   }
}
