/*
 * Holds the shared static state and constant tables of a game screen: mutable fields for cursors,
 * timers, per-slot counters and drawing positions, beside final lookup tables that other classes
 * index. Beyond initialization, it only lays out text and shuffles (see the methods at the end).
 * Three static blocks derive row geometry from Sprites metrics, size per-slot buffers from the
 * largest deckSizes entry, and size usedEntryBits from GameData.sizes. Java runs static
 * initializers in textual order, so fields declared after a block see the values it adjusted.
 * setAnimFrame pairs a frame change with a redraw request.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AchievementScreen {
   public static boolean enabled;

   public static int cursorX;
   public static int cursorY;
   public static int targetX;
   public static int targetY;

   /**
    * Shares its length of 4 with many arrays below and with the factor 4 in the cellIndices size,
    * so a different count has to be applied to all of them together.
    */
   public static int[] slotX = new int[4];
   public static int[] slotY = new int[4];
   public static int[] slotEndX = new int[4];
   public static int[] slotEndY = new int[4];
   public static int gameMode;

   /**
    * Row of titleTextIds used to expand a (top) marker, so it must stay below 16.
    */
   public static byte categoryIndex;
   public static final byte[][] emptyTable = new byte[][]{
      {22},
      {11, 10},
      {15, 16},
      {21}
   };
   public static final byte[][] dialogLayout = new byte[][]{{45}, {46}, {47}};
   public static final byte[][] shortMenuLayout = new byte[][]{{8}, {7}};

   /**
    * The first entry has rows of length 3, 1, 2, 1 and 2, the same nesting as achievementLevels
    * and tileGroups; the other two entries are single rows of eight indices.
    */
   public static final byte[][][] layoutTable = new byte[][][]{
      {{1, 2, 4}, {0}, {3, 5}, {0}, {6, 7}},
      {{0, 1, 2, 3, 4, 5, 6, 7}},
      {{8, 9, 13, 11, 10, 12, 14, 15}}
   };
   /**
    * Not final, so its level bytes can be rewritten at run time; its nesting matches
    * layoutTable[0] row for row.
    */
   public static byte[][] achievementLevels = new byte[][]{{0, 0, 0}, {0}, {0, 0}, {0}, {0, 0}};

   public static int frameCounter;
   public static int mode;
   public static int drawX;
   public static int counter;
   public static int baseY2;

   public static int menuCursor;
   public static int[] iconIds = new int[4];
   /**
    * The first of twelve tables with 16 entries each. titleTextIds, iconIndices, categorySpriteIds,
    * rowPalette, deckSizes, timeLimits, stageRepeats, speeds, kinds, entryTimerFlags and
    * rewardValues also hold 16, so adding an entry means extending every one of them.
    */
   public static final byte[][] flagTable = new byte[][]{
      {1},
      {1},
      {1},
      {0},
      {1},
      {1},
      {1},
      {1},
      {1},
      {0},
      {1},
      {0},
      {1},
      {1},
      {1},
      {0}
   };
   /**
    * Each pair holds two indices into GameLoop.langPrimary, and a (top) marker becomes those two
    * strings joined by a space.
    */
   public static final byte[][] titleTextIds = new byte[][]{
      {28, 29},
      {30, 31},
      {32, 33},
      {34, 35},
      {36, 37},
      {38, 39},
      {40, 41},
      {42, 43},
      {44, 45},
      {46, 47},
      {48, 49},
      {50, 51},
      {52, 53},
      {42, 43},
      {54, 55},
      {56, 57}
   };
   public static final byte[] iconIndices = new byte[]{30, 31, 32, 33, 34, 35, 36, 37, 32, 33, 34, 35, 36, 37, 38, 39};
   public static final byte[] categorySpriteIds = new byte[]{64, 65, 66, 67, 68, 69, 70, 71, 66, 67, 68, 69, 70, 71, 72, 73};
   /**
    * Rows vary from one to four values, so code reading a row cannot assume a fixed width.
    */
   public static final int[][] rowPalette = new int[][]{
      {59, 60},
      {61, 62},
      {63, 64},
      {66, 67},
      {68, 67},
      {69, 70},
      {71, 72, 73},
      {74},
      {75},
      {76, 77},
      {78, 79},
      {80, 81},
      {82, 83, 84},
      {74},
      {82, 85, 86},
      {87, 88, 89, 90}
   };
   public static final short[][] tierThresholds = new short[][]{
      {5, 7, 9},
      {500, 1500, 3000},
      {600, 900, 1200},
      {600, 1200, 2400},
      {600, 1200, 2400},
      {400, 800, 1200},
      {400, 800, 1200},
      {400, 800, 1200}
   };
   /**
    * The largest value here, 80, sets the sizes of enemyTypes, cellIndices and each cellLocked row
    * in the static block further down. A larger span therefore grows those buffers automatically.
    */
   public static final short[] deckSizes = new short[]{80, 80, 2, 10, 10, 32, 6, 6, 2, 8, 6, 10, 10, 8, 6, 32};
   public static final int[] timeLimits = new int[]{
      36000, 50000, 10000, 10000, 30000, 20000, 10000, 20000, 9000, 50000, 10000, 20000, 30000, 30000, 15000, 30000
   };
   public static final byte[] stageRepeats = new byte[]{1, 1, 5, 1, 1, 1, 1, 1, 8, 1, 1, 3, 1, 1, 1, 1};
   public static final int[] speeds = new int[]{22, 22, 17, 22, 22, 22, 22, 22, 17, 22, 22, 22, 22, 22, 22, 22};
   public static final byte[] kinds = new byte[]{0, 4, 0, 5, 2, 3, 0, 3, 0, 5, 0, 0, 2, 3, 2, 4};
   /**
    * final fixes only the array reference; its bytes can still be changed at run time.
    */
   public static final byte[] entryTimerFlags = new byte[]{1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1};
   /**
    * Row 1 holds seven ascending values and row 7 holds six; every other row holds a single value.
    */
   public static final int[][] rewardValues = new int[][]{
      {1},
      {0, 100, 250, 500, 1000, 1500, 2500},
      {100},
      {400},
      {400},
      {0},
      {0},
      {100, 150, 200, 250, 350, 500},
      {200},
      {400},
      {400},
      {500},
      {100},
      {300},
      {0},
      {0}
   };
   /**
    * Seven values spaced 29 apart, starting at 31; bounds below also has seven rows.
    */
   public static final short[] offsets = new short[]{31, 60, 89, 118, 147, 176, 205};
   public static int attempts2;
   public static int bossTimer;
   public static int bossCounter;
   public static int bossHeight;
   public static int bossSpeed;
   public static int bonus;
   public static int ammo;
   public static int bossEndValue;
   public static int shots;
   public static int energy;
   public static long baseTime;
   public static long elapsedTime;
   public static final short[] heights = new short[]{0, 0, 250, 500, 700};

   public static final int[][] bounds = new int[][]{{43, 10}, {74, 2}, {98, 6}, {133, 19}, {155, 22}, {183, 17}, {206, 18}};
   public static int[] colors = new int[6];
   public static int[] counts = new int[6];
   public static final int[][] cardTable = new int[][]{{80, 80}, {160, 80}, {200, 160}, {160, 240}, {80, 240}, {40, 160}};
   public static final int[] offsetsXY = new int[]{-100, 100, -100, 300, -100, 200};
   public static long lastUpdateTime;
   public static int markerX;
   public static int markerY;
   public static boolean locked;
   public static int[] hitCounts = new int[4];
   public static int stepCount;
   public static boolean finished;
   /**
    * Only the outer array of ten is created here; each entry stays null until something assigns
    * it.
    */
   public static final byte[][][] curveShapes = new byte[10][][];
   public static short[] cooldowns = new short[4];
   public static boolean[] visited = new boolean[4];
   public static short[] answerOrder = new short[4];
   public static int bonusCount;
   public static int dialogState;
   public static boolean isMoving;
   public static int stakeAmount;
   public static int maxHp;
   public static int difficulty = 5;
   public static int dragPhase;
   public static int dragTicks;
   public static int dragTarget;
   public static int delta;
   public static boolean[] cleared = new boolean[4];
   public static long[] durations = new long[4];
   public static int bestIndex;
   public static int maxValue;
   public static int aimX;
   public static int aimY;

   public static final byte[] animFrames2 = new byte[]{124, 125, 124, 125};
   public static final int[] barSizes = new int[]{112, 67};
   /**
    * Eight coordinate pairs; colorIndices takes its length from this array.
    */
   public static final int[][] animFrames = new int[][]{{112, 7}, {165, 20}, {203, 67}, {191, 139}, {112, 175}, {30, 141}, {22, 67}, {60, 20}};
   /**
    * Ten rows of two colour values, the same row count as themeLight and bannerPalette.
    */
   public static final int[][] palette = new int[][]{
      {8882135, 5724087},
      {9474272, 6316208},
      {9671651, 6513587},
      {9869030, 6710966},
      {10066409, 6908345},
      {9869030, 6710966},
      {9671651, 6513587},
      {9474272, 6316208},
      {8882135, 5724071},
      {8684756, 5526692}
   };

   public static boolean animRunning;
   public static byte spinPlayer;
   /**
    * animFrames.length is 8 here, and the array follows any change to animFrames. This only
    * compiles because animFrames is declared above: a static initializer cannot read a later
    * static field by its simple name.
    */
   public static byte[] colorIndices = new byte[animFrames.length];
   public static int charIndex;
   public static int cols;
   public static int sceneIndex;
   public static boolean firstRound;
   public static final short[] introTextIndex = new short[]{135, 136, 137};
   public static int bossHp;
   public static int bossX;
   public static int bossY;
   public static int effectY;
   public static int effectHeight;
   public static short[] enemyTypes;
   public static int pickedIndex;
   public static int extraUsed;
   public static int activeSlots;
   public static int nextEventCode;
   public static boolean[][] occupied = new boolean[2][4];
   public static int scrollOffset;
   public static int scrollLimit;
   public static int cameraX;
   public static int animState;
   public static int animCounter;
   public static int alphaA;
   public static int alphaB;
   public static int mapHeight;
   public static int offsetY;
   public static int endgameFlag;
   /**
    * Eighteen rows of four values, in three runs of six. Within each run the third values fall 8,
    * 7, 6, 5, 4, 4 and the fourth fall 4, 3, 3, 2, 1, 1.
    */
   public static final short[][] boxLayout = new short[][]{
      {39, 246, 8, 4},
      {47, 230, 7, 3},
      {52, 215, 6, 3},
      {59, 202, 5, 2},
      {66, 191, 4, 1},
      {72, 180, 4, 1},
      {115, 253, 8, 4},
      {113, 234, 7, 3},
      {111, 218, 6, 3},
      {110, 205, 5, 2},
      {108, 192, 4, 1},
      {108, 181, 4, 1},
      {188, 243, 8, 4},
      {175, 229, 7, 3},
      {163, 214, 6, 3},
      {155, 202, 5, 2},
      {150, 191, 4, 1},
      {144, 180, 4, 1}
   };
   /**
    * These colours are plain statics, not final. colorFrames copies their values when the class
    * initializes, so reassigning one afterwards does not alter colorFrames.
    */
   public static int colorWhite = 13876799;
   public static int colorRed = 12824634;
   public static int colorBlue = 11377715;
   public static int colorGreen = 9338921;
   public static int colorYellow = 7628577;
   public static int colorPurple = 6181658;
   public static int colorTeal = 5063701;
   public static int colorOrange = 3616782;
   public static int colorBrown = 2432520;
   /**
    * Nine rows of six values; colors, counts, cardTable and offsetsXY likewise have six entries.
    */
   public static final int[][] colorFrames = new int[][]{
      {colorWhite, colorBlue, colorGreen, colorPurple, colorTeal, colorBrown},
      {colorRed, colorGreen, colorYellow, colorBlue, colorOrange, colorWhite},
      {colorBlue, colorYellow, colorPurple, colorBlue, colorBrown, colorRed},
      {colorGreen, colorPurple, colorTeal, colorBlue, colorWhite, colorBlue},
      {colorYellow, colorTeal, colorOrange, colorBlue, colorRed, colorGreen},
      {colorPurple, colorOrange, colorBrown, colorBlue, colorBlue, colorYellow},
      {colorTeal, colorBrown, colorWhite, colorBlue, colorGreen, colorPurple},
      {colorOrange, colorWhite, colorRed, colorBlue, colorYellow, colorTeal},
      {colorBrown, colorRed, colorBlue, colorBlue, colorPurple, colorOrange}
   };

   /**
    * Half the first cell size, e.g. 7 for a cell size of 14. areaX and areaWidth then inset a span
    * of 106 by that much on each side, giving 7 and 92.
    */
   public static final int halfWidth = Sprites.cellSizes[0] >> 1;

   public static final int areaX = 0 + halfWidth;
   public static final int areaWidth = 106 - halfWidth * 2;
   public static final int baseY = Sprites.cellSizes[0] + 1;

   /**
    * These four are not final because the static block below may adjust them. With metrics[0] at
    * 30, rowTop is 136, quarterH is 30 >> 2 = 7, bottomY is 106 − 60 = 46 and midY is (46 − 7) / 3
    * = 13.
    */
   public static int rowTop = 106 + Sprites.metrics[0];
   public static int quarterH = Sprites.metrics[0] >> 2;
   public static int bottomY = 106 - Sprites.metrics[0] * 2;
   public static int midY = (bottomY - quarterH) / 3;

   // Rows narrower than a cell get widened, and the layout is shifted to keep it centred.
   static {
      if (midY < Sprites.cellSizes[0] + 2) {
         // Continuing with cellSizes[0] at 14: the minimum midY is 16, a shortfall of 3. bottomY
         // grows by 3 × 3 = 9 to 55, and rowTop moves up by 9 >> 1 = 4, from 136 to 132.
         rowTop -= (Sprites.cellSizes[0] + 2 - midY) * 3 >> 1;
         bottomY += (Sprites.cellSizes[0] + 2 - midY) * 3;
         midY = Sprites.cellSizes[0] + 2;
      }
   }

   public static final short[] bonusSequenceA = new short[]{22, 23, 24, 25};
   public static final short[] bonusSequenceB = new short[]{22, 24, 102, 103};
   public static final short[] endSequence = new short[]{8};
   public static final short[] fallPose = new short[]{93};
   public static final short[] alternateSequence = new short[]{138, 139, 141};

   public static final short[] deadPose = new short[]{138, 140, 141};
   public static boolean started;
   public static short[] cellIndices;
   public static int rowIndex;
   public static int colIndex;
   public static int attemptCount;
   public static int backdropIndex;
   public static int lastCol;
   public static int animTimer;
   /**
    * shuffleSlots writes indices 0 to 3, so this array needs at least four entries.
    */
   public static byte[] queueLevels = new byte[4];
   public static short cellBase;
   public static short deckSlot;
   public static byte focusSlot;
   public static boolean music;
   public static long startTime;
   public static long bonusMillis;
   public static long pauseStart;
   public static long elapsedMillis;
   public static int currentCount;
   public static boolean[] playerOut = new boolean[4];
   public static boolean[][] cellLocked = new boolean[4][];
   public static byte[] bitmask = new byte[4];
   public static int[] scores = new int[4];
   public static boolean[] changed = new boolean[4];
   public static int[] gainAmounts = new int[4];
   public static int[] flashTimers = new int[4];
   public static int[] boxShiftY = new int[4];
   public static long[] deadlines = new long[4];
   public static long[] lastSpawnTimes = new long[4];

   // Per-slot buffers are sized by the largest deck size.
   static {
      // Starting from 0 means an empty deckSizes would leave all three buffers at length zero.
      // With the current table the maximum is 80, giving enemyTypes 80 entries, cellIndices 4 × 80
      // × 5 = 1600 and four cellLocked rows of 80.
      short maxDeckSize = 0;
      for (int i = 0; i < deckSizes.length; i++) {
         if (deckSizes[i] > maxDeckSize) {
            maxDeckSize = deckSizes[i];
         }
      }
      enemyTypes = new short[maxDeckSize];
      cellIndices = new short[4 * maxDeckSize * 5];
      for (int i = 0; i < 4; i++) {
         cellLocked[i] = new boolean[maxDeckSize];
      }
   }

   public static long bankedTime;
   public static long bestScore;
   public static short[] cache = new short[1];
   public static String[] labels = new String[1];
   public static byte lineCount;
   public static int textX;
   public static int textY;
   public static int textHeight;
   public static int wrapWidth;
   public static int cellW;
   public static int cellH;
   public static int iconX;
   public static int iconY;
   public static int iconSize;
   /**
    * Read once at class initialization, so Sprites.spriteData must already hold row 172 with at
    * least four columns.
    */
   public static final int blockHeight = Sprites.spriteData[172][3];
   public static byte quality;
   public static boolean lastTextReached;
   public static int touchX;
   public static boolean[] keyHeld = new boolean[4];
   public static int pendingAction;
   public static int animFrame;
   public static boolean needsRedraw;

   public static final int[][] usedEntryBits = new int[10][];

   public static final int[] usedEntryCounts = new int[10];

   static {
      for (int i = 0; i < 10; i++) {
         // Integer division rounds down, and the +1 keeps at least one step. A size of 800 gives
         // 800 / 5 / 16 + 1 = 11, while any size below 80 gives 1. The loop reads
         // GameData.sizes[3] through [12], so that array needs at least 13 entries.
         usedEntryBits[i] = new int[GameData.sizes[3 + i] / 5 / 16 + 1];
      }
   }

   public static int rowHeight;

   public static int columnWidth;
   public static int dialogX;
   public static int currentEntry;
   public static int dialogW;
   public static int dialogH;
   public static long seed;
   public static boolean muted;
   public static boolean fullscreen;
   public static byte[] levels = new byte[4];
   public static byte[] flagsArr = new byte[4];
   public static byte[] saveBufC = new byte[4];
   public static byte[] saveBufD = new byte[4];
   public static byte[] hitCounts2 = new byte[4];
   public static byte[] missCounts = new byte[4];
   public static long[] recordTimes = new long[4];
   public static long[] recordScores = new long[4];
   public static int bestHit;
   public static byte bestHitIndex;
   public static long bestTime;
   public static byte bestTimeIndex;
   public static byte lifeCount;
   public static byte maxHitsIndex;
   public static byte bombCount;
   public static byte maxLevelIndex;
   public static String[] names = new String[4];
   public static int[] hitTimes = new int[4];
   public static int[] cellSpriteIds = new int[4];
   public static final short[] promptStyles = new short[]{-1, 256, 0, 0, 0, 256};
   public static final short[] answerStyles = new short[]{-1, 256, 512, 512, 512, 256};
   public static int[] rowOffsets = new int[4];
   public static boolean waiting;
   public static String titleText;
   public static String subtitleText;
   public static int firstSlot;
   /**
    * Starts at 3, the last index of a length-4 array.
    */
   public static int insertPos = 3;
   public static boolean isOver;
   public static int[] durations2 = new int[4];
   public static int fadeAlpha;
   public static Image[] images = new Image[2];
   public static Graphics[] graphicsBuffers = new Graphics[2];
   public static int[] frameCountsB = new int[2];
   public static int firstPiece;
   public static int[] pieceIndices;
   public static int pieceKinds;
   /**
    * Two less than spriteData[50][4], and boxRadius halves it with a shift. For example, 18 gives
    * 16 and 8; an odd boxSize rounds its radius down.
    */
   public static final int boxSize = Sprites.spriteData[50][4] - 2;
   public static final int boxRadius = boxSize >> 1;
   /**
    * Thirteen non-overlapping pairs in ascending order. Each first value is no larger than its
    * second, and each pair starts above the end of the previous one.
    */
   public static final short[][] levelBounds = new short[][]{
      {10, 20}, {70, 75}, {130, 155}, {210, 220}, {230, 245}, {270, 280}, {310, 320}, {330, 350},
      {370, 380}, {410, 420}, {430, 450}, {470, 480}, {500, 502}
   };
   public static int viewLeft;
   public static int viewTop;
   public static int viewRight;
   public static int viewBottom;
   public static int focusX;
   public static int focusY = 0;
   public static final int[][] themeLight = new int[][]{
      {8135372, 10433535}, {2237132, 3355647}, {2260172, 3383295}, {2276130, 4513092},
      {9620514, 12189491}, {13356066, 16711475}, {13405730, 16757811}, {13391138, 16740403},
      {13382434, 16730163}, {13378110, 16724820}
   };
   public static final int[][] bannerPalette = new int[][]{
      {9395133, 11300580}, {5987261, 7237348}, {6000573, 7253220}, {5878105, 7720309},
      {10206557, 12313710}, {12369243, 14935150}, {12425563, 14989678}, {12417115, 14979438},
      {12412251, 14973550}, {12409707, 14970497}
   };
   public static final byte[][] tileGroups = new byte[][]{{0, 1, 2}, {3}, {4, 5}, {6}, {7, 8}};
   public static int gravity = 20;
   public static final int cellSize = Sprites.spriteData[116][3];
   public static final int floorH = Sprites.spriteData[116][3];
   /**
    * Declared after the static block that may move rowTop, so it uses the adjusted value. With
    * rowTop 132 and floorH 40 it is 152.
    */
   public static final int ceilingY = rowTop + (floorH >> 1);
   /**
    * Subtraction binds tighter than >>, so this is (cellSizes[0] − metrics[0]) halved with
    * rounding toward negative infinity. A metric larger than the cell makes it negative.
    */
   public static final int halfStep = Sprites.cellSizes[0] - Sprites.metrics[0] >> 1;
   public static final int barLength = cellSize;

   public static final int baseLineH = floorH;
   /**
    * Together with barX, this centres the bar on zero, trimming 2 × halfStep from each end. For
    * example, barLength 40 and halfStep 2 give barWidth 32 and barX −16, a span from −16 to 16.
    */
   public static final int barWidth = barLength - (halfStep << 2);
   public static final int barHeight = Sprites.cellSizes[0];
   public static final int barX = -(barLength >> 1) + (halfStep << 1);
   /**
    * Splits the height left over after two bars into three gaps. With floorH 40 and barHeight 10,
    * this gives (40 − 20) / 3 + 1 = 7, and barBottomOffset becomes 10 + 14 − 2 = 22.
    */
   public static final int barTopY = (baseLineH - barHeight * 2) / 3 + 1;
   public static final int barBottomOffset = barHeight + barTopY * 2 - 2;
   public static int dragX;
   public static int dragY;
   public static int dragStartX;
   public static int dragStartY;
   public static int dragDelta;
   /**
    * Copies the reference in Texts.strings[0] at class initialization; a later change to that
    * array element does not update savedName.
    */
   public static String savedName = Texts.strings[0];
   public static int attempts;
   public static int snapCol;
   public static int failures;
   public static int[] savedPlayerLives = new int[4];
   public static int[] savedPlayerLevels = new int[4];
   public static String[] pyrNames = new String[]{"PYR1", "PYR2", "PYR3", "PYR4"};
   /**
    * Twenty-six entries, each 0 or 1.
    */
   public static final byte[] pattern = new byte[]{0, 0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 0, 0, 1, 1, 1, 0, 0, 1, 1, 0, 1, 0, 0, 1, 1};
   public static final byte[][][] layoutOptions = new byte[][][]{{{1, 2, 4, 5, 6, 7}, {32}}, {{8, 9, 11, 10}}, {{32}}};

   public static String picsFile = "pics.txt";

   /**
    * Stores the frame without any range check and raises needsRedraw. Nothing in this class clears
    * the flag, so it stays set until another class resets it.
    */
   public static void setAnimFrame(int frame) {
      animFrame = frame;
      needsRedraw = true;
   }

   /*
    * Lays out text blocks for drawing and shuffles a four-entry order, keeping every result in shared
    * static fields instead of returning it. Each layout method puts its string in labels[0], clears
    * cache[0] and sets the wrap width in wrapWidth. It then passes these to DrawUtil.wrapText and,
    * from the returned line count, sets the block height in textHeight and the coordinates textX and
    * textY. The token variants first replace (nik) and (top) markers with a name and a pair of
    * language strings. cache, labels and names must be allocated before any layout call, and each
    * call overwrites the results of the one before.
    */
   private static void shuffleSlots() {
      boolean[] used = new boolean[4];
      // Starts from the identity order and clears the used flags; when cheatOn is set, this
      // identity order is the result.
      for (byte idx = 0; idx < 4; idx = (byte) (idx + 1)) {
         queueLevels[idx] = idx;
         used[idx] = false;
      }
      if (!GameScreens.cheatOn) {
         // Builds a random permutation by redrawing until an unused level comes up; for
         // example, once 2 and 0 are taken, the loop keeps drawing until it gets 1 or 3.
         for (byte pos = 0; pos < 4; pos = (byte) (pos + 1)) {
            byte level;
            do {
               level = (byte) GameCanvas.randomBounded(4);
            } while (used[level]);
            used[level] = true;
            queueLevels[level] = pos;
         }
      }
   }

   private static void layoutWrapped(String text, boolean expanded) {
      cache[0] = 0;
      labels[0] = text;
      wrapWidth = 212;
      cellW = 2;
      // Expanded text narrows the wrap width by three box radii; if boxRadius were 8, wrapWidth
      // would become 188 and textX below would drop by 12 to 108.
      if (expanded) {
         wrapWidth = 212 - (boxRadius * 3);
      }
      lineCount = DrawUtil.wrapText(cache, labels, null, wrapWidth, 0, cellW);
      // The height counts only the gaps between lines, so one line gives 0 and three lines give
      // 2 * baseY; textY then centres that height within areaWidth, starting from areaX.
      textHeight = (lineCount - 1) * baseY;
      textX = 120;
      textX -= (212 - wrapWidth) >> 1;
      textY = areaX + ((areaWidth - textHeight) >> 1);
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
               buf.append(GameLoop.langPrimary[titleTextIds[categoryIndex][0]]);
               buf.append(" ");
               buf.append(GameLoop.langPrimary[titleTextIds[categoryIndex][1]]);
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
      wrapWidth = 180;
      cellW = 2;
      lineCount = DrawUtil.wrapText(cache, labels, null, wrapWidth, 0, cellW);
      textHeight = lineCount * 15;
      textX = 120;
      textY = areaX + ((areaWidth - textHeight) >> 1);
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
               buf.append(GameLoop.langPrimary[titleTextIds[categoryIndex][0]]);
               buf.append(" ");
               buf.append(GameLoop.langPrimary[titleTextIds[categoryIndex][1]]);
            } else {
               buf.append(text.substring(i, i + 1));
            }
         } else {
            buf.append(text.substring(i, i + 1));
         }
      }
      labels[0] = buf.toString();
      wrapWidth = 212 - (boxRadius * 3);
      cellW = 2;
      lineCount = DrawUtil.wrapText(cache, labels, null, wrapWidth, 0, cellW);
      textHeight = (lineCount - 1) * baseY;
      textX = 120;
      // Lowers textX by half the width removed, so it stays 120 only when boxRadius is 0.
      textX -= (212 - wrapWidth) >> 1;
      textY = areaX + ((areaWidth - textHeight) >> 1);
   }
}
