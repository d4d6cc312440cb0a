/*
 * Loads sprite-sheet images on demand and draws sprites, bitmap-font text, tiled shading,
 * gradients and blended colours within the 176x220 screen clip. Callers build a bitset of wanted
 * sheet indices with clearLoaded, markLoaded or setLoaded. loadMarked then drops sheets that are
 * no longer wanted, loads newly wanted ones in descending cost order, and rolls the request into
 * prevLoaded. init must run before any loading or text call, because it builds glyphMetrics,
 * priorities, imageSizes and imageCache from the static tables. Text is drawn one glyph at a time
 * by clipping to the glyph's rectangle on a font sheet, with charIndex turning character codes
 * into glyph indices.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer
{

    // bitsets of sprite sheets: loaded by the previous call / requested for the next one
    public static int[] prevLoaded = new int[4];
    public static int[] loaded     = new int[4];
    /**
     * Number of distinct bits set through markLoaded; a bit that is already set is not counted
     * again. loadMarked sizes its id and priority arrays from this value, so it must equal the
     * number of set bits.
     */
    public static int   loadedCount;

    /**
     * Medal images stay null until loadMedals creates them, and drawMedal hands them straight to
     * drawImage.
     */
    public static Image goldMedal    = null;
    public static Image silverMedal  = null;
    public static Image bronzeMedal  = null;

    /**
     * Number of sheet slots, copied from imagePaths.length by init; it also bounds every bitset
     * scan in loadMarked.
     */
    public static byte  sheetCount;
    /**
     * Width and height of each sheet, written by loadImage only when a sheet loads successfully.
     */
    public static short[][] imageSizes;
    /**
     * Frames per sheet; null means the sheet is not loaded, and drawSprite then draws nothing.
     * loadMarked always stores a one-element array, so sheets loaded there only have frame 0.
     */
    public static Object[][] imageCache;
    /**
     * Working copy of imageCosts made by init; loadMarked loads requested sheets in descending
     * order of this value.
     */
    public static int[] priorities;
    /**
     * Set before each forced repaint in loadMarked: it starts at 0 of 1, then counts sheets up to
     * loadTotal, which becomes loadedCount.
     */
    public static int   loadProgress;
    public static int   loadTotal;
    /**
     * Turned on by loadMarked once more than one earlier call has completed, and turned off again
     * when that call ends.
     */
    public static boolean showProgress;
    public static int idleFrames;

    /**
     * Counts completed loadMarked calls, not drawn frames.
     */
    public static int loadCount;

    /**
     * Indexed [font][glyph]. Slot 0 is the glyph's x within its block, 1 its width, 2 the block's
     * vertical offset in the sheet, 3 the clip height, and 4 the downward shift (fontHeight minus
     * the block's second size).
     */
    public static short[][][] glyphMetrics;
    /**
     * Written by charIndex only for accented letters. drawText uses it to pick the fontOffsets row
     * for the accent glyph, so it always reflects the most recent charIndex call.
     */
    public static int glyphGroup;

    /**
     * Per-font values derived in the static block from fontBlockSizes: baseline and height come
     * from the first block, and the maxima come from all blocks.
     */
    public static byte[] fontBaseline;
    public static byte[] fontHeight;
    public static byte[] fontMaxWidth;
    public static byte[] fontMaxHeight;

    /**
     * Target for drawSprite. It starts null, so drawSprite's catch absorbs every draw until
     * setGraphics is called; drawText swaps it temporarily and restores it.
     */
    public static Graphics currentGraphics = null;

    /**
     * Filled by wrapText, with null after the last line, so at most 26 lines fit; lineAlign holds
     * the per-line alignment taken from the source text.
     */
    public static String[] textLines = new String[26];
    public static byte[] lineAlign = new byte[26];
    public static byte lineCount;
    /**
     * Running character total that drawWrappedText uses to cut text off at charLimit.
     */
    public static short charTotal;

    
    /**
     * Position is the sheet index used by the bitsets, imageFlags, imageCosts, imageCache and the
     * first element of every spriteDefs row.
     */
    public static String[] imagePaths = {
        "/LogoTyphon.png",
        "/LogoPlayerX.png",
        "/BUZZ_logo.png",
        "/BUZZ_title.png",
        "/Splash.png",
        "/FNT_Small.png",
        "/FNT_Medium.png",
        "/FNT_Medium.png",
        "/FNT_Medium.png",
        "/GUI_Elems.png",
        "/GUI_Frame.png",
        "/BUZZ_Select.png",
        "/GUI_Hud.png",
        "/BUZZ_buzz.png",
        "/BUZZ_wheel.png",
        "/BUZZ_Bomb1.png",
        "/BUZZ_pie.png",
        "/BUZZi_timebuilder.png",
        "/BUZZi_hotchair.png",
        "/BUZZi_pointpicker.png",
        "/BUZZi_fastfinger.png",
        null,
        "/BUZZi_bomb.png",
        "/BUZZi_piefight.png",
        null,
        "/BUZZ_icons.png",
        "/BUZZ_piesight.png",
        "/BUZZ_medals.png",
        "/BUZZ_tip.png",
        "/GMG/img0.png",
        "/GMG/img1.png",
        "/GMG/img2.png",
        "/GMG/imgt.png",
    };
    /**
     * A set 2 bit makes loadImage copy the decoded picture into a new mutable image of the same
     * size.
     */
    public static byte[] imageFlags = {0,0,1,0,0,0,0,0,0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,2,2,2,2,};

    /**
     * Initial load priorities; after sorting, higher values load earlier.
     */
    public static int[] imageCosts = {5940,4059,2850,0,0,2184,2184,2184,2184,1224,6912,3400,280,2886,0,1764,2400,3132,2916,0,3024,0,2916,3078,0,0,870,1452,0,0,0,0,0,};

    /**
     * One row per sprite id: {sheet}, {sheet, x, y, w, h} or {sheet, x, y, w, h, anchorX,
     * anchorY}. The row length picks the drawing mode, and null rows must not be drawn. Example:
     * row 0 drawn at (64,80) clips to (19,47), size 90x66.
     */
    public static short[][] spriteDefs = {
        { 0 , 0 , 0 , 90 , 66 , 45 , 33},
        { 1 , 0 , 0 , 123 , 33 , 61 , 16},
        { 2 , 0 , 0 , 57 , 50 , 28 , 25},
        { 3 , 0 , 0 , 25 , 24 , 12 , 12},
        { 4 },
        { 5 },
        { 6 },
        { 6 },
        { 6 },
        { 9 , 21 , 0 , 7 , 9 , 0 , 8},
        { 9 , 28 , 0 , 10 , 10 , 9 , 9},
        { 9 , 14 , 0 , 7 , 8 , 6 , 7},
        { 9 , 46 , 0 , 10 , 8 , 0 , 7},
        { 9 , 38 , 0 , 8 , 6 , 7 , 5},
        { 9 , 0 , 0 , 6 , 4 , 2 , 2},
        { 9 , 0 , 4 , 6 , 4 , 2 , 1},
        { 9 , 6 , 0 , 4 , 6 , 2 , 2},
        { 9 , 10 , 0 , 4 , 6 , 0 , 2},
        { 10 , 0 , 0 , 16 , 160 , 4 , 0},
        { 10 , 16 , 0 , 38 , 160},
        { 11 , 0 , 25 , 24 , 25 , 12 , 12},
        { 11 , 44 , 0 , 24 , 25 , 12 , 12},
        { 11 , 0 , 0 , 19 , 25 , 10 , 12},
        { 11 , 24 , 25 , 24 , 25 , 12 , 12},
        { 11 , 23 , 0 , 21 , 25 , 10 , 12},
        { 11 , 49 , 25 , 19 , 25 , 10 , 12},
        { 11 , 4 , 29 , 16 , 16 , 8 , 8},
        { 11 , 48 , 4 , 16 , 16 , 8 , 8},
        { 11 , 2 , 4 , 16 , 16 , 8 , 8},
        { 11 , 28 , 29 , 16 , 16 , 8 , 8},
        { 11 , 25 , 3 , 16 , 16 , 6 , 8},
        { 11 , 51 , 29 , 16 , 16 , 6 , 8},
        null ,
        null ,
        { 12 , 48 , 0 , 18 , 18 , 9 , 9},
        { 12 , 0 , 0 , 95 , 17 , 0 , 9},
        { 12 , 0 , 0 , 48 , 13 , 0 , 7},
        { 12 , 66 , 0 , 8 , 7 , 7 , 6},
        { 12 , 66 , 7 , 8 , 10 , 4 , 5},
        { 14 , 0 , 0 , 92 , 89 , 46 , 45},
        null ,
        { 16 , 0 , 0 , 30 , 32 , 15 , 16},
        { 16 , 30 , 0 , 20 , 22 , 10 , 11},
        { 16 , 50 , 0 , 25 , 24 , 13 , 12},
        { 16 , 30 , 22 , 9 , 5 , 4 , 7},
        { 26 , 0 , 0 , 51 , 50 , 25 , 25},
        { 17 , 0 , 0 , 58 , 54 , 29 , 27},
        { 18 , 0 , 0 , 54 , 54 , 27 , 27},
        { 19 , 0 , 0 , 54 , 54 , 27 , 27},
        { 20 , 0 , 0 , 54 , 56 , 27 , 28},
        { 21 , 0 , 0 , 54 , 54 , 27 , 27},
        { 22 , 0 , 0 , 54 , 54 , 27 , 27},
        { 23 , 0 , 0 , 57 , 54 , 28 , 27},
        null ,
        { 25 , 0 , 0 , 22 , 22 , 11 , 11},
        { 25 , 22 , 0 , 22 , 22 , 11 , 11},
        { 25 , 44 , 0 , 22 , 22 , 11 , 11},
        { 25 , 66 , 0 , 22 , 22 , 11 , 11},
        { 25 , 88 , 0 , 22 , 22 , 11 , 11},
        { 25 , 110 , 0 , 22 , 22 , 11 , 11},
        { 27 , 44 , 0 , 22 , 22 , 11 , 11},
        { 27 , 22 , 0 , 22 , 22 , 11 , 11},
        { 27 , 0 , 0 , 22 , 22 , 11 , 11},
        { 13 , 0 , 0 , 37 , 78 , 18 , 72},
        { 28 , 0 , 0 , 18 , 18 , 9 , 9},
        null ,
        { 15 },
        { 29 },
        { 30 },
        { 31 },
        { 32 },

    };

    /**
     * spriteDefs index of each font's sheet. Font 1 maps to spriteDefs[6], which is {6}, giving
     * sheet 6.
     */
    public static final byte[] fontSpriteIds   = {5, 6, 6, 6};
    /**
     * Per font and per block: element 0 is the block's row height, which is summed into glyph y
     * offsets and used as the clip height; element 1 is subtracted from fontHeight to shift glyphs
     * down. Block counts match glyphWidths for each font.
     */
    public static final byte[][][] fontBlockSizes = {
        {{5,5},{6,5},{6,5},{8,6},{8,6},{6,6}},
        {{7,6},{7,6},{10,7},{10,7},{9,6},{11,8},{11,9},{9,7},{7,7}},
        {{9,9},{9,9},{11,9},{11,9},{11,9},{13,11},{12,9},{12,11},{9,9}},
        {{14,14},{17,16}},
    };
    /**
     * Per font and per glyphGroup: the (x, y) shift applied before drawing the accent glyph of an
     * accented letter.
     */
    public static final short[][][] fontOffsets = {
        {{0,-2},{0,-2},{-1,-2},{0,-2},{0,-2},{0,-1},{0,-1},{-1,-1},{0,-1},{0,-1},{0,-3},{-1,-1},{0,-3},{-1,-1},{0,-3},{-1,-1},{0,-3},{-1,-1},{0,-3},{-1,-1},{0,-3},{-1,-1}},
        {{1,-2},{0,-2},{-2,-2},{1,-2},{1,-2},{0,-1},{0,-1},{-2,-1},{0,-1},{-1,-1}},
        {{0,-3},{-1,-3},{-3,-3},{0,-3},{0,-3},{-1,-1},{-1,-1},{-4,-1},{-1,-1},{-1,-1}},
        {{1,-3},{-1,-3},{-2,-3},{1,-3},{0,-3},{0,0},{0,0},{-2,0},{0,0},{0,0}},
    };

    /**
     * Per font and per block, these are cumulative x positions: glyph k spans w[k] to w[k+1], so a
     * block with n entries holds n-1 glyphs. Example: font 0, block 0, glyph 0 is at x 0 with
     * width 3.
     */
    public static final short[][][] glyphWidths = {
        { // font 0 group 0-5
         {0,3,6,9,12,15,18,21,24,25,28,31,34,39,43,46,49,53,56},
         {0,3,6,9,12,17,20,23,26,29,32,35,38,41,44,47,50,51,53,56},
         {0,1,6,9,12,15,18,20,23,26,29,32,37,40,43,46,49,51,54},
         {0,3,7,10,13,16,19,22,26,29,32,35,38,39,42,44,46,47,48,52,53,54},
         {0,3,7,8,11,14,15,20,23,26,29,32,35,36,39,42,45,50,54},
         {0,3,6,10,14,19,21},
        },
        { // font 1 group 0-8
         {0,8,15,21,28,34,40,47,53,55,60,67,72},
         {0,8,15,22,29,36,43,50,56,63,71},
         {0,10,17,23,29,35,41,46,52,57,61,67,72},
         {0,2,5,11,13,21,26,32,38,44,48,54,58,63,69},
         {0,9,15,20,25,32,34,41,47,54,61,68},
         {0,7,14,21,28,33,39,44,51,53,57,60,63,65,67},
         {0,5,7,9,16,22,24,31,37,39,45,51,57,63,68},
         {0,6,12,18,24,30,38,45,52,58,68},
         {0,8,8,12},
        },
        { // font 2 group 0-8
         {0,9,17,24,32,39,46,54,61,64,70,78,84},
         {0,10,18,27,35,45,53,62,71,79,88},
         {0,14,22,31,39,46,53,59,66,72,77,84},
         {0,6,9,13,20,23,32,38,45,52,59,64,71,77,83},
         {0,8,19,26,32,38,47,50,58,65,74,82},
         {0,8,16,25,33,41,47,54,60,68,71,75,79,83},
         {0,2,4,10,12,14,22,29,32,40,47,50,59,67,75,83},
         {0,8,16,18,26,34,42,51,59,67,74,85},
         {0,0,9,15},
        },
        { // font 3 group 0-1
         {0,7,13,19,25,30,35,41,47,50,56,62,67,74,80,86,92,99,106,113,120,126},
         {0,7,16,23,30,36,36,36,36,36,36,36,36,36,36,36,36,36,36,36,36,36,36,36,36,36,36,36,36,36,36,36,36,36,36,36,36,36,36,36,36,36,42,42,42,42,42,45,54,54,54,58,62,62,66,70,77,77,80,86,86,86,86,92,98,107,113,124,124,124,124,124,131,131,131,131,131,131,131,134},
        },
    };

    public static final byte fontCount;

    /**
     * Frame variants asked for per sheet by setImageVariants and made by the next loadMarked.
     */
    public static byte[][] imageVariants;
    /**
     * Tint of each variant value setImageVariants takes: 0 grey, 1 yellow, 4 dark grey.
     */
    public static final int[] variantColors = {0x808080, 0xFFCC00, 0xFF6666, 0x66FF66, 0x606060};

    /**
     * Particle slots: x, y, vx, vy, dragX, dragY, life, color, type.
     */
    public static int[][] particles = new int[64][9];

    /**
     * One turn in 512 steps, sine in 16.16 fixed point; 128 steps further on gives the cosine.
     */
    public static final int[] sinTable = new int[512];

    static {
        for (int i = 0; i < sinTable.length; i++)
            sinTable[i] = (int)(Math.sin(Math.PI * i / 256) * 65536);
    }

    static {
        fontCount = (byte) fontBlockSizes.length;
        fontBaseline  = new byte[fontCount];
        fontHeight    = new byte[fontCount];
        fontMaxWidth  = new byte[fontCount];
        fontMaxHeight = new byte[fontCount];

        // Example for font 0: baseline 5, height 5, max width 8, max height 6.
        for (int f = 0; f < fontCount; f++) {
            fontBaseline[f] = fontBlockSizes[f][0][0];
            fontHeight[f]   = fontBlockSizes[f][0][1];
            fontMaxWidth[f] = 0;
            fontMaxHeight[f] = 0;
            for (int b = 0; b < fontBlockSizes[f].length; b++) {
                if (fontBlockSizes[f][b][0] > fontMaxWidth[f])
                    fontMaxWidth[f] = fontBlockSizes[f][b][0];

                if (fontBlockSizes[f][b][1] > fontMaxHeight[f])
                    fontMaxHeight[f] = fontBlockSizes[f][b][1];
            }
        }
    }

    /**
     * Builds glyphMetrics for every font and glyph index that charIndex can yield for codes
     * 0..254, then allocates the per-sheet tables. Only the low byte of charIndex is used, so
     * accented letters get the metrics of their base glyph.
     */
    public static void init()
    {
        try {
            glyphMetrics = new short[fontBlockSizes.length][255][5];
            int variantCount = 0;

            for (int f = 0; f < fontCount; f++) {
                try {
                    int blockStart=0, offset=0;

                    // An index beyond the last block makes glyphWidths[f][b] throw. The catch
                    // around this loop absorbs it, which leaves that character and every later
                    // character of the same font with zero metrics.
                    for (int ch = 0; ch < 255; ch++) {
                        int idx = charIndex(ch) & 0xFF;
                        offset = 0;
                        blockStart = 0;
                        int b;
                        // Finds the block holding idx by moving blockStart past each block's glyph
                        // count and summing row heights into offset. Example for font 0, idx 20:
                        // block 0 holds 18 glyphs, so blockStart becomes 18 and offset 5; block 1
                        // ends at 37, so the local glyph is 2, at x 6 with width 3.
                        for (b = 0; b < glyphWidths[f].length; b++) {
                            int blockEnd = blockStart + glyphWidths[f][b].length - 1;
                            if (idx < blockEnd) break;
                            blockStart += glyphWidths[f][b].length - 1;
                            offset += fontBlockSizes[f][b][0];
                        }
                        glyphMetrics[f][idx][0] = glyphWidths[f][b][(idx & 0xFF) - blockStart];
                        glyphMetrics[f][idx][1] = (short)(glyphWidths[f][b][(idx & 0xFF) - blockStart + 1] - glyphWidths[f][b][(idx & 0xFF) - blockStart]);
                        glyphMetrics[f][idx][2] = (short) offset;
                        glyphMetrics[f][idx][3] = (short) fontBlockSizes[f][b][0];
                        glyphMetrics[f][idx][4] = (short)(fontHeight[f] - fontBlockSizes[f][b][1]);
                    }
                } catch (Exception ex) {}
            }
        } catch (Exception e) {}

        System.gc();
        // priorities is a separate copy, so its values can change without touching imageCosts.
        sheetCount = (byte) imagePaths.length;
        priorities  = new int[sheetCount];
        for (int i = 0; i < sheetCount; i++)
            priorities[i] = imageCosts[i];
        imageSizes = new short[sheetCount][2];
        imageCache = new Object[sheetCount][];
        imageVariants = new byte[sheetCount][];
    }

    /**
     * Loads the font sheets at once, so the loading screen can write its percentage before the
     * first screen requests its sheets.
     */
    public static void loadFonts()
    {
        clearLoaded();
        for (int f = 0; f < fontCount; f++)
            markLoaded(spriteDefs[fontSpriteIds[f]][0]);
        loadMarked();
    }

    /**
     * Asks the next loadMarked to give the sheet one frame per entry: -1 is the picture as
     * loaded, any other value a copy tinted with variantColors[value]. drawText takes the frame
     * from the bits of alignFlags above bit 7, so 256 picks frame 1 and 512 frame 2.
     */
    public static void setImageVariants(int sheet, byte[] variants)
    {
        imageVariants[sheet] = variants;
    }

    private static Object[] makeVariants(Image base, byte[] variants)
    {
        int w = base.getWidth(), h = base.getHeight();
        int[] pixels = new int[w * h];
        base.getRGB(pixels, 0, w, 0, 0, w, h);
        Object[] frames = new Object[variants.length];
        for (int v = 0; v < variants.length; v++) {
            if (variants[v] == -1) {
                frames[v] = base;
                continue;
            }
            // The green channel of each pixel scales the tint; alpha is kept.
            int[] tinted = new int[pixels.length];
            for (int p = 0; p < pixels.length; p++)
                tinted[p] = pixels[p] & 0xFF000000 | blendColor(0, variantColors[variants[v]], pixels[p] >> 8 & 0xFF);
            frames[v] = Image.createRGBImage(tinted, w, h, true);
        }
        return frames;
    }

    /**
     * Must be called before drawSprite; drawText supplies its own Graphics.
     */
    public static void setGraphics(Graphics g)
    {
        currentGraphics = g;
    }

    /**
     * Empties only the current request; prevLoaded is kept, so loadMarked can still free sheets
     * that were loaded before and are not requested again.
     */
    public static void clearLoaded()
    {
        for (int i = 0; i < loaded.length; i++)
            loaded[i] = 0;
        loadedCount = 0;
    }

    /**
     * Replaces the request with the given sheet indices; -1 entries are skipped and duplicates are
     * counted once.
     */
    public static void setLoaded(short[] indices)
    {
        clearLoaded();
        for (int i = 0; i < indices.length; i++)
            markLoaded(indices[i]);
    }

    /**
     * -1 means no sheet. Other indices must be in 0..127; a larger word index throws for the
     * four-word array.
     */
    public static void markLoaded(int index)
    {
        if (index == -1) return;
        if ((loaded[index >> 5] & (1 << (index & 31))) == 0) {
            loaded[index >> 5] |= (1 << (index & 31));
            loadedCount++;
        }
    }

    /**
     * Applies the pending request: frees sheets that were loaded last time but are not wanted now,
     * loads sheets that are wanted now but were not loaded before, and keeps sheets that are in
     * both. It can force progress repaints while it works.
     */
    public static void loadMarked()
    {
        if (loadCount > 1) {
            showProgress = true;
            idleFrames = 0;
        }
        AppFlow.lastFrameTime = System.currentTimeMillis();

        // serviceRepaints blocks until the repaint is painted, so the 0 of 1 progress state is
        // shown before any loading work begins.
        if (showProgress) {
            loadProgress = 0;
            loadTotal = 1;
            OptionsData.instance.repaint();
            OptionsData.instance.serviceRepaints();
        }
        AppFlow.lastFrameTime = System.currentTimeMillis();

        byte wordIdx = 0, bitIdx = 0;
        // A sheet set in prevLoaded but clear in loaded loses its cache entry, so the collector
        // can reclaim it before the new sheets are decoded.
        for (int i = 0; i < sheetCount; i++) {
            int mask = 1 << bitIdx;
            if (((loaded[wordIdx] & mask) == 0) && ((prevLoaded[wordIdx] & mask) != 0))
                imageCache[i] = null;
            if (++bitIdx >= 32) { bitIdx = 0; wordIdx++; }
        }
        System.gc();

        int[] ids   = new int[loadedCount];
        int[] prios = new int[loadedCount];
        int   count = 0;
        byte word = 0;
        byte bit = 0;
        AppFlow.lastFrameTime = System.currentTimeMillis();

        int    tmpPrio;
        int tmpId;

        // Gathers the requested indices and their priorities in index order; count ends equal to
        // loadedCount.
        for (int i = 0; i < sheetCount; i++) {
            if ((loaded[word] & (1 << bit)) != 0) {
                ids[count]   = i;
                prios[count] = priorities[i];
                count++;
            }
            if (++bit >= 32) { bit = 0; word++; }
        }
        AppFlow.lastFrameTime = System.currentTimeMillis();

        // sort requested sheets by descending cost so the largest load first
        for (int i = 0; i < loadedCount - 1; i++) {
            // Bubble pass from the end: the larger value moves toward index i. Swaps happen only
            // on a strict less-than, so equal priorities keep index order. Example: 1764, 5940,
            // 2184 becomes 5940, 2184, 1764.
            for (int j = loadedCount - 2; j >= i; j--) {
                if (prios[j] < prios[j + 1]) {
                    tmpPrio       = prios[j];
                    prios[j]      = prios[j + 1];
                    prios[j + 1]  = tmpPrio;
                    tmpId         = ids[j];
                    ids[j]        = ids[j + 1];
                    ids[j + 1]    = tmpId;
                }
            }
        }
        AppFlow.lastFrameTime = System.currentTimeMillis();

        loadTotal = loadedCount;
        int i;
        for (i = 0; i < loadedCount; i++) {
            if (showProgress) {
                loadProgress = i;
                OptionsData.instance.repaint();
                OptionsData.instance.serviceRepaints();
            }

            // Bit position recomputed from the sheet index. Only sheets missing from the previous
            // request are decoded, so a sheet requested twice in a row keeps its existing image.
            int sheetBit   = 1 << (ids[i] % 32);
            byte sheetWord = (byte)(ids[i] / 32);

            if (((loaded[sheetWord] & sheetBit) != 0) && ((prevLoaded[sheetWord] & sheetBit) == 0)) {
                imageCache[ids[i]] = new Image[1];
                imageCache[ids[i]][0] = loadImage(ids[i]);
            }
            if (imageVariants[ids[i]] != null && imageCache[ids[i]] != null && imageCache[ids[i]][0] != null)
                imageCache[ids[i]] = makeVariants((Image)imageCache[ids[i]][0], imageVariants[ids[i]]);
            imageVariants[ids[i]] = null;
        }
        AppFlow.lastFrameTime = System.currentTimeMillis();

        // A final repaint with loadProgress equal to loadTotal shows completion.
        if (showProgress) {
            loadProgress = i;
            OptionsData.instance.repaint();
            OptionsData.instance.serviceRepaints();
        }
        AppFlow.lastFrameTime = System.currentTimeMillis();

        // Rolls the current request into prevLoaded and empties loaded, so the next call frees
        // sheets by comparing against this set.
        for (i = 0; i < prevLoaded.length; i++) {
            prevLoaded[i] = loaded[i];
            loaded[i] = 0;
        }
        AppFlow.lastFrameTime = System.currentTimeMillis();

        showProgress = false;
        AppFlow.lastFrameTime = System.currentTimeMillis();
        System.gc();
        loadCount++;
    }

    /**
     * Medals are separate files, outside the sheet bitsets. Loading is sequential: if one file
     * fails, the message is printed, the medals created before it are kept, and the later ones are
     * left as they were.
     */
    public static void loadMedals()
    {
        try {
            goldMedal   = Image.createImage("/gold.png");
            silverMedal = Image.createImage("/silver.png");
            bronzeMedal = Image.createImage("/bronze.png");
        } catch (Exception e) {
            System.out.println("Medal Exception " + e);
        }
        AppFlow.lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Tier 0 draws bronze, 1 silver and 2 gold; any other tier draws nothing. An anchor of 0 is
     * treated by MIDP as top-left.
     */
    public static void drawMedal(Graphics g, int x, int y, int tier)
    {
        switch (tier) {
            case 0: g.drawImage(bronzeMedal, x, y, 0); break;
            case 1: g.drawImage(silverMedal, x, y, 0); break;
            case 2: g.drawImage(goldMedal,   x, y, 0); break;
        }
    }

    /**
     * Makes up to three decode attempts, forcing garbage collection after each failure. If all
     * three fail, image.getWidth throws, the outer catch absorbs it, imageSizes stays unchanged
     * and null is returned.
     */
    private static Object loadImage(int sheet)
    {
        Image image = null;
        InputStream is = null;
        int retryCount = 0;
        boolean loaded = false;

        System.gc();
        AppFlow.lastFrameTime = System.currentTimeMillis();
        try {
            is = Buzz.midlet.getClass().getResourceAsStream(imagePaths[sheet]);
            while (!loaded && retryCount < 3) {
                try {
                    Image decoded = Image.createImage(imagePaths[sheet]);
                    // Image.createImage(width, height) returns a mutable image, so flagged sheets
                    // end up as drawable-on copies of the decoded picture.
                    if (imageFlags != null && (imageFlags[sheet] & 2) != 0) {
                        image = Image.createImage(decoded.getWidth(), decoded.getHeight());
                        image.getGraphics().drawImage(decoded, 0, 0, 0);
                    } else image = decoded;
                    AppFlow.lastFrameTime = System.currentTimeMillis();
                    System.gc();
                } catch (Exception e) {}

                if (image != null) loaded = true;
                else {
                    System.gc();
                    Runtime.getRuntime().gc();
                    retryCount++;
                }
            }
            AppFlow.lastFrameTime = System.currentTimeMillis();
            imageSizes[sheet][0] = (short) image.getWidth();
            imageSizes[sheet][1] = (short) image.getHeight();
            is.close();
        } catch (Exception e) {
            try { is.close(); } catch (Exception ioe) {}
        }
        AppFlow.lastFrameTime = System.currentTimeMillis();
        return image;
    }

    public static void drawSprite(int spriteId, int x, int y, int frame, int flipFlags)
    {
        // -1 means no sprite. The spriteDefs row must not be null, because def[0] is read before
        // the try.
        if (spriteId == -1) return;
        short[] def = spriteDefs[spriteId];
        if (imageCache[def[0]] == null) return;

        try {
            int renderX = 0, renderY = 0;
            int clipX   = 0, clipY   = 0;

            // Row length picks the mode. A 1-element row draws the whole sheet with its top-left
            // at (x, y) and no clip. A 5-element row places the sub-rectangle's top-left at (x,
            // y). A 7-element row places the sub-rectangle so that its point (anchorX, anchorY)
            // lands on (x, y).
            switch (def.length) {
                case 1:
                    renderX = x; renderY = y; clipX = 0; clipY = 0;
                break;
                case 5:
                    clipX = x;
                    clipY = y;
                    renderX = x - def[1];
                    renderY = y - def[2];
                    if ((flipFlags & 0) != 0)
                        renderX = x - (imageSizes[def[0]][0] - def[1] - def[3]);
                    if ((flipFlags & 0) != 0)
                        renderY = y - (imageSizes[def[0]][1] - def[2] - def[4]);
                break;
                case 7:
                    clipX = x - def[5];
                    clipY = y - def[6];
                    renderX = x - def[1] - def[5];
                    renderY = y - def[2] - def[6];
                    if ((flipFlags & 0) != 0) {
                        clipX   = x - (def[3] - def[5]);
                        renderX = x - (imageSizes[def[0]][0] - def[1] - def[3]) - (def[3] - def[5]);
                    }
                    if ((flipFlags & 0) != 0) {
                        int tmp = y - (imageSizes[def[0]][1] - def[2] - def[4]);
                        tmp += def[4] - def[6];
                        tmp -= def[4];
                        renderY = tmp;
                    }
                break;
                default:
                    return;
            }

            // The clip exposes only the w-by-h sub-rectangle, while the whole sheet is drawn
            // shifted so that rectangle lands at the clip.
            if (def.length != 1)
                currentGraphics.setClip(clipX, clipY, def[3], def[4]);

            // 20 is Graphics.TOP | Graphics.LEFT.
            int drawFlags = 20;
            if (imageFlags != null && (imageFlags[def[0]] & 1) != 0) {}

            currentGraphics.drawImage((Image)imageCache[def[0]][frame], renderX, renderY, drawFlags);

            // Resets the clip to the full 176x220 screen, which discards any clip the caller had
            // set.
            if (def.length != 1)
                currentGraphics.setClip(0, 0, 176, 220);
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (Exception e) {}
    }

    /**
     * Draws a sprite scaled by scaleX / 256 and scaleY / 256 about its anchor, with alpha from 0
     * (clear) to 255 (as drawn), picking the nearest source pixel; a scale of 0 or less draws
     * nothing. flipFlags is taken as drawSprite takes it.
     */
    public static void drawSpriteScaled(int spriteId, int x, int y, int scaleX, int scaleY, int alpha, int flipFlags)
    {
        short[] def = spriteDefs[spriteId];
        if (imageCache[def[0]] == null) return;
        try {
            Image image = (Image)imageCache[def[0]][0];
            int w = def.length == 1 ? image.getWidth() : def[3];
            int h = def.length == 1 ? image.getHeight() : def[4];
            int scaledW = w * scaleX >> 8, scaledH = h * scaleY >> 8;
            if (scaledW <= 0 || scaledH <= 0) return;
            int[] source = new int[w * h];
            image.getRGB(source, 0, w, def.length == 1 ? 0 : def[1], def.length == 1 ? 0 : def[2], w, h);
            int[] scaled = new int[scaledW * scaledH];
            for (int row = 0; row < scaledH; row++)
                for (int col = 0; col < scaledW; col++) {
                    int c = source[row * h / scaledH * w + col * w / scaledW];
                    scaled[row * scaledW + col] = ((c >>> 24) * alpha / 255) << 24 | c & 0xFFFFFF;
                }
            int anchorX = def.length == 7 ? def[5] * scaleX >> 8 : 0;
            int anchorY = def.length == 7 ? def[6] * scaleY >> 8 : 0;
            currentGraphics.drawRGB(scaled, 0, scaledW, x - anchorX, y - anchorY, scaledW, scaledH, true);
        } catch (Exception e) {}
    }

    /**
     * Fills a star of points tips around (x, y): tips at outerRadius, the notches between them at
     * innerRadius, the first tip turned rotation degrees clockwise from the x axis.
     */
    public static void drawStar(Graphics g, int x, int y, int outerRadius, int innerRadius, int points, int rotation, int color)
    {
        g.setColor(color);
        int corners = points << 1;
        int prevX = 0, prevY = 0;
        for (int k = 0; k <= corners; k++) {
            int radius = (k & 1) == 0 ? outerRadius : innerRadius;
            int step = ((rotation + 360 * k / corners) % 360 + 360) % 360 * 512 / 360;
            int cornerX = x + (radius * sinTable[(step + 128) % 512] >> 16);
            int cornerY = y + (radius * sinTable[step] >> 16);
            if (k > 0)
                g.fillTriangle(x, y, prevX, prevY, cornerX, cornerY);
            prevX = cornerX;
            prevY = cornerY;
        }
    }

    /**
     * Starts a particle in a free slot; all values but life, color and type are 16.16 fixed
     * point. Each update moves it by its velocity, takes drag off the velocity and counts life
     * down; type is the dot size in pixels. With every slot in use the particle is dropped.
     */
    public static void addParticle(int x, int y, int vx, int vy, int dragX, int dragY, byte life, int color, byte type)
    {
        for (int i = 0; i < particles.length; i++) {
            if (particles[i][6] <= 0) {
                int[] p = particles[i];
                p[0] = x; p[1] = y; p[2] = vx; p[3] = vy; p[4] = dragX; p[5] = dragY;
                p[6] = life; p[7] = color; p[8] = type;
                return;
            }
        }
    }

    /**
     * Draws the living particles and, when update is set, moves them one step.
     */
    public static void drawParticles(Graphics g, boolean update)
    {
        for (int i = 0; i < particles.length; i++) {
            int[] p = particles[i];
            if (p[6] <= 0) continue;
            g.setColor(p[7]);
            g.fillRect(p[0] >> 16, p[1] >> 16, p[8], p[8]);
            if (update) {
                p[0] += p[2];
                p[1] += p[3];
                p[2] -= p[4];
                p[3] -= p[5];
                p[6]--;
            }
        }
    }

    /**
     * Sums glyph widths plus letterSpacing per character, then removes the trailing gap. Only the
     * base glyph of an accented letter is measured. Example: "AB" in font 0 with spacing 1 gives
     * (1+3)+(1+3)-1 = 7.
     */
    public static int textWidth(int fontId, String text, int letterSpacing)
    {
        int totalWidth = 0;
        int len;
        if ((len = text.length()) == 0) return 0;
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            totalWidth += letterSpacing + glyphMetrics[fontId][charIndex(ch) & 0xFF][1];
        }
        return totalWidth - letterSpacing;
    }

    public static void drawText(Graphics g, int fontId, String text, int x, int y,
                                 int letterSpacing, int alignFlags, int maxChars)
    {
        // Fonts 2 and 3 are drawn with font 1's metrics and sheet.
        if (fontId == 2 || fontId == 3) fontId = 1;

        int i = 0;
        int drawX = x;
        int savedX = 0, savedY = 0;
        int drawY = y;
        int charCount = maxChars >= 0 ? Math.min(maxChars, text.length()) : text.length();
        int c = 0;
        int ci = 0;
        boolean accentPass = false;
        Graphics prevGraphics = currentGraphics;
        currentGraphics = g;

        // Flag 1 centres and flag 8 right-aligns, matching Graphics.HCENTER and RIGHT. The width
        // is measured over the whole text rather than maxChars, so partly revealed text stays
        // where the full text will sit.
        if ((alignFlags & 1) != 0)
            drawX -= textWidth(fontId, text, letterSpacing) / 2;
        else if ((alignFlags & 8) != 0)
            drawX -= textWidth(fontId, text, letterSpacing);

        // Flag 64 raises the text by the full baseline and flag 2 by half of it, matching
        // Graphics.BASELINE and VCENTER.
        if ((alignFlags & 64) != 0)
            drawY -= fontBaseline[fontId];
        else if ((alignFlags & 2) != 0)
            drawY -= fontBaseline[fontId] >> 1;

        // An accented character takes two passes of this loop: one for the base glyph and one for
        // the accent, with i advanced only after the second.
        while (i < charCount) {
            if (!accentPass)
                c = charIndex(text.charAt(i));

            // glyphGroup still holds the value set by the charIndex call for this character, since
            // nothing calls charIndex between the two passes.
            if (accentPass) {
                drawX += fontOffsets[fontId][glyphGroup][0];
                drawY += fontOffsets[fontId][glyphGroup][1];
            }

            // Glyphs starting at x 176 or beyond are not drawn but still advance the pen.
            if (drawX < 176) {
                ci = c & 0xFF;
                // Clips to the glyph's cell, then draws the whole font sheet offset so that only
                // this glyph shows through.
                g.setClip(drawX, drawY + glyphMetrics[fontId][ci][4],
                          glyphMetrics[fontId][ci][1], glyphMetrics[fontId][ci][3]);
                try {
                    Object[] frames = imageCache[spriteDefs[fontSpriteIds[fontId]][0]];
                    g.drawImage((Image)frames[alignFlags >> 8 < frames.length ? alignFlags >> 8 : 0],
                        drawX - glyphMetrics[fontId][ci][0],
                        drawY - glyphMetrics[fontId][ci][2] + glyphMetrics[fontId][ci][4], 20);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Reached by plain glyphs and by finished accents; after an accent, the pen returns to
            // the position saved after the base glyph.
            if (c <= 255) {
                if (accentPass) {
                    accentPass = false;
                    drawX = savedX;
                    drawY = savedY;
                } else {
                    drawX += glyphMetrics[fontId][ci][1] + letterSpacing;
                }
                i++;
                continue;
            }
            // accented letter: base glyph drawn, now draw the accent from the high byte
            // on the same character, then continue after the base glyph
            accentPass = true;
            savedX = drawX + glyphMetrics[fontId][ci][1] + letterSpacing;
            savedY = drawY;
            // The high byte becomes the glyph for the next pass. Example: code 192 draws glyph 0
            // first and then glyph 83, shifted by fontOffsets[font][0].
            c >>= 8;
        }
        g.setClip(0, 0, 176, 220);
        currentGraphics = prevGraphics;
    }

    /**
     * Maps A-Z to 0..25, a-z to 26..51 and digits to 52..61, listed symbols to fixed indices, and
     * anything else to 99. Accented letters put the base glyph in the low byte and the accent
     * glyph in the high byte, and set glyphGroup; callers mask with 0xFF to get the base glyph.
     */
    private static int charIndex(int charCode)
    {
        int result;
        if (charCode >= 65 && charCode <= 90)
            result = charCode - 65;
        else if (charCode >= 97 && charCode <= 122)
            result = (charCode - 97) + 26;
        else if (charCode >= 48 && charCode <= 57)
            result = (charCode - 48) + 52;
        else if (charCode >= 192 && charCode <= 196) {
            // Example: code 201 gives 4 | ((1 + 83) << 8) = 21508, whose low byte 4 is the glyph
            // for 'E'.
            result = 0 | (((charCode - 192) + 83) << 8); glyphGroup = 0;
        } else if (charCode >= 200 && charCode <= 202) {
            result = 4 | (((charCode - 200) + 83) << 8); glyphGroup = 1;
        } else if (charCode == 203) { result = 22276;     glyphGroup = 1;
        } else if (charCode >= 204 && charCode <= 206) {
            result = 8 | (((charCode - 204) + 83) << 8); glyphGroup = 2;
        } else if (charCode == 207) { result = 22280;     glyphGroup = 2;
        } else if (charCode >= 210 && charCode <= 214) {
            result = 14 | (((charCode - 210) + 83) << 8); glyphGroup = 3;
        } else if (charCode >= 217 && charCode <= 219) {
            result = 20 | (((charCode - 217) + 83) << 8); glyphGroup = 4;
        } else if (charCode == 220) { result = 22292;     glyphGroup = 4;
        } else if (charCode >= 224 && charCode <= 228) {
            result = 26 | (((charCode - 224) + 83) << 8); glyphGroup = 5;
        } else if (charCode >= 232 && charCode <= 234) {
            result = 30 | (((charCode - 232) + 83) << 8); glyphGroup = 6;
        } else if (charCode == 235) { result = 22302;     glyphGroup = 6;
        } else if (charCode >= 236 && charCode <= 238) {
            result = 81 | (((charCode - 236) + 83) << 8); glyphGroup = 7;
        } else if (charCode == 239) { result = 22353;     glyphGroup = 7;
        } else if (charCode >= 242 && charCode <= 246) {
            result = 40 | (((charCode - 242) + 83) << 8); glyphGroup = 8;
        } else if (charCode >= 249 && charCode <= 251) {
            result = 46 | (((charCode - 249) + 83) << 8); glyphGroup = 9;
        } else if (charCode == 252) { result = 22318;     glyphGroup = 9;
        } else if (charCode == 209) { result = 62;
        } else if (charCode == 241) { result = 63;
        } else if (charCode == 199) { result = 64;
        } else if (charCode == 231) { result = 65;
        } else if (charCode == 223) { result = 66;
        } else if (charCode == 33)  { result = 67;
        } else if (charCode == 34)  { result = 68;
        } else if (charCode == 40)  { result = 69;
        } else if (charCode == 41)  { result = 70;
        } else if (charCode == 46)  { result = 71;
        } else if (charCode == 44)  { result = 72;
        } else if (charCode == 47)  { result = 73;
        } else if (charCode == 58)  { result = 74;
        } else if (charCode == 59)  { result = 75;
        } else if (charCode == 63)  { result = 76;
        } else if (charCode == 95)  { result = 77;
        } else if (charCode == 161) { result = 78;
        } else if (charCode == 191) { result = 79;
        } else if (charCode == 45)  { result = 80;
        } else if (charCode == 43)  { result = 82;
        } else if (charCode == 96)  { result = 83;
        } else if (charCode == 180) { result = 84;
        } else if (charCode == 94)  { result = 85;
        } else if (charCode == 126) { result = 86;
        } else if (charCode == 168) { result = 87;
        } else if (charCode == 39)  { result = 88;
        } else if (charCode == 186) { result = 90;
        } else if (charCode == 8364){ result = 93;
        } else if (charCode == 36)  { result = 94;
        } else if (charCode == 163) { result = 95;
        } else if (charCode == 37)  { result = 96;
        } else if (charCode == 38)  { result = 97;
        } else if (charCode == 64)  { result = 98;
        } else                       result = 99;
        return result;
    }

    /**
     * Draws lines top-down, line spacing apart. Unless forceRewrap is set, it reuses the lines
     * from the previous wrapText call, so those must belong to the same texts.
     */
    public static void drawWrappedText(Graphics g, short[] textIds, String[] texts,
            byte[] aligns, int x, int y, int maxWidth, int fontId, int letterSpacing,
            int lineSpacing, int alignFlags, int charLimit,
            boolean isSelected, boolean forceRewrap)
    {
        int currentY = y;
        charTotal = 0;
        int lineStep = lineSpacing;

        // The value -1024 selects fontMaxWidth, the tallest block row of the font, as the line
        // spacing.
        if (lineSpacing == -1024)
            lineStep = fontMaxWidth[fontId];
        if (forceRewrap)
            lineCount = wrapText(textIds, texts, aligns, maxWidth, fontId, letterSpacing);

        if (textLines == null) return;

        for (int i = 0; i < textLines.length; i++) {
            if (textLines[i] == null) break;
            charTotal += textLines[i].length() - 1;
            if (charLimit < charTotal && charLimit != -1) {
                drawText(g, fontId, textLines[i], x, currentY, letterSpacing,
                         alignFlags, textLines[i].length() - 1 - (charTotal - charLimit));
                break;
            }
            drawText(g, fontId, textLines[i], x, currentY, letterSpacing,
                     alignFlags | (lineAlign[i] << 8), -1);
            currentY += lineStep;
        }
    }

    /**
     * Splits each selected text into lines at a space, '/' or '-' once the measured width reaches
     * maxWidth; every text starts on a new line and takes its alignment from aligns. More than 26
     * lines overruns textLines.
     */
    public static byte wrapText(short[] textIds, String[] texts, byte[] aligns,
            int maxWidth, int fontId, int letterSpacing)
    {
        int charPos = 0, lastWordStart = 0, lineStartCandidate = 0;
        int textIndex = 0;
        int currentWidth = 0;
        byte lineCount = 0;

        for (int i = 0; i < textLines.length; i++)
            textLines[i] = null;

        while (textIndex < textIds.length) {
            String text = texts[textIds[textIndex]];
            while (charPos < text.length()) {
                // Records the position just after the latest break character seen while the line
                // still fits; the last character also counts as a break.
                if ((text.charAt(charPos) == ' ' || text.charAt(charPos) == '/'
                        || text.charAt(charPos) == '-' || charPos + 1 == text.length())
                        && currentWidth < maxWidth)
                    lineStartCandidate = charPos + 1;

                // Emits the line up to the recorded break, then measures the characters already
                // scanned past that break, so the carried-over word starts the next line's width.
                if ((text.charAt(charPos) == ' ' || text.charAt(charPos) == '/'
                        || text.charAt(charPos) == '-') && currentWidth >= maxWidth
                        || charPos + 1 == text.length()) {
                    textLines[lineCount] = text.substring(lastWordStart, lineStartCandidate);
                    lineAlign[lineCount] = (aligns == null ? (byte)0 : aligns[textIndex]);
                    currentWidth = 0;
                    for (int i = lineStartCandidate; i < charPos; i++) {
                        char ch = text.charAt(i);
                        int gi = charIndex(ch) & 0xFF;
                        currentWidth += glyphMetrics[fontId][gi][1] + letterSpacing;
                    }
                    lineCount++;
                    lastWordStart = lineStartCandidate;
                    lineStartCandidate = charPos + 1;
                }
                if (charPos < text.length()) {
                    char ch = text.charAt(charPos);
                    int gi = charIndex(ch) & 0xFF;
                    currentWidth += glyphMetrics[fontId][gi][1] + letterSpacing;
                }
                charPos++;
                // Emits any tail past the last emitted line. For example, overflowing exactly at
                // the final character puts the last word on its own line.
                if (charPos >= text.length() && lastWordStart < charPos) {
                    textLines[lineCount] = text.substring(lastWordStart, charPos);
                    lineAlign[lineCount] = (aligns == null ? (byte)0 : aligns[textIndex]);
                    lineCount++;
                }
            }
            textIndex++;
            charPos = 0; lastWordStart = 0; lineStartCandidate = 0; currentWidth = 0;
        }
        // The local lineCount hides the field, so the result is copied into the field here.
        Renderer.lineCount = lineCount;
        return lineCount;
    }

    /**
     * Tiles OptionsData.shadingImage over the rectangle in square steps of shadingHeight, rounding
     * the counts up and letting the clip trim the overshoot. Example: width 10 with step 4 draws 3
     * columns, 12 px, of which 2 are clipped.
     */
    public static void fillTiled(Graphics g, int x, int y, int width, int height)
    {
        g.setClip(x, y, width, height);
        // An odd x is moved left to an even coordinate, and width grows to keep the right edge.
        if (x % 2 == 1) { x--; width++; }
        if (y % 2 == 1) { y--; height++; }
        int cy = 0, row;
        for (row = 0; row < (height + (OptionsData.shadingHeight - 1)) / OptionsData.shadingHeight; row++) {
            int cx = 0;
            for (int col = 0; col < (width + (OptionsData.shadingHeight - 1)) / OptionsData.shadingHeight; col++) {
                g.drawImage(OptionsData.shadingImage, x + cx, y + cy, 0);
                cx += OptionsData.shadingHeight;
            }
            cy += OptionsData.shadingHeight;
        }
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Uses 16.16 fixed point and splits the height into gradientHeight bands. Colours step over
     * gradientHeight - 1 steps, so the last band gets exactly the end colour; gradientHeight must
     * therefore be at least 2. Example: height 100, 5 bands, red 0 to 255 gives 20 px bands of 0,
     * 63, 127, 191 and 255.
     */
    public static void fillGradient(Graphics g, int x, int y, int width, int height,
            int r1, int g1, int b1, int r2, int g2, int b2, int gradientHeight)
    {
        int shiftedHeight = (height << 16) / gradientHeight;
        int stepR = ((r2 << 16) - (r1 << 16)) / (gradientHeight - 1);
        int stepG = ((g2 << 16) - (g1 << 16)) / (gradientHeight - 1);
        int stepB = ((b2 << 16) - (b1 << 16)) / (gradientHeight - 1);
        int r = r1 << 16, gc = g1 << 16, b = b1 << 16;
        int prevY = 0, lastY = shiftedHeight;
        g.setClip(x, y, width, height);
        // Band edges are fractional, so each band's height is rounded separately; the loop stops
        // once a band starts at or beyond the height.
        while (prevY >> 16 < height) {
            g.setColor(r >> 16, gc >> 16, b >> 16);
            g.fillRect(x, y + (prevY >> 16), width, (lastY >> 16) - (prevY >> 16));
            r += stepR;
            gc += stepG;
            b += stepB;
            prevY = lastY;
            lastY += shiftedHeight;
        }
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Interpolates each 8-bit channel of two 0xRRGGBB colours, with factor 0 giving a and 256
     * giving b; the top byte of the inputs is dropped. Example: blue 0 to 255 at factor 128 gives
     * 255 * 128 >> 8 = 127.
     */
    public static int blendColor(int a, int b, int factor)
    {
        int result = 0;
        int blueA = a & 0xFF, blueB = b & 0xFF;
        result |= (blueA + ((blueB - blueA) * factor >> 8));
        int greenA = a >> 8 & 0xFF, greenB = b >> 8 & 0xFF;
        result |= (greenA + ((greenB - greenA) * factor >> 8)) << 8;
        int redA = a >> 16 & 0xFF, redB = b >> 16 & 0xFF;
        result |= (redA + ((redB - redA) * factor >> 8)) << 16;
        return result;
    }
}
