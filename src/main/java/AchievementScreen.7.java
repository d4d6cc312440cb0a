/*
 * Draws the pieces of a scoring screen on a 240x320 canvas: a layered animated backdrop, a row of
 * score cells, a cursor cell, score and name boxes, a blinking gain label, progress circles,
 * rounded panels and numbered tiles. drawBackground is the main entry; its layer bitmask picks
 * which parts are drawn, and the order of its checks sets the stacking order. Everything reads the
 * shared static arrays by the same cell index, so each array must hold an entry for every index
 * drawn. Each step that narrows the clip sets it back to the full screen afterwards, so later
 * draws never inherit a narrowed clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AchievementScreen {

    // ── Booleans ─────────────────────────────────────────────────────────────
    public static boolean enabled;
    /**
     * changed[i] turns on the blinking gain label above cell i's score box.
     */
    public static boolean muted, changed[];
    public static boolean fullscreen;

    // ── Strings ──────────────────────────────────────────────────────────────
    public static String name[];

    // ── Integers ─────────────────────────────────────────────────────────────
    public static int counter;
    public static int timer;
    public static int stepCount;
    public static int roundCount;

    /**
     * Text in the top box under each cell when gameMode is not 2.
     */
    public static int scores[];
    /**
     * Text in the top box instead of scores when gameMode is 2.
     */
    public static int durations2[];
    /**
     * Signed amount shown in the blinking label; positive values get a leading plus.
     */
    public static int gainAmounts[];
    /**
     * Raises a type 0 cell's sprite id by 6 per count, and picks sprite 21 plus the count for type
     * 1 cells.
     */
    public static int hitTimes[];
    public static int cellSpriteIds[];      // sprite id per cell

    public static int gameMode;
    public static int slotX[] = new int[4];
    /**
     * When gameMode is 2, an entry of 2 selects the smaller sprite-id step for that cell.
     */
    public static int iconIds[] = new int[4];

    /**
     * Values above 18 move the blinking label down from its resting spot.
     */
    public static int flashTimers[];
    /**
     * Vertical shift added to every y coordinate in a cell's score and name boxes.
     */
    public static int boxShiftY[];

    /**
     * Index of the cursor cell while muted is set; currentEntry is used otherwise.
     */
    public static int dialogX;
    public static int backdropIndex;        // color set used for the backdrop

    public static int columnWidth;          // number of cells in the row
    public static int currentEntry;
    /**
     * Entry 0 is the plain tile background and entry 1 the selected one.
     */
    public static Image images[];
    /**
     * Values 4 and 10 hide the cursor cell; 4 also turns on the gradient under the bar; 1 and 5
     * pin the bar near the bottom outside state 31.
     */
    public static byte categoryIndex;
    public static int firstSlot;
    /**
     * Cells are centred vertically at rowTop plus twice midY.
     */
    public static int rowTop;
    public static int midY;                 // tile size
    /**
     * Added to the time elapsed since startTime to give the clock that drives the fade.
     */
    public static long bonusMillis;
    public static long startTime;

    // ── Tables ───────────────────────────────────────────────────────────────
    public static final byte frameIds[] = {64, 65, 66, 67, 68, 69, 70, 71, 66, 67, 68, 69, 70, 71, 72, 73};
    public static final int animFrames[][] = {{59, 60}, {61, 62}, {63, 64}, {66, 67}, {68, 67}, {69, 70}, {71, 72, 73}, {74},
            {75}, {76, 77}, {78, 79}, {80, 81}, {82, 83, 84}, {74}, {82, 85, 86}, {87, 88, 89, 90}};
    /**
     * Rows of x, y, width and height. The box loop reads three groups at rows i, i + 6 and i + 12.
     */
    public static final short boxLayout[][];
    /**
     * The row is chosen by frameCounter modulo the row count, so the colours change every frame;
     * the column is the box number.
     */
    public static final int colorFrames[][];
    public static final short levelBounds[][];   // angle pairs of the rotating rays
    /**
     * Row backdropIndex gives the ray backdrop's fill colour in column 0 and its ray colour in
     * column 1.
     */
    public static final int bannerPalette[][];

    // ── Layout ───────────────────────────────────────────────────────────────
    public static final int boxSize;
    public static final int halfBoxSize;
    public static final int cellSize;
    public static final int floorH;
    public static final int ceilingY;
    public static final int barLength;
    public static final int baseLineH;
    public static final int barWidth;
    public static final int barHeight;
    public static final int barX;
    public static final int barTopY;
    public static final int barBottomOffset;

    // ── .: custom render :. ──────────────────────────────────────────────────
    private static final void drawProgressCircle(Graphics g, String s, int x, int y, int backColor, int arcColor, int value, int max) {

        // Maps value onto degrees, for example value 3 of max 4 gives 270. max must be nonzero,
        // because integer division by zero throws.
        int angle = 360 * value / max;

        // draw background circle
        g.setColor(angle == 360 ? arcColor : backColor);
        // Equal arc width and height on a square make a circle, inset one pixel. At 360 degrees
        // this whole disc is already arcColor, so no arc is needed.
        g.fillRoundRect(x - halfBoxSize + 1, y - halfBoxSize + 1, boxSize - 2, boxSize - 2, boxSize - 2, boxSize - 2);

        // draw arc
        if (angle > 0 && angle < 360) {

            g.setColor(arcColor);
            // In MIDP, arc angles run counterclockwise from three o'clock, so starting at 90 makes
            // the filled sector grow from twelve o'clock.
            g.fillArc(x - halfBoxSize + 1, y - halfBoxSize + 1, boxSize - 2, boxSize - 2, 90, angle);
        }

        // draw icon in the middle
        Gfx.drawSprite(50, x, y, 0, 0);

        // draw text in the middle
        if (s != null)
            Gfx.drawText(g, 0, s, x, y, 1, 3, -1);
    }

    // ── .: manipulate :. ─────────────────────────────────────────────────────
    private static final void drawRays(Graphics g, int x, int y, int w, int h, int rate, int backColor, int rayColor) {

        // The radius is the sum of the half sizes, so it exceeds the half-diagonal (280 against
        // 200 for 240x320) and the rays reach past the clip on every side.
        final int halfW = w / 2, halfH = h / 2, radius = halfW + halfH;
        // Two passes turn in opposite directions. With rate 2 at frame 10, the phase is 20, this
        // pass uses 492 and the second pass uses 20.
        final int firstPhase = 512 - (Game.frameCounter * rate) % 512;
        int secondPhase = 0;

        // set clip
        g.setClip(x, y, w, h);

        // fill background
        g.setColor(backColor);
        g.fillRect(x, y, w, h);

        // center
        final int cx = x + halfW;
        final int cy = y + halfH;

        // Each even row holds a start and an end angle in table steps (512 per turn), and odd rows
        // are skipped. Every ray is a triangle from the centre.
        for (int i = 0; i < levelBounds.length; i += 2) {

            // The x index is shifted by 127 steps, about a quarter turn, so x follows the
            // cosine-like term and y the sine. The shift right by 16 treats the table entries as
            // 16-bit fixed-point fractions.
            Gfx.fillTriangle(g, cx, cy, cx + (radius * Gfx.sinTable[((levelBounds[i][0] + firstPhase + 127) % 512)] >> 16),
                             cy + (radius * Gfx.sinTable[((levelBounds[i][0] + firstPhase) % 512)] >> 16),
                             cx + (radius * Gfx.sinTable[((levelBounds[i][1] + firstPhase + 127) % 512)] >> 16),
                             cy + (radius * Gfx.sinTable[((levelBounds[i][1] + firstPhase) % 512)] >> 16), rayColor);
        }

        secondPhase = ((Game.frameCounter * rate) % 512);

        for (int i = 0; i < levelBounds.length; i += 2) {

            Gfx.fillTriangle(g, cx, cy, cx + (radius * Gfx.sinTable[((levelBounds[i][0] + secondPhase + 127) % 512)] >> 16),
                             cy + (radius * Gfx.sinTable[((levelBounds[i][0] + secondPhase) % 512)] >> 16),
                             cx + (radius * Gfx.sinTable[((levelBounds[i][1] + secondPhase + 127) % 512)] >> 16),
                             cy + (radius * Gfx.sinTable[((levelBounds[i][1] + secondPhase) % 512)] >> 16), rayColor);
        }

        // reset clip
        g.setClip(0, 0, 240, 320);
    }

    // ── .: graphics :. ─────────────────────────────────────────── ─────────────
    public static final void drawPanel(Graphics g, int x, int y, int width, int height) {

        // 3d like
        g.setColor(0x3673D7);
        // Lighter outline, 3 pixels larger on every side, visible around the two halves drawn
        // next.
        g.fillRoundRect(x - 3, y - 3, width + (3 << 1), height + (3 << 1), 15, 15);

        // set bar clip
        g.setClip(x, y, width, height >> 1);

        // draw top bar
        g.setColor(0x0C214C);
        g.fillRoundRect(x, y, width, height, 15, 15);

        // draw bottom box
        g.setClip(x, y + (height >> 1), width, height >> 1);

        g.setColor(0x051540);
        g.fillRoundRect(x, y, width, height, 15, 15);

        // reset clip
        g.setClip(0, 0, 240, 320);

        // draw middle band
        g.fillRoundRect(x, y + (height >> 1) - 8, width, 16, width, 16);
    }

    // ── .: draw numbered tile :. ─────────────────────────────────────────────
    private static final void drawTile(Graphics g, int x, int y, int number, boolean selected) {

        // draw tile background
        final int imageIndex = selected ? 1 : 0;
        // Only the image picked by selected is drawn; both must be loaded.
        g.drawImage(images[imageIndex], x, y + 1, 0);

        // draw tile number (edge)
        g.setColor(Palette.colorPairs[number][selected ? 0 : 1]);
        // Two rects, each inset on a different axis, give a border with notched corners.
        g.drawRect(x + 3, y + 4, midY - 7, midY - 9);
        g.drawRect(x + 4, y + 3, midY - 9, midY - 7);

        // draw tile number
        Gfx.drawText(g, 1, String.valueOf(number + 1), x + (midY >> 1) + 1, y + (midY >> 1) + 1, 0, 3, -1);

        // draw gradient edges above and below
        drawGradientBar(g, x, y, 148, 1, 0x193B72, 0x3673D7, 0);
        // The lower edge uses reversed colours and type 1, so it steps down from its top row and
        // mirrors the upper edge.
        drawGradientBar(g, x, y + midY - 1, 148, 1, 0x3673D7, 0x193B72, 1);
    }

    // ── .: render :. ─────────────────────────────────────────── ─────────────
    private static final void drawBackground(Graphics g, int x, int layer) {

        /* BACKGROUND ****************************************************************************/

        if ((layer & 0x01) != 0) {

            // Offset cycles through 0 up to the sprite width; the copies one width to each side
            // cover the gaps while it scrolls.
            final int offset = (Game.frameCounter % Gfx.spriteInfo[41][3]);

            // scrolling background
            Gfx.drawSprite(41, offset, 0, 0, 0);
            Gfx.drawSprite(41, offset - Gfx.spriteInfo[41][3], 0, 0, 0);
            Gfx.drawSprite(41, offset + Gfx.spriteInfo[41][3], 0, 0, 0);

            // fill the bottom
            g.setColor(0x040A2A);
            g.fillRect(0, 320 - (320 - Gfx.spriteInfo[41][4]), 240, 320 - Gfx.spriteInfo[41][4]);
        }

        // draw rotating rays
        if ((layer & 0x02) != 0)
            drawRays(g, x, 0, 240, 320, 2, bannerPalette[backdropIndex][0], bannerPalette[backdropIndex][1]);

        // draw scrolling sprites
        if ((layer & 0x04) != 0) {

            // Wrap ranges are widened by the sprite size so a copy leaves the screen fully before
            // it wraps.
            final int levelWidth = 240 + Gfx.spriteInfo[46][3];
            final int levelHeight = 240 + Gfx.spriteInfo[46][4];

            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++)

                    // 2 x 2
                    Gfx.drawSprite(46, ((levelWidth / 2 * i) + (30 * (j % 2)) + Game.frameCounter) % levelWidth,
                              ((levelHeight / 2 * j) + Game.frameCounter) % levelHeight, 0, 0);
            }
   	    }

        // draw swaying beams
        if ((layer & 0x08) != 0) {

            g.setColor(0x888822);

            // Triangle wave from 0 to 60. At frame 40, 80 mod 120 is 80, not below 60, so sway0 =
            // 60 - 80 mod 60 = 40.
            final int sway0 = ((Game.frameCounter << 1) % 120 < 60 ? (Game.frameCounter << 1) % 120 : 60 - ((Game.frameCounter << 1) % 60));
            final int sway1 = ((Game.frameCounter << 1) % 180 < 90 ? (Game.frameCounter << 1) % 180 : 90 - ((Game.frameCounter << 1) % 90));
            final int sway2 = ((Game.frameCounter << 1) % 180 < 90 ? (Game.frameCounter << 1) % 180 : 90 - ((Game.frameCounter << 1) % 90));

            // draw beams
            g.fillTriangle(60, -80, 60 + sway0, 160, 60 + sway0 + 24, 160);   // one
            g.fillTriangle(120, -80, 30 + sway1, 240, 30 + sway1 + 17, 240);  // two - smaller
            g.fillTriangle(210, -80, 210 - sway2, 240, 210 - sway2 + 17, 240);// three - smaller

            // fill the bottom
            g.setColor(0x040A2A);
            g.fillRect(0, 240, 240, 80);
        }

        // draw grid
        if ((layer & 0x20) != 0) {

            // draw vertical bars
            g.setColor(0x222222);
            g.fillRect(x + 80, 0, 3, 320);
            g.fillRect(x + 160, 0, 3, 320);

            // draw horizontal bars
            g.fillRect(x, 93, 240, 3);
            g.fillRect(x, 186, 240, 3);

            // draw top strip
            g.fillRect(x, 0, 240, 20);

            // draw marks
            Gfx.drawSprite(40, x, 360, 0, 0);
        }

        // draw boxes
        if ((layer & 0x10) != 0) {

            // draw 3d boxes
            Gfx.drawSprite(48, x, 0, 0, 0);

            // draw boxes
            for (int i = 0; i < boxLayout.length / 3; i++) {

                g.setColor(colorFrames[Game.frameCounter % colorFrames.length][i]);
                g.fillRoundRect(x + boxLayout[i][0], boxLayout[i][1], boxLayout[i][2], boxLayout[i][3], boxLayout[i][2], boxLayout[i][3]);
                g.fillRoundRect(x + boxLayout[i + 6][0], boxLayout[i + 6][1], boxLayout[i + 6][2], boxLayout[i + 6][3], boxLayout[i + 6][2], boxLayout[i + 6][3]);
                g.fillRoundRect(x + boxLayout[i + 12][0], boxLayout[i + 12][1], boxLayout[i + 12][2], boxLayout[i + 12][3], boxLayout[i + 12][2], boxLayout[i + 12][3]);
            }
        }

        /****************************************************************************** BACKGROUND */

        // draw all the tiles of the row
        if ((layer & 0x40) != 0) {

            // Mode 0 centres one cell at x + 120. Other modes space columnWidth cells evenly; 3
            // cells sit at x + 60, 120 and 180.
            if (gameMode == 0)

                // draw single cell
                drawCell(g, 0, firstSlot, x + 120, rowTop + (midY << 1), true);
            else
                // draw one cell per column
                for (int i = 0; i < columnWidth; i++)
                    drawCell(g, 0, i, x + (240 / (columnWidth + 1)) * (i + 1), rowTop + (midY << 1), true);
        }

        // draw currently selected tile
        if ((layer & 0x80) != 0) {

            // While muted, the cursor shows dialogX rather than the current entry.
            final int expectedIndex = (muted ? dialogX : currentEntry);

            // draw cursor tile
            if (!(categoryIndex == 4 || categoryIndex == 10)) {

                final int cursorX = 194 + x;

                // Mode 2 raises the cursor cell to ceilingY instead of the row's line.
                if (gameMode == 2)
                    drawCell(g, 0, expectedIndex, cursorX, ceilingY, true);
                else
                    drawCell(g, 0, expectedIndex, cursorX, rowTop + (midY << 1), true);
            }
        }
    }

    /**
     * type 0 draws a row cell and type 1 a board-sized cell. Any other type draws no cell and
     * leaves both offsets at 0, so the bar is placed from the origin.
     */
    private static final void drawCell(Graphics g, int type, int index, int x, int y, boolean bar) {

        int xOffset = 0, yOffset = 0;

        if (type == 0 || type == 1) {

            final int size = (type == 0 ? cellSize : Board.gridSize);

            // clip area
            g.setClip(x - (size >> 1), y - (size >> 1), size, size);

            // vertical gradient background
            for (int j = 0; j < 10; j++) {

                // blend background colors
                g.setColor(Gfx.blendColor(0x3673D7, 0x0C214C, (j * 255 / 10)));

                // Ten bands; the extra pixel of height covers gaps left when size / 10 rounds
                // down.
                g.fillRect(x - (size >> 1), y - (size >> 1) + ((size * j) / 10), size, (size / 10) + 1);

            }

            if (type == 0) {

                // sprite id grows with the hit count
                cellSpriteIds[index] = 116;
                cellSpriteIds[index] += (6 * hitTimes[index]);

                if (Game.state == 13) {

                    if (fullscreen)
                        cellSpriteIds[index] += (Game.stateUpdates < 5 ? 2 : 3);
                    else
                        cellSpriteIds[index] += (Game.stateUpdates < 5 ? 4 : 5);
                } else if (Game.state == 29) {

                    cellSpriteIds[index] += (fullscreen ? 3 : 5);

                } else if (Game.frameCounter % 100 < 20) {

                    cellSpriteIds[index] += 1;
                }

                // In mode 2, state 31 after round 2 replaces the whole result: the step depends on
                // iconIds and stepCount instead of the game state.
                if (gameMode == 2 && Game.state == 31 && roundCount > 2) {

                    if (iconIds[index] == 2)

                        cellSpriteIds[index] = 116 + (6 * hitTimes[index]) + (stepCount < 5 ? 2 : 3);
                    else
                        cellSpriteIds[index] = 116 + (6 * hitTimes[index]) + (stepCount < 5 ? 4 : 5);
                }

                // Drawn at the clipped top-left corner, while type 1 gets the centre point.
                Gfx.drawSprite(cellSpriteIds[index], x - (size >> 1), y - (size >> 1), 0, 0);
            } else {

                Gfx.drawSprite(21 + hitTimes[index], x, y, 0, 0);
            }

            // draw border and reset clip
            g.setColor(0x3673D7);
            g.drawRect(x - (size >> 1), y - (size >> 1), size - 1, size - 1);
            g.setClip(0, 0, 240, 320);

            xOffset = x;
            // The score bar hangs floorH below the cell's centre.
            yOffset = y + floorH;
        }

        // draw score bar
        if (bar) {

            final boolean withGradient = (gameMode == 2 || categoryIndex == 4);
            final boolean fixedBar = ((categoryIndex == 1 || categoryIndex == 5) && Game.state != 31);

            // A pinned bar ignores the cell position and uses a fixed height near the bottom of
            // the screen.
            yOffset = (fixedBar ? 320 - 40 - (baseLineH >> 1) - ((barBottomOffset + barHeight) >> 1) : yOffset);

            // horizontal gradient bar
            if (withGradient)
                drawGradientBar(g, x - (barLength >> 1), yOffset + (baseLineH >> 1), barLength, 4, 0x0C214C, 0x3673D7, 1);

            // draw cell/brick score
            drawScoreBar(g, index, xOffset, yOffset);
        }
    }

    private static final void drawScoreBar(Graphics g, int index, int x, int y) {

        // y arrives as the bar's baseline and is raised by half of baseLineH.
        y -= (baseLineH >> 1);

        // fill score and name boxes
        g.setColor(0x0C214C);
        g.fillRect(x + barX, y + barTopY + boxShiftY[index], barWidth, barHeight);
        g.fillRect(x + barX, y + barBottomOffset + boxShiftY[index], barWidth, barHeight);

        // top bar
        g.setColor(0xFFFFFF);
        // A wider, shorter rect plus an exact one give the outline softened corners.
        g.drawRect(x + barX - 1, y + barTopY + 1 + boxShiftY[index], barWidth + 1, barHeight - 2);
        g.drawRect(x + barX, y + barTopY + boxShiftY[index], barWidth - 1, barHeight);

        // bottom bar
        g.drawRect(x + barX - 1, y + barBottomOffset + 1 + boxShiftY[index], barWidth + 1, barHeight - 2);
        g.drawRect(x + barX, y + barBottomOffset + boxShiftY[index], barWidth - 1, barHeight);

        // draw score
        Gfx.drawText(g, 0, (gameMode == 2 ? String.valueOf(durations2[index]) : String.valueOf(scores[index])), x + 1, y + barTopY + (barHeight >> 1) + 1 + boxShiftY[index], 1, 3, -1);

        // draw name
        Gfx.drawText(g, 0, name[index], x + 1, y + barBottomOffset + (barHeight >> 1) + 1 + boxShiftY[index], 1, 3, -1);

        // draw fading sprite
        if (Game.state == 13) {

            int alpha = 255;
            int digitSize = 256;

            // calculate time spent till now
            long spentTime = (System.currentTimeMillis() - startTime + bonusMillis);

            // Full opacity for 2 seconds, then a linear fall: at 3000 ms, 255 - 255000 / 2000 =
            // 128.
            if (spentTime > 2000)
                // fade-out smoothly (2 seconds)
                alpha = (int) (255 - ((255 * (spentTime - 2000)) / 2000));

            // larger during the first updates
            if (Game.stateUpdates < 6)
                digitSize = 255 + ((6 - Game.stateUpdates) * 50);

            Gfx.drawSpriteScaled((fullscreen ? 53 : 54),  x + (cellSize >> 1), y + Gfx.yOffsets[0], digitSize, digitSize, alpha, 0);
        }

        if (changed[index]) {

            // blink
            int blinkFlag = 0;
            // Adding 512 to the anchor flags on two of every four frames makes the label blink.
            if ((Game.frameCounter % 4) < 2) blinkFlag = 512;

            int lineHeight = (barBottomOffset - barTopY) + 1;
            // The label rests one line-height above the top box. At flashTimers 22, it drops (22 -
            // 18) / 2 = 2 line-heights.
            int labelY = (y + barTopY) - lineHeight + 2;

            if (flashTimers[index] > 18)
                labelY = labelY + (lineHeight * (flashTimers[index] - 18) / 2);

            g.setColor(0x0C214C);
            g.fillRect(x + barX, labelY, barWidth, barHeight);

            // top bar
            g.setColor(0xFFFFFF);
            g.drawRect(x + barX - 1, labelY + 1, barWidth + 1, barHeight - 2);
            g.drawRect(x + barX, labelY, barWidth - 1, barHeight);

            // Negative amounts keep their own minus sign, and zero shows as 0 with no sign.
            Gfx.drawText(g, 0, new StringBuffer().append(gainAmounts[index] > 0 ? "+" : "").append(gainAmounts[index]).toString(), x, labelY + (barHeight >> 1) + 1, 1, (3 | blinkFlag), -1);
        }
    }

    // ── .: manipulate :. ─────────────────────────────────────────── ─────────────
    private static final void drawGradientBar(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, int type) {

        // horizontal gradient
        final int step = width / 10;

        // draw horizontal gradient
        for (int i = 1; i < 8 + 1; i++) {

            // Segments 1 to 8 cover from 10% to 90% of the width, with blend weights from 25 to
            // 204. The outer tenths are left for the end caps.
            g.setColor(Gfx.blendColor(fromColor, toColor, 255 * i / 10));
            g.fillRect(x + (width * i / 10), y, step + 1, height);
        }

        // Type 0 caps step in from the bottom row up, and other types from the top row down. Each
        // row is one pixel shorter, giving slanted ends: fromColor on the left, toColor on the
        // right ending at x + width - 1.
        if (type == 0) {

            // left side of the horizontal bar
            for (int i = 0; i < height; i++) {

                g.setColor(fromColor);
                g.fillRect(x + i + 1, y + height - i - 1, (step - i), 1);

                g.setColor(toColor);
                g.fillRect((x - step) + width - 1, y + height - i - 1, step - i, 1);
            }
        } else {

            for (int i = 0; i < height; i++) {

                // left side of the horizontal bar
                g.setColor(fromColor);
                g.fillRect(x + i + 1, y + i, (step - i), 1);

                // right side of the horizontal bar
                g.setColor(toColor);
                g.fillRect((x - step) + width - 1, y + i, step - i, 1);
            }
        }
    }

} // end of class
