/**
 * Lays out text blocks for drawing and shuffles a four-entry order, keeping every result in shared
 * static fields instead of returning it. Each layout method puts its string in labels[0], clears
 * cache[0] and sets a wrap width in cellY. It then passes these to DrawUtil.wrapText and, from the
 * returned line count, sets the block height in cellX and the coordinates textX and textY. The
 * token variants first replace (nik) and (top) markers with a name and a pair of language strings.
 * cache, labels and names must be allocated before any layout call, and each call overwrites the
 * results of the one before.
 */
public final class AchievementScreen {
    /**
     * shuffleSlots writes indices 0 to 3, so this array needs at least four entries.
     */
    public static byte[] queueLevels;
    /**
     * Row of colorPairs used to expand a (top) marker, so it must stay below 16.
     */
    public static byte categoryIndex;
    /**
     * Each pair holds two indices into GameLoop.langPrimary, and a (top) marker becomes those two
     * strings joined by a space.
     */
    public static final byte[][] colorPairs = {new byte[]{28, 29}, new byte[]{30, 31}, new byte[]{32, 33}, new byte[]{34, 35}, new byte[]{36, 37}, new byte[]{38, 39}, new byte[]{40, 41}, new byte[]{42, 43}, new byte[]{44, 45}, new byte[]{46, 47}, new byte[]{48, 49}, new byte[]{50, 51}, new byte[]{52, 53}, new byte[]{42, 43}, new byte[]{54, 55}, new byte[]{56, 57}};
    public static final byte[] colorCodes = {64, 65, 66, 67, 68, 69, 70, 71, 66, 67, 68, 69, 70, 71, 72, 73};
    public static final int areaX;
    public static final int areaWidth;
    public static final int baseY;
    public static final int boxRadius;
    public static short[] cache;
    public static String[] labels;
    public static byte lineCount;
    public static int textX;
    public static int textY;
    public static int cellX;
    public static int cellY;
    public static int cellW;
    public static boolean enabled;
    public static String[] names;

    private static void shuffleSlots() {
        boolean[] used2 = new boolean[4];
        // Starts from the identity order and clears the used flags; when cheatOn is set, this
        // identity order is the result.
        for (byte idx = 0; idx < 4; idx = (byte) (idx + 1)) {
            queueLevels[idx] = idx;
            used2[idx] = false;
        }
        if (!GameScreens.cheatOn) {
            // Builds a random permutation by redrawing until an unused level comes up; for
            // example, once 2 and 0 are taken, the loop keeps drawing until it gets 1 or 3.
            for (byte idx2 = 0; idx2 < 4; idx2 = (byte) (idx2 + 1)) {
                byte level;
                do {
                    level = (byte) GameCanvas.randomBounded(4);
                } while (used2[level]);
                used2[level] = true;
                queueLevels[level] = idx2;
            }
        }
    }

    private static void layoutWrapped(String text, boolean expanded) {
        cache[0] = 0;
        labels[0] = text;
        cellY = 212;
        cellW = 2;
        // Expanded text narrows the wrap width by three box radii; if boxRadius were 8, cellY
        // would become 188 and textX below would drop by 12 to 108.
        if (expanded) {
            cellY = 212 - (boxRadius * 3);
        }
        lineCount = DrawUtil.wrapText(cache, labels, null, cellY, 0, cellW);
        // The height counts only the gaps between lines, so one line gives 0 and three lines give
        // 2 * baseY; textY then centres that height within areaWidth, starting from areaX.
        cellX = (lineCount - 1) * baseY;
        textX = 120;
        textX -= (212 - cellY) >> 1;
        textY = areaX + ((areaWidth - cellX) >> 1);
    }

    private static void layoutTokens(String text) {
        cache[0] = 0;
        StringBuffer buf = new StringBuffer();
        // expand the (nik) and (top) placeholders
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '(') {
                // Only the two characters after '(' are compared, and the index then skips the
                // rest of the five-character marker; any other '(' is copied unchanged.
                if (text.charAt(i + 1) == "(nik)".charAt(1) && text.charAt(i + 2) == "(nik)".charAt(2)) {
                    i += "(nik)".length() - 1;
                    buf.append(names[0]);
                } else if (text.charAt(i + 1) == "(top)".charAt(1) && text.charAt(i + 2) == "(top)".charAt(2)) {
                    i += "(top)".length() - 1;
                    buf.append(GameLoop.langPrimary[colorPairs[categoryIndex][0]]);
                    buf.append(" ");
                    buf.append(GameLoop.langPrimary[colorPairs[categoryIndex][1]]);
                } else {
                    buf.append(text.substring(i, i + 1));
                }
            } else {
                buf.append(text.substring(i, i + 1));
            }
        }
        labels[0] = buf.toString();
        // Unlike the other layouts, this one wraps at a fixed 180, counts every line at 15, and
        // leaves textX at 120 with no shift.
        cellY = 180;
        cellW = 2;
        lineCount = DrawUtil.wrapText(cache, labels, null, cellY, 0, cellW);
        cellX = lineCount * 15;
        textX = 120;
        textY = areaX + ((areaWidth - cellX) >> 1);
    }

    /**
     * Expands markers the same way as layoutTokens, but (nik) takes names[nameIdx] and the wrap
     * width is always the narrowed expanded width.
     */
    private static void layoutTokensIndexed(String text, int nameIdx) {
        cache[0] = 0;
        StringBuffer buf = new StringBuffer();
        // expand the (nik) and (top) placeholders
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '(') {
                if (text.charAt(i + 1) == "(nik)".charAt(1) && text.charAt(i + 2) == "(nik)".charAt(2)) {
                    i += "(nik)".length() - 1;
                    buf.append(names[nameIdx]);
                } else if (text.charAt(i + 1) == "(top)".charAt(1) && text.charAt(i + 2) == "(top)".charAt(2)) {
                    i += "(top)".length() - 1;
                    buf.append(GameLoop.langPrimary[colorPairs[categoryIndex][0]]);
                    buf.append(" ");
                    buf.append(GameLoop.langPrimary[colorPairs[categoryIndex][1]]);
                } else {
                    buf.append(text.substring(i, i + 1));
                }
            } else {
                buf.append(text.substring(i, i + 1));
            }
        }
        labels[0] = buf.toString();
        cellY = 212 - (boxRadius * 3);
        cellW = 2;
        lineCount = DrawUtil.wrapText(cache, labels, null, cellY, 0, cellW);
        cellX = (lineCount - 1) * baseY;
        textX = 120;
        // Lowers textX by half the width removed, so it stays 120 only when boxRadius is 0.
        textX -= (212 - cellY) >> 1;
        textY = areaX + ((areaWidth - cellX) >> 1);
    }
}
