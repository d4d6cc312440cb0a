/*
 * Runs the quiz rounds of the game as a state machine over AppFlow.screenId, keeping all
 * round state in static fields that every method shares. initLevel builds the row and board images
 * and picks the first screen. enterState then sets up each screen once when it becomes current,
 * updateState advances it every tick by reading keys and timers and requesting the next screen,
 * and paint draws it and chooses the soft-button ids. Questions come from dealCards, which packs
 * each drawn card into cardSequence and loads its five strings; the answer, verdict and reveal
 * screens read them through cardIndex and cardBase. An options overlay staged through
 * setPendingMenu takes over both updating and drawing while it is open, and saveProgress records
 * position, high scores and stars for the caller to store.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so one copy of the round state is shared across the program and the
 * methods work without an instance.
 */
public final class SettingsData {
   /**
    * Set by saveProgress when levelScore reaches the first star threshold of a stage not yet marked
    * done; the results screen reads it to decide whether confirm opens the extra record box
    * (animPhase 5) or fades out directly.
    */
   public static boolean newRecord;
   /**
    * Label-id rows for the options overlay built in updateState; row 2 is copied only when
    * vibration is supported, so the exit row lands at index 2 or 3, and the exit test there uses 2
    * plus one when vibration exists.
    */
   public static final byte[][] menuItemsMain = new byte[][]{{22}, {11, 10}, {15, 16}, {21}};
   /**
    * Two-row menu used both as the exit confirmation overlay (cursor 0 returns to options, 1
    * leaves to screen 65) and as the yes/no question on bet screen 25, where cursor 1 opens the
    * stake editor.
    */
   public static final byte[][] yesNoMenuItems = new byte[][]{{8}, {7}};
   /**
    * Three choices on screen 26; choice c sets totalRounds to c + 2 and grants 8000 + 2000 * c
    * milliseconds of fuse time, so the first row asks for 2 correct answers within 8 s.
    */
   public static final byte[][] fuseMenuItems = new byte[][]{{45}, {46}, {47}};
   /**
    * Last positions where the left and right arrow sprites were drawn, written by the bet panel
    * and by drawResultsPage whenever the arrows are visible.
    */
   public static int arrowLeftX;
   public static int arrowLeftY;
   public static int arrowRightX;
   public static int arrowRightY;
   /**
    * Screen bounds of the four answer rows, rewritten on every paint from buttonOffsetX and the
    * running row y; each row is 119 pixels wide and rowHeight tall.
    */
   public static int[] buttonLeft = new int[4];
   public static int[] buttonTop = new int[4];
   public static int[] buttonRight = new int[4];
   public static int[] buttonBottom = new int[4];
   /**
    * 0 is the campaign, which walks levelOrder, keeps stars and saves progress; 1 plays a single
    * level and always ends at screen 65.
    */
   public static int gameMode;
   /**
    * Index of the current level into every per-level table below, each of which has six entries;
    * set from levelOrder[levelIndex] on screen 19.
    */
   public static byte level;
   /**
    * Identity order of the six levels; once levelIndex passes its last entry, the campaign goes to
    * the credits screen 50.
    */
   public static final byte[] levelOrder = new byte[]{0, 1, 2, 3, 4, 5};
   /**
    * Stars earned per stage, 0 to 3, written by saveProgress as one plus the highest threshold
    * met; cleared when initLevel starts a fresh campaign.
    */
   public static byte[] levelStars = new byte[]{0, 0, 0, 0, 0, 0};
   /**
    * Tick counter and phase of results screen 31: phases 0 and 2 raise the panel text, 1 holds it
    * for 40 ticks, 3 fades the colours for 40 ticks, 4 shows the statistics box and 5 the record
    * box.
    */
   public static int frameCount;
   public static int animPhase;
   /**
    * Panel colours of the results screen, recomputed each tick from stateColors[savedLevel] and
    * blended during phase 3.
    */
   public static int topColor;
   public static int bottomColor;
   /**
    * Vertical position of the score or star on screen 31; starts at 181 and moves up 6 per tick
    * until clamped at 34, then is reset to 181 for the second rise.
    */
   public static int scoreY;
   /**
    * Highest star threshold index reached, 0 to 2, or -1 for none; computed on entering screen 31
    * in campaign mode, then read by saveProgress, the results animation and the star row of
    * drawResultsPage.
    */
   public static int starRank = -1;
   /**
    * A first element of 1 puts a ring gauge beside the prompt, which narrows the prompt in
    * showPrompt and shifts the verdict text left; level 3 has 0.
    */
   public static final byte[][] levelFlags = new byte[][]{{1}, {1}, {1}, {0}, {1}, {1}};
   /**
    * Two label ids per level forming the level title; the intro shows them as two lines, and
    * showText and drawResultsPage join them with a space.
    */
   public static final byte[][] levelTitleIds = new byte[][]{{28, 29}, {30, 31}, {32, 33}, {34, 35}, {36, 37}, {38, 39}};
   /**
    * Image ids loaded on screen 20 for each level; levelIconIds gives the sprite drawn on the
    * intro card at cardX, cardY.
    */
   public static final byte[] levelNameIds = new byte[]{17, 18, 19, 20, 22, 23};
   public static final byte[] levelIconIds = new byte[]{46, 47, 48, 49, 51, 52};
   /**
    * Label ids of the intro text pages on screen 21; each confirm first completes the typed page
    * and then moves to the next id, and a single-entry row makes the first page the last one.
    */
   public static final int[][] introPageIds = new int[][]{{56}, {57, 58, 59}, {60, 61}, {63, 64}, {66, 67}, {68, 69, 70}};
   /**
    * Three rising levelScore thresholds per level; meeting threshold i gives i + 1 stars. On level 1 a
    * score of 1600 passes 500 and 1500 but not 3000, so starRank becomes 1 and two stars are
    * stored. Level 0 also uses its values as HUD box positions for the dots, at x = t * 9 + 1.
    */
   public static final short[][] starThresholds = new short[][]{{5, 7, 9}, {500, 1500, 3000}, {600, 900, 1200}, {600, 1200, 2400}, {400, 800, 1200}, {400, 800, 1200}};
   /**
    * Questions dealt per level; the largest value, 80, sizes cardSequence, cardStringIds and
    * cardUsed in the static initializer.
    */
   public static final short[] cardsPerLevel = new short[]{80, 80, 2, 10, 32, 6};
   /**
    * Milliseconds. For levels 0, 1 and 4 this is one pool for the whole level, held in
    * timeRemaining; for the other levels it limits each question separately.
    */
   public static final int[] levelTimeLimit = new int[]{36000, 50000, 10000, 10000, 20000, 10000};
   /**
    * Allowed attempts per level; maxAttempts copies the entry for the level, and screen 23 replays
    * the level while maxAttempts exceeds failCount. Only indices 0 to 5 are reached through level.
    */
   public static final byte[] attemptsPerLevel = new byte[]{1, 1, 5, 1, 1, 1, 1, 1};
   /**
    * Screen that follows the intro and a replay: 22 deals and starts at once, while 17 (level 2)
    * first spins the wheel that chooses the question set.
    */
   public static final int[] nextStateAfterLevel = new int[]{22, 22, 17, 22, 22, 22};
   /**
    * Scoring mode read on screen 11: 0 pays scoreTable[level][0], 3 pays the streak-indexed entry,
    * 2 and 5 pay a value that shrinks with time, and any other mode pays 0. Modes 1 and 5 also
    * turn leftover time into a bonus after a correct answer.
    */
   public static final byte[] levelType = new byte[]{0, 4, 0, 5, 3, 0};
   /**
    * 1 means answer time is taken from the level pool timeRemaining, and elapsed is reset after
    * each deduction; 0 means elapsed restarts at each question.
    */
   public static final byte[] levelTimed = new byte[]{1, 1, 0, 0, 1, 0};
   /**
    * Per-level points. Level 1 is a streak ladder, so banking a streak of 3 adds scoreTable[1][3]
    * = 500, and any streak past 6 is clamped to 2500.
    */
   public static final int[][] scoreTable = new int[][]{{1}, {0, 100, 250, 500, 1000, 1500, 2500}, {100}, {400}, {0}, {0}};
   /**
    * X position of each ladder value on the level 1 HUD, one per entry of scoreTable[1].
    */
   public static final short[] scoreColumnX = new short[]{22, 44, 66, 88, 110, 132, 154};
   /**
    * Level 4 fuse explosion: stage 0 burns the fuse, stage 1 animates the blast. While exploding,
    * burstSize grows by burstSpeed and burstSpeed drops by one each tick, so starting from 14 and
    * 14 the size climbs to 28, 41, 53 and on, peaks, then shrinks; paint draws the stars only
    * while burstSize is positive.
    */
   public static int explosionStage;
   public static int burstFrame;
   public static int burstSize;
   public static int burstSpeed;
   /**
    * Remaining fuse length in pixels, (imageWidth - imageHeight) * (bonusTimeLeft - elapsed) /
    * bonusTimeTotal, recomputed while answering on level 4; zero or below sets off the explosion.
    */
   public static int progress;
   /**
    * Size of image 15, read on screen 22 for level 4; screen 20 loads that image only for that
    * level.
    */
   public static int imageWidth;
   public static int imageHeight;
   /**
    * Correct answers needed to finish one fuse round on level 4, 2 to 4 from the screen 26 menu;
    * it also indexes roundBonus.
    */
   public static int totalRounds;
   public static int shotCount;
   /**
    * Fuse budget in milliseconds. bonusTimeTotal keeps the value set at the menu, so progress
    * scales from full length down to zero, and each judged answer subtracts its elapsed time from
    * bonusTimeLeft.
    */
   public static long bonusTimeLeft;
   public static long bonusTimeTotal;
   /**
    * Indexed by totalRounds; when a round of 2, 3 or 4 answers completes, the popup adds 250, 500
    * or 700 to the score.
    */
   public static final short[] roundBonus = new short[]{0, 0, 250, 500, 700};
   /**
    * Fuse path as (x, y) offsets from the fuse image; the spark's y is taken from the segment that
    * contains progress.
    */
   public static final int[][] pathPoints;
   /**
    * Six-slot prize screen 24: slotValues holds the value under each slot, slotAvatar the avatar
    * drawn in it, slotPositions its centre, and slotOffsets the fixed values that are rotated into
    * slotValues.
    */
   public static int[] slotAvatar;
   public static int[] slotValues;
   public static final int[][] slotPositions;
   public static final int[] slotOffsets;
   /**
    * Wall-clock start of the slot screen; its five-second countdown and timeout are measured from
    * here.
    */
   public static long startTime;
   /**
    * Ticks since the slots stopped. Before 5 the chosen slot zooms, at 5 the screen flashes white
    * and the device vibrates, and after 60 play moves on.
    */
   public static int revealTicks;
   /**
    * Slot under the highlight; paint steps it every third frame while the slots run, and its value
    * is applied when they stop.
    */
   public static int selectedSlot;
   public static boolean slotsStopped;
   /**
    * Phase of bet screen 25: 0 slides the answer rows out, 1 shows the yes/no menu, 2 edits the
    * stake.
    */
   public static int subStage;
   /**
    * True when a stake of score points rides on the current level 2 question; a correct answer
    * then pays the stake, and a wrong answer or a timeout takes it away through the popup.
    */
   public static boolean betPlaced;
   /**
    * Stake on level 2, changed in steps of 100 or 200, never raised above levelScore and capped at
    * 9999.
    */
   public static int stake;
   /**
    * Key repeat for stake editing. A held direction changes the stake on its first tick (holdTicks
    * 0), pauses for ticks 1 to 5, then changes it every tick while holdTicks exceeds repeatDelay;
    * releasing the keys resets holdTicks to 0.
    */
   public static int holdTicks;
   public static int repeatDelay;
   /**
    * Tip screen 29 state: textScroll grows by one each paint and reveals two characters per step;
    * confirm jumps it to the full length.
    */
   public static int textPhase;
   public static int textScroll;
   /**
    * Wheel of screen 17: each segment is a triangle from the hub at wheelHub to two
    * consecutive rim points in wheelPoints, coloured by the wheelColors pair entry that
    * segmentTaken picks.
    */
   public static final int[] wheelHub;
   public static final int[][] wheelPoints;
   public static final int[][] wheelColors;
   public static boolean spinning;
   /**
    * 1 for wheel segments already chosen this level; the spinner skips them, and screen 19 clears
    * them all.
    */
   public static byte[] segmentTaken;
   /**
    * Characters revealed so far on typed text pages; setting it to the full string length shows
    * the page at once.
    */
   public static int textCursor;
   /**
    * Statistics box of the results screen. barStep counts 0 to 6 frames, and barWidth and
    * barHeight scale to 132 by 156 in sixths, so at step 3 the box is 66 by 78. rowsShown
    * counts frames after the box is full and limits how many rows drawResultsPage shows.
    */
   public static int barStep;
   public static int rowsShown;
   public static int viewIndex;
   public static int barWidth;
   public static int barHeight;
   /**
    * One packed entry per dealt question: the set index shifted left by 9, OR the card number.
    * Readers take the card back with & 255.
    */
   public static short[] cardSequence;
   /**
    * Which of the four tip texts (0 to 3) the last tip used; the tip label is 130 + lastChoice
    * after a correct answer and 126 + lastChoice after a wrong one.
    */
   public static int lastChoice;
   /**
    * Number of tips shown after correct and after wrong answers; each is capped at 4, matching the
    * four slots per row of tipsUsed.
    */
   public static int correctTipCount;
   public static int wrongTipCount;
   /**
    * Screen the question flow continues to: 1 for the next question, 23 when all are dealt. A tip
    * on screen 29 returns here.
    */
   public static int nextScreen;
   /**
    * Row 0 marks tips used after correct answers and row 1 after wrong ones, so a tip is never
    * repeated; the caps in correctTipCount and wrongTipCount keep a free slot for the random
    * search.
    */
   public static boolean[][] tipsUsed;
   /**
    * Intro card animation of screen 20: slideState 0 slides the titles in, 1 holds them and 2
    * slides them out. cardX and cardY place the level icon, and fadeA and fadeB are stepped
    * according to slideType.
    */
   public static int slideState;
   public static int cardX;
   public static int cardY;
   public static int slideType;
   public static int slideTick;
   public static int fadeA;
   public static int fadeB;
   public static int slideOffset;
   public static int slideStep;
   /**
    * Horizontal slide of the end and results screens, eased from 176 down to 0 by paint.
    */
   public static int menuSlide;
   /**
    * Layout values fixed in the static initializer from font metrics: halfFontHeight is half the
    * first font's height, the prompt band runs from topMargin for contentHeight pixels, and
    * lineHeight is one more than the font height.
    */
   public static final int halfFontHeight;
   public static final int topMargin;
   public static final int contentHeight;
   public static final int lineHeight;
   /**
    * Answer row layout: the first row starts at rowTop, rows are rowHeight tall and separated by
    * rowGap; rowHeight is widened to the font height plus 2 when the space is too small.
    */
   public static int rowTop;
   public static int rowGap;
   public static int rowAreaHeight;
   public static int rowHeight;
   /**
    * Label ids of the story pages (screen 33), the end page (screen 30) and the credits (screen
    * 50).
    */
   public static final int[] storyPageIds;
   public static final int[] endPageIds;
   public static final int[] creditPageIds;
   /**
    * One-entry layout table passed with labelStrings to Renderer.drawWrappedText, so the record
    * box shows label 91.
    */
   public static final short[] recordLayout;
   /**
    * String indices to load for the dealt questions, five per card: the question and its four
    * answers.
    */
   public static short[] cardStringIds;
   /**
    * Position in levelOrder during the campaign; incremented after a starred result and saved as
    * savedLevelIndex.
    */
   public static int levelIndex;
   /**
    * Level attempts used so far, reset on screen 20. savedLevel copies levelIndex there and
    * selects the colour rows in stateColors and backgroundColors.
    */
   public static int failCount;
   public static int savedLevel;
   public static int maxAttempts;
   /**
    * cardOrder[slot] is the answer shown in that slot. Answer 0 is the correct one, so a correct
    * pick means cardOrder[cursor] == 0.
    */
   public static byte[] cardOrder;
   /**
    * cardBase is the card number times 5, the index of the question text in the set's strings,
    * with the answers at cardBase + 1 to cardBase + 4; cardIndex is the question number within the
    * level.
    */
   public static short cardBase;
   public static short cardIndex;
   /**
    * Highlighted answer slot, 0 to 3, or -1 for none.
    */
   public static byte cursor;
   public static boolean answered;
   /**
    * stateStartTime is the wall-clock moment enterState finished. pausedTime collects paused
    * time, added on resume; screen 11 subtracts it from its answer time, and the other timed
    * screens include it in their delay sums.
    */
   public static long stateStartTime;
   public static long pausedTime;
   /**
    * pauseStart is when the overlay opened on a timed screen, or -1. elapsed is the running time
    * of the current answer, or the time since the pool was last charged.
    */
   public static long pauseStart;
   public static long elapsed;
   /**
    * Points the pending answer would earn, recomputed every tick on screen 11 and paid through the
    * popup on a correct verdict.
    */
   public static int currentScore;
   public static boolean[] cardUsed;
   /**
    * Score of the current level. It changes only through the popup at its 20th tick or through the
    * slot result, and is clamped at 0 both times.
    */
   public static int levelScore;
   /**
    * Floating score change. popupDelta is shown for 21 ticks and added to levelScore and sessionScore
    * at tick 20; bumpOffset pushes the HUD rows down by a quarter line at ticks 20 and 21, then
    * decays by 1 per tick.
    */
   public static boolean popupActive;
   public static int popupDelta;
   public static int popupTick;
   public static int bumpOffset;
   /**
    * timeRemaining is the level pool in milliseconds, and totalTime its starting size for the ring
    * gauge. After a correct answer on modes 1 and 5, bonusLeft holds leftover time still to be
    * moved into the pool, and timeLimitLeft the amount it started from.
    */
   public static long timeRemaining;
   public static long totalTime;
   public static long bonusLeft;
   public static long timeLimitLeft;
   /**
    * Single-string text block: textLayout and textLines feed Renderer.wrapText, and lineCount,
    * textX, textY, textWidth, textHeight and textAlign hold the result for
    * Renderer.drawWrappedText.
    */
   public static short[] textLayout;
   public static String[] textLines;
   public static byte lineCount;
   public static int textX;
   public static int textY;
   public static int textHeight;
   public static int textWidth;
   public static int textAlign;
   /**
    * Position of the symbol sprite on the text screens; symbolSlide slides it in on screen 21,
    * and symbolWidth is that sprite's width.
    */
   public static int slideX;
   public static int slideY;
   public static int symbolSlide;
   public static final int symbolWidth;
   /**
    * pageIndex is the current page of a multi-page text; lastPage becomes true on the final page
    * and switches the left soft button id from 12 to 9.
    */
   public static byte pageIndex;
   public static boolean lastPage;
   public static int waitTicks;
   /**
    * Whether each answer slot can be picked; screen 2 enables all four, and screen 11 checks this
    * before any pick.
    */
   public static boolean[] optionEnabled;
   /**
    * Overlay menu: 0 none, 1 options, 2 exit confirmation. Changes are staged in pendingMenu and
    * menuPending and applied at the start of the next updateState.
    */
   public static int menuState;
   public static int pendingMenu;
   public static boolean menuPending;
   /**
    * One bitset per question set, 16 bits per int, marking cards drawn since the set was last
    * exhausted; drawCounts counts those draws.
    */
   public static final int[][] cardDrawn;
   public static final int[] drawCounts;
   /**
    * Best score and its time for the level; a tie keeps the faster time.
    */
   public static int bestScore;
   public static long bestTime;
   /**
    * Answer statistics, reset on screen 19 and shown on the results pages: counts, current and
    * best runs of correct and wrong answers, the fastest correct time, and a running average that
    * halves toward each new time.
    */
   public static boolean lastCorrect;
   public static byte correctCount;
   public static byte wrongCount;
   public static byte correctStreak;
   public static byte wrongStreak;
   public static byte bestStreak;
   public static byte bestWrongStreak;
   public static long fastestTime;
   public static long averageTime;
   /**
    * Name shown on the HUD and substituted for "(nik)". nameIndex picks the avatar sprite 20 +
    * nameIndex and is taken modulo 6 in the avatar arithmetic of screen 24.
    */
   public static String playerName;
   public static int nameIndex;
   /**
    * Per-frame style flags OR'd into the text draw; -1 skips drawing on that frame, so cycling
    * through them blinks the prompt or the picked answer.
    */
   public static final short[] blinkFrames;
   public static final short[] selectFrames;
   /**
    * Horizontal offset of each answer row: 0 is in place, -176 or less is fully off to the left,
    * and 205 is off to the right. Rows slide in by dividing by 16 each frame (205, 12, 0) and
    * slide out by multiplying by 16 starting from -1 (-1, -16, -256).
    */
   public static int[] buttonOffsetX;
   /**
    * True when less than a quarter of the time is left; a warning sound then plays every 40
    * frames.
    */
   public static boolean nearlyDone;
   /**
    * Trimmed title lines flown in on the intro screen.
    */
   public static String promptTop;
   public static String promptBottom;
   /**
    * Rank 0 to 2 that the last saved score took in the high score table, or 3 when it did not
    * qualify.
    */
   public static int bestSlot;
   /**
    * Set by screens that accept the pause key; it also enables the second soft button.
    */
   public static boolean stateActive;
   /**
    * Campaign total across levels, changed together with levelScore and saved for resuming.
    */
   public static int sessionScore;
   /**
    * Set to twice levelIndex when the results screen opens.
    */
   public static int savedIndex;
   /**
    * Answer row images built in initLevel, index 0 normal and 1 highlighted; boardImage is the HUD
    * backdrop.
    */
   public static Image[] cardImages;
   public static Graphics[] cardGraphics;
   public static Image boardImage;
   public static Graphics boardGraphics;
   /**
    * One-element holder for the question set in play, chosen at random in dealCards or by the
    * wheel on level 2.
    */
   public static int[] activeSet;
   /**
    * setChoice selects which entry of activeSet the current question came from; setChoices
    * stores that choice per question, and choiceCount bounds it.
    */
   public static int setChoice;
   public static int[] setChoices;
   public static int choiceCount;
   /**
    * Diameter of the ring gauge, taken from sprite 34's height less 2; halfIcon is half of it.
    */
   public static final int iconSize;
   public static final int halfIcon;
   /**
    * Panel rectangle of screens 20 and 21. On screen 21 it shrinks inward each frame by panelShrink
    * / 6 + 1 until panelShrink is spent, so the steps 9, 8, 7, 5 and so on add up to 51, and 220 by
    * 257 at (-22, -25) ends as 118 by 155 at (29, 26).
    */
   public static int panelX;
   public static int panelY;
   public static int panelW;
   public static int panelH;
   public static int panelShrink;
   /**
    * Frames of the colour fade on screen 21, counted in paint up to animLength, 20.
    */
   public static int animFrame;
   /**
    * Two colours per level, for panels and for backdrop layer 2.
    */
   public static final int[][] stateColors;
   public static final int[][] backgroundColors;
   public static int animLength;
   /**
    * HUD board geometry from font metrics and MenuData.portraitSize: the board is square, two text
    * rows of hudRowHeight sit at topRow and bottomRow, innerW is the row width inside a margin of 2
    * * marginX on each side, and offsetX is the row's left edge relative to the board centre.
    */
   public static final int marginX;
   public static final int cardW;
   public static final int cardH;
   public static final int boardW;
   public static final int boardH;
   public static final int innerW;
   public static final int hudRowHeight;
   public static final int offsetX;
   public static final int topRow;
   public static final int bottomRow;
   /**
    * Campaign position saved by saveProgress and restored by initLevel when resuming.
    */
   public static int savedLevelIndex;
   public static int savedSessionScore;
   public static int savedNameIndex;
   public static String savedName;
   /**
    * Result pages per gameMode; each entry lists row kinds for drawResultsPage, where kinds 1 to 7
    * are statistic rows and a lone 32 is the high score table.
    */
   public static final byte[][][] resultPages;
   /**
    * Star colours for thresholds 0, 1 and 2.
    */
   public static final int[] colors;

   /**
    * Staged so that the overlay changes at a tick boundary: updateState applies it before any
    * other work on its next call.
    */
   public static void setPendingMenu(int menu) {
      pendingMenu = menu;
      menuPending = true;
   }

   /**
    * Prepares a run: clears the overlay state, sets 15 frames per second, chooses between a fresh
    * start and a resume, builds the two answer row images and the HUD board, then requests the
    * first screen. MenuData.rememberPassword selects the resume path.
    */
   public static void initLevel() {
      menuPending = false;
      AppFlow.transitioning = true;
      pendingMenu = 0;
      menuState = 0;
      AppFlow.setFramesPerSecond(15);
      AppFlow.transitioning = true;

      // cardUsed marks questions answered correctly; it is cleared here and again, for ten
      // entries, after each deal.
      for(int i = 0; i < cardUsed.length; ++i) {
         cardUsed[i] = false;
      }

      // On a fresh start the campaign restarts at stage 0 with the current code as name and clears
      // the stars, while a single level takes the initial code; both reset the scores. A campaign
      // resume restores the four saved fields instead.
      if (!MenuData.rememberPassword) {
         if (gameMode == 0) {
            levelIndex = 0;
            playerName = MenuData.password;

            for(int i = 0; i < levelStars.length; ++i) {
               levelStars[i] = 0;
            }
         } else if (gameMode == 1) {
            playerName = MenuData.savedPassword;
         }

         levelScore = 0;
         sessionScore = 0;
      } else if (gameMode == 0) {
         levelIndex = savedLevelIndex;
         sessionScore = savedSessionScore;
         nameIndex = savedNameIndex;
         playerName = savedName;
      }

      // levelScore is zeroed on every path, including a resume.
      levelScore = 0;

      // Builds the normal (0) and highlighted (1) answer row images, 119 pixels wide and rowHeight
      // - 2 tall; drawAnswerCard draws whichever matches the highlight.
      for(int card = 0; card < 2; ++card) {
         cardImages[card] = Image.createImage(119, rowHeight - 2);
         cardGraphics[card] = cardImages[card].getGraphics();
         int edgeColor = card == 0 ? 1653618 : 3568599;
         int lightColor = card == 0 ? 794956 : 1189458;
         int darkColor = card == 0 ? 333120 : 662085;
         // The edge colour fills the whole image, then the dark colour fills it minus a 2-pixel
         // border.
         cardGraphics[card].setColor(edgeColor);
         cardGraphics[card].fillRect(0, 0, 119, rowHeight - 2);
         cardGraphics[card].setColor(darkColor);
         cardGraphics[card].fillRect(2, 2, 115, rowHeight - 6);

         // Top-half gradient: row line gets weight 255 * line / (rowHeight / 2) between the dark
         // and light colours, so with rowHeight 20, rows 2 to 9 get weights 51 to 229, fading
         // toward the middle.
         for(int line = 2; line < rowHeight >> 1; ++line) {
            cardGraphics[card].setColor(Renderer.blendColor(darkColor, lightColor, 255 * line / (rowHeight >> 1)));
            cardGraphics[card].fillRect(2, line, 115, 1);
         }

         // Edge-colour dots round off the inner corners. The left square, rowHeight wide, is then
         // repainted in the edge colour with a black box cut into it, which holds the slot number
         // drawn later.
         cardGraphics[card].setColor(edgeColor);
         cardGraphics[card].fillRect(116, 2, 1, 1);
         cardGraphics[card].fillRect(116, rowHeight - 5, 1, 1);
         cardGraphics[card].fillRect(rowHeight, 2, 1, 1);
         cardGraphics[card].fillRect(rowHeight, rowHeight - 5, 1, 1);
         cardGraphics[card].fillRect(0, 0, rowHeight, rowHeight - 2);
         cardGraphics[card].setColor(0);
         cardGraphics[card].fillRect(2, 1, rowHeight - 4, rowHeight - 4);
      }

      // HUD board image: each pass paints the pair of columns at the same distance from the
      // centre, so the blend is symmetric, with weight 255 * column / 20.
      boardImage = Image.createImage(boardW, boardH);
      boardGraphics = boardImage.getGraphics();

      for(int column = 0; column < boardW >> 1; ++column) {
         boardGraphics.setColor(Renderer.blendColor(3568599, 4621287, 255 * column / 20));
         boardGraphics.fillRect((boardW >> 1) - 1 - column, 0, 1, boardH);
         boardGraphics.fillRect((boardW >> 1) + column, 0, 1, boardH);
      }

      // A single level or a resume goes straight to level setup; a fresh campaign first shows the
      // story, which itself leads to screen 19.
      if (gameMode == 1 || MenuData.rememberPassword) {
         AppFlow.requestScreen(19);
         return;
      }

      AppFlow.requestScreen(33);
   }

   /**
    * Chooses the question set, then draws cardsPerLevel[level] questions and loads their strings.
    * On level 2, activeSet[0] stays as the wheel chose it; otherwise it is set from
    * OptionsData.nextRandom(6). Each set has stringCounts[3 + set] / 5 cards because every card uses
    * five strings. This must run before screens 1, 2 and 11 read cardSequence, setChoices and
    * levelStrings.
    */
   private static void dealCards() {
      int frameIndex = 0;
      switch(level) {
      case 2:
         choiceCount = 1;
         setChoice = 0;
         break;
      default:
         choiceCount = 1;

         for(int i = 0; i < 1; ++i) {
            activeSet[0] = OptionsData.nextRandom(6);
         }
      }

      cardIndex = 0;
      // Allocated fresh per deal and sized to this level's question count.
      setChoices = new int[cardsPerLevel[level]];
      cardSequence = new short[cardsPerLevel[level]];

      // For each question a set slot is chosen from the first choiceCount entries, then a card not
      // yet drawn from that set.
      for(int i = 0; i < cardsPerLevel[level]; ++i) {
         int choice = OptionsData.nextRandom(choiceCount);
         setChoices[i] = choice;

         // pick a card of this set that has not been drawn since the set was last exhausted
         int card;
         do {
            card = OptionsData.nextRandom(AppFlow.stringCounts[3 + activeSet[choice]] / 5);
         } while((cardDrawn[activeSet[choice]][card / 16] & 1 << card % 16) != 0);

         // Once every card of the set has been drawn the bitset is cleared, and the card that
         // completed the cycle is not marked, so it can come up again next. For a set of 8 cards,
         // the 8th draw resets the count and all bits.
         drawCounts[activeSet[choice]]++;
         if (drawCounts[activeSet[choice]] >= AppFlow.stringCounts[3 + activeSet[choice]] / 5) {
            drawCounts[activeSet[choice]] = 0;

            for(int word = 0; word < cardDrawn[activeSet[choice]].length; ++word) {
               cardDrawn[activeSet[choice]][word] = 0;
            }
         } else {
            cardDrawn[activeSet[choice]][card / 16] |= 1 << card % 16;
         }

         // set index in the high bits, card number in the low bits
         cardSequence[i] = (short)(activeSet[choice] << 9 | card);
      }

      // Lists five string indices per question, so card 7 adds 35 to 39; the card number comes
      // back from the low 8 bits of the packed entry.
      for(int i = 0; i < cardsPerLevel[level]; ++i) {
         cardBase = (short)((cardSequence[i] & 255) * 5);

         for(int j = 0; j < 5; ++j) {
            cardStringIds[frameIndex] = (short)(cardBase + j);
            ++frameIndex;
         }
      }

      // GmgConfig.readStrings fills levelStrings for each set in play with the listed entries.
      for(int i = 0; i < choiceCount; ++i) {
         GmgConfig.readStrings(3 + activeSet[i], AppFlow.levelStrings[activeSet[i]], cardStringIds);
      }

      for(int i = 0; i < 10; ++i) {
         cardUsed[i] = false;
      }

      // Set choice of the first question; enterState updates setChoice again as questions
      // advance.
      setChoice = setChoices[cardIndex];
   }

   /**
    * Sets up the screen named by AppFlow.screenId. It resets the shared timing and
    * soft-button fields, does the per-screen setup, selects the music, and stamps stateStartTime
    * last so that the screen's delays start after any loading or saving done here. updateState and
    * paint then work from what this sets.
    */
   public static void enterState() {
      pausedTime = 0L;
      stateActive = false;
      lastPage = false;
      AppFlow.leftButtonSprite = -1;
      AppFlow.rightButtonSprite = 13;
      AppFlow.fadeOut = false;
      AppFlow.fadeIn = false;
      AppFlow.fadeDone = false;
      switch(AppFlow.screenId) {
      // Between questions. Rows start fully off to the left for the first question; for later ones
      // they stay in place so paint slides them out. Coming back from the bet screen keeps their
      // current offsets.
      case 1:
         stateActive = true;
         cursor = -1;
         nearlyDone = false;
         currentScore = scoreTable[level][0];
         if (levelTimed[level] == 0) {
            elapsed = 0L;
         }

         if (AppFlow.previousScreen != 25) {
            for(int i = 0; i < 4; ++i) {
               if (cardIndex == 0) {
                  buttonOffsetX[i] = -176;
               } else {
                  buttonOffsetX[i] = 0;
               }
            }
         }

         showPrompt("", false);
         break;
      // Shows the question: rows are placed off to the left and slide in, answers are shuffled
      // into slots, and the prompt is string cardBase of the set, with the gauge beside it when
      // the level flag asks.
      case 2:
         stateActive = true;
         cursor = -1;
         cardBase = (short)((cardSequence[cardIndex] & 255) * 5);
         shuffleSlots();
         setChoice = setChoices[cardIndex];
         showPrompt(AppFlow.levelStrings[activeSet[setChoice]][cardBase], levelFlags[level][0] == 1);

         for(int i = 0; i < 4; ++i) {
            optionEnabled[i] = true;
            buttonOffsetX[i] = -176;
         }
         break;
      // Timeout reveal: the cursor moves onto the slot holding answer 0, so the rows show where
      // the correct answer was.
      case 5:
         stateActive = true;
         showPrompt(AppFlow.labelStrings[21], levelTimed[level] == 1 && levelFlags[level][0] == 1);

         for(int i = 0; i < 4; ++i) {
            if (cardOrder[i] == 0) {
               cursor = (byte)i;
            }
         }
         break;
      // Answering starts with no pause pending, the cursor on slot 0 and nothing picked yet.
      case 11:
         pauseStart = -1L;
         stateActive = true;
         cursor = 0;
         waitTicks = 0;
         answered = false;
         setChoice = setChoices[cardIndex];
         showPrompt(AppFlow.levelStrings[activeSet[setChoice]][cardBase], levelFlags[level][0] == 1);
         break;
      // Confirms the pick with a sentence built from labels 17 and 18 around the player name, then
      // plays track 6; updateState moves to the verdict after 1.8 seconds.
      case 12:
         stateActive = true;
         showPrompt(new StringBuffer().append(AppFlow.labelStrings[17]).append(playerName).append(AppFlow.labelStrings[18]).toString(), levelTimed[level] == 1 && levelFlags[level][0] == 1);
         SoundManager.requestTrack((byte)6, 0);
         break;
      // Judges the pick and books the result: statistics, time adjustments, the score popup and
      // deductions from the time pools. The verdict is correct when the chosen slot holds answer
      // 0.
      case 13:
         stateActive = true;
         showPrompt("", false);
         lastCorrect = cardOrder[cursor] == 0;
         if (lastCorrect) {
            wrongStreak = 0;
            ++correctStreak;
            ++correctCount;
            if (correctStreak > bestStreak) {
               bestStreak = correctStreak;
            }

            if (fastestTime == 0L) {
               fastestTime = elapsed;
            } else if (elapsed < fastestTime) {
               fastestTime = elapsed;
            }

            // The average halves toward each new time: an average of 4000 ms and a new time of
            // 2000 ms give 3000.
            if (averageTime == 0L) {
               averageTime = elapsed;
            } else {
               averageTime = (averageTime + elapsed) / 2L;
            }

            Renderer.textWidth(2, AppFlow.labelStrings[2], 3);
            cardUsed[cardIndex] = true;
            // On level 4 a correct answer takes 5001 ms off the time charged for it, never going
            // below zero; a wrong answer there adds 1001 ms, capped at the pool.
            if (level == 4) {
               elapsed -= 5001L;
               if (elapsed < 0L) {
                  elapsed = 0L;
               }
            }

            SoundManager.requestTrack((byte)7, 0);
         } else {
            correctStreak = 0;
            ++wrongStreak;
            ++wrongCount;
            if (wrongStreak > bestWrongStreak) {
               bestWrongStreak = wrongStreak;
            }

            if (averageTime == 0L) {
               averageTime = elapsed;
            } else {
               averageTime = (averageTime + elapsed) / 2L;
            }

            Renderer.textWidth(2, AppFlow.labelStrings[3], 3);
            if (level == 4) {
               elapsed += 1001L;
               if (elapsed >= timeRemaining) {
                  elapsed = timeRemaining;
               }
            }

            // Level 0 also charges 1001 ms extra for a wrong answer.
            if (level == 0) {
               elapsed += 1001L;
            }

            // A wrong answer with a stake on level 2 shows minus the stake, which is subtracted
            // when the popup reaches tick 20.
            if (level == 2 && betPlaced) {
               popupActive = true;
               popupDelta = -stake;
               popupTick = 0;
            }

            OptionsData.vibrate(150);
         }

         // Pending points are shown through the popup only when positive.
         if (lastCorrect) {
            if (currentScore > 0) {
               popupActive = true;
               popupDelta = currentScore;
               popupTick = 0;
            }

            if (currentScore > bestScore) {
               bestScore = currentScore;
               bestTime = elapsed;
            } else if (currentScore == bestScore && elapsed < bestTime) {
               bestScore = currentScore;
               bestTime = elapsed;
            }

            // Modes 1 and 5 turn the unused per-question time into a bonus, which updateState
            // moves into the pool a tenth at a time.
            if (levelType[level] == 1 || levelType[level] == 5) {
               timeLimitLeft = levelTimeLimit[level] - elapsed;
               bonusLeft = timeLimitLeft;
            }
         }

         // The fuse burns for the time this answer took.
         if (level == 4) {
            bonusTimeLeft -= elapsed;
         }

         // Timed levels charge the answer's time to the pool here and restart the count, so the
         // ring gauge shows the reduced pool.
         if (levelTimed[level] == 1) {
            timeRemaining -= elapsed;
            elapsed = 0L;
         }
         break;
      // Timeout: counts as a wrong answer, loses any stake at once, and plays track 8 after
      // holding the calling thread for 250 ms; updateState shows reveal screen 5 after one second.
      case 14:
         stateActive = true;
         showPrompt(AppFlow.labelStrings[6], levelTimed[level] == 1 && levelFlags[level][0] == 1);
         lastCorrect = false;
         ++wrongStreak;
         ++wrongCount;
         if (wrongStreak > bestWrongStreak) {
            bestWrongStreak = wrongStreak;
         }

         if (betPlaced) {
            popupActive = true;
            popupDelta = -stake;
            popupTick = 0;
            stake = 0;
         }

         try {
            Thread.sleep(250L);
         } catch (Exception ignored) {
         }

         SoundManager.requestTrack((byte)8, 0);
         break;
      // Wheel: starts at segment 0 and steps forward past taken segments to the first free one.
      case 17:
         stateActive = true;
         AppFlow.fadeOut = true;
         spinning = true;
         activeSet[0] = 0;
         pausedTime = 0L;

         while(segmentTaken[activeSet[0]] == 1) {
            activeSet[0] = (activeSet[0] + 1) % wheelPoints.length;
         }
         break;
      // Level setup: clears the score, the wheel and the popup, resets all statistics, and chooses
      // the level (the campaign goes to the credits after the last stage), then saves the position
      // and settings record 0.
      case 19:
         levelScore = 0;

         for(int i = 0; i < wheelPoints.length; ++i) {
            segmentTaken[i] = 0;
         }

         popupActive = false;
         popupDelta = 0;
         popupTick = 0;
         bumpOffset = 0;
         wrongStreak = 0;
         wrongCount = 0;
         correctStreak = 0;
         correctCount = 0;
         bestStreak = 0;
         bestWrongStreak = 0;
         fastestTime = 0L;
         averageTime = 0L;
         switch(gameMode) {
         case 0:
            if (levelIndex > levelOrder.length - 1) {
               AppFlow.requestScreen(50);
               break;
            }

            level = levelOrder[levelIndex];
            AppFlow.requestScreen(20);
            break;
         case 1:
            level = levelOrder[levelIndex];
            AppFlow.requestScreen(20);
            break;
         default:
            break;
         }

         saveProgress(true, false);
         GmgConfig.saveSettings(0);
         break;
      // Level intro: loads the shared images plus the level's name image and its level-specific
      // images, then sets up the title fly-in and the shrinking panel.
      case 20:
         stateActive = true;
         failCount = 0;
         savedLevel = levelIndex;
         Renderer.showProgress = true;
         Renderer.setLoaded(new short[]{5, 6, 7, 8, 9, 10, 2, 13, 28, 12, 25, 11, 27});
         Renderer.markLoaded(levelNameIds[level]);
         if (level == 2) {
            Renderer.markLoaded(14);
         } else if (level == 4) {
            Renderer.markLoaded(15);
         } else if (level == 5) {
            Renderer.markLoaded(16);
            Renderer.markLoaded(26);
         }

         Renderer.setImageVariants(5, new byte[]{-1, 0, 1});
         Renderer.setImageVariants(6, new byte[]{-1, 4});
         Renderer.loadMarked();
         AppFlow.fadeOut = true;
         promptTop = AppFlow.labelStrings[levelTitleIds[level][0]].trim();
         promptBottom = AppFlow.labelStrings[levelTitleIds[level][1]].trim();
         slideOffset = 352;
         slideStep = 0;
         cardX = 88;
         cardY = 103;
         // slideType picks how fadeA and fadeB evolve in paint; case 3 also starts the icon at the
         // slide offset.
         slideType = OptionsData.nextRandom(3);
         switch(slideType) {
         case 0:
         case 1:
            fadeB = 0;
            fadeA = 0;
            break;
         case 2:
            fadeB = 255;
            fadeA = 255;
            break;
         case 3:
            fadeB = 255;
            fadeA = 255;
            cardX = slideOffset;
            break;
         default:
            break;
         }

         switch(level) {
         case 0:
            totalTime = levelTimeLimit[level] * cardsPerLevel[level];
            break;
         default:
            break;
         }

         // The panel starts larger than the 176 by 206 screen and shrinks by 51 pixels per side on
         // screen 21.
         panelW = 220;
         panelH = 257;
         panelX = -22;
         panelY = -25;
         panelShrink = 51;
         animFrame = 0;
         slideState = 0;
         slideTick = 0;
         currentScore = scoreTable[level][0];
         elapsed = 0L;
         break;
      // Intro text pages: the first page is typed in, a single page is already the last, and the
      // symbol slides in from 264 pixels to the right of its rest point at 176 - symbolWidth / 2.
      case 21:
         stateActive = true;
         showText(AppFlow.labelStrings[introPageIds[level][0]]);
         if (introPageIds[level].length == 1) {
            lastPage = true;
         }

         symbolSlide = 264;
         slideX = 176 - (symbolWidth >> 1);
         pageIndex = 0;
         textCursor = 0;
         break;
      // Level start: deals, clears the prompt, places the rows off to the right at 205 so screen 2
      // slides them in, and sets the time pool for levels 0, 1 and 4. Level 4 also resets the fuse
      // and reads the size of the fuse image loaded on screen 20.
      case 22:
         dealCards();
         AppFlow.fadeOut = true;
         cursor = -1;
         maxAttempts = attemptsPerLevel[level];
         showPrompt("", false);
         bestScore = 0;
         bestTime = 6000L;

         for(int i = 0; i < 4; ++i) {
            buttonOffsetX[i] = 205;
         }

         switch(level) {
         case 0:
         case 1:
            timeRemaining = levelTimeLimit[level];
            totalTime = timeRemaining;
            break;
         case 4:
            burstSpeed = 0;
            burstSize = 0;
            burstFrame = 0;
            shotCount = 0;
            explosionStage = 0;
            timeRemaining = levelTimeLimit[level];
            totalTime = timeRemaining;
            imageWidth = ((Image)Renderer.imageCache[15][0]).getWidth();
            imageHeight = ((Image)Renderer.imageCache[15][0]).getHeight();
            break;
         default:
            break;
         }

         SoundManager.stopMusic();
         break;
      case 23:
         showPrompt("", false);
         break;
      // Prize screen: the six slot values are slotOffsets rotated from a random start, so a start
      // of 3 gives 300, -100, 200, -100, 100, -100.
      case 24: {
         stateActive = true;
         pausedTime = -1L;
         selectedSlot = 0;
         slotsStopped = false;
         revealTicks = 0;
         startTime = System.currentTimeMillis();
         int offset = OptionsData.nextRandomBelow(slotValues.length);
         slotValues[0] = slotOffsets[offset];
         if (slotValues[0] < 0) {
            slotAvatar[0] = nameIndex;
         }

         for(int i = 1; i < slotValues.length; ++i) {
            offset = (offset + 1) % slotValues.length;
            slotValues[i] = slotOffsets[offset];
         }

         // losing slots show the player's own avatar, winning slots cycle through the others
         int avatar = (nameIndex + 1) % 6;

         // With nameIndex 5, the winning slots get avatars 0, 1 and 2 in slot order.
         for(int i = 0; i < slotValues.length; ++i) {
            if (slotValues[i] < 0) {
               slotAvatar[i] = nameIndex;
            } else {
               slotAvatar[i] = avatar;
               avatar = (avatar + 1) % 6;
            }
         }
         break;
      }
      // Bet offer: the stake is cleared, the yes/no menu is set up, and the rows are placed off
      // screen so subStage 0 ends on its first tick.
      case 25:
         subStage = 0;
         betPlaced = false;
         stake = 0;
         SpinWheel.setup(yesNoMenuItems, (short)88, (short)52, 0, yesNoMenuItems.length, 3, 1, 0, MenuData.menuItemHeight);

         for(int i = 0; i < 4; ++i) {
            buttonOffsetX[i] = -176;
         }

         showPrompt("", false);
         break;
      // Fuse round menu: counts the round, charges the elapsed time to the pool, and deals a fresh
      // set of questions.
      case 26:
         pauseStart = -1L;
         stateActive = true;
         ++shotCount;
         SpinWheel.setup(fuseMenuItems, (short)88, (short)52, 0, fuseMenuItems.length, 3, 1, 0, MenuData.menuItemHeight);
         timeRemaining -= elapsed;
         elapsed = 0L;
         dealCards();
         break;
      // Tip text chosen by lastChoice, from labels 130 to 133 after a correct answer and 126 to
      // 129 after a wrong one.
      case 29:
         textPhase = 0;
         textScroll = 0;
         if (lastCorrect) {
            showTipText(AppFlow.labelStrings[130 + lastChoice]);
            break;
         }

         showTipText(AppFlow.labelStrings[126 + lastChoice]);
         break;
      // Level end page: saves both the level position and the high score with a splash shown. Each
      // repaint and serviceRepaints pair puts the splash on screen before the saves run and
      // removes it afterwards.
      case 30:
         stateActive = true;
         showText(AppFlow.labelStrings[endPageIds[0]]);
         if (endPageIds.length == 1) {
            lastPage = true;
         }

         pageIndex = 0;
         menuSlide = 176;
         AppFlow.showSplash = true;
         OptionsData.instance.repaint();
         OptionsData.instance.serviceRepaints();
         saveProgress(true, true);
         GmgConfig.saveSettings(0);
         GmgConfig.saveSettings(1);
         AppFlow.showSplash = false;
         OptionsData.instance.repaint();
         OptionsData.instance.serviceRepaints();
         break;
      // Results: resets the animation and, in campaign mode, finds the highest threshold levelScore
      // reaches; level 4 with 850 passes 400 and 800, giving 1.
      case 31: {
         viewIndex = 0;
         rowsShown = 0;
         barStep = 0;
         barHeight = 0;
         barWidth = 0;
         stateActive = true;
         savedIndex = levelIndex;
         savedIndex *= 2;
         scoreY = 181;
         frameCount = 0;
         animPhase = 0;
         menuSlide = 176;
         if (gameMode == 0) {
            starRank = -1;
            if (levelScore >= starThresholds[level][0]) {
               starRank = 0;
            }

            if (levelScore >= starThresholds[level][1]) {
               starRank = 1;
            }

            if (levelScore >= starThresholds[level][2]) {
               starRank = 2;
            }
         }
         break;
      }
      // Story pages, typed in after the fade-out.
      case 33:
         showText(AppFlow.labelStrings[storyPageIds[0]]);
         stateActive = true;
         AppFlow.fadeOut = true;
         pageIndex = 0;
         slideX = 88;
         slideY = 186;
         textCursor = 0;
         break;
      // Credits pages, with the symbol in place at x 88.
      case 50:
         pageIndex = 0;
         slideX = 88;
         showText(AppFlow.labelStrings[creditPageIds[pageIndex]]);
         AppFlow.fadeOut = true;
         break;
      default:
         break;
      }

      // Chooses the music for the new screen.
      selectMusic();
      stateStartTime = System.currentTimeMillis();
   }

   /**
    * Fills cardOrder so that slot s shows answer cardOrder[s]. With the cheat flag the order stays
    * 0 to 3, keeping the correct answer in slot 0; otherwise each answer in turn goes into a
    * random free slot, drawing again while the slot is taken.
    */
   private static void shuffleSlots() {
      boolean[] taken = new boolean[4];

      for(byte slot = 0; slot < 4; ++slot) {
         cardOrder[slot] = slot;
         taken[slot] = false;
      }

      if (!MenuData.cheatActive) {
         for(byte answer = 0; answer < 4; ++answer) {
            byte slot;
            do {
               slot = (byte)OptionsData.nextRandom(4);
            } while(taken[slot]);

            taken[slot] = true;
            cardOrder[slot] = answer;
         }
      }

   }

   /**
    * Lays out one prompt: full width 156, or 156 - 3 * halfIcon beside the gauge, with the text
    * centre moved left by half the cut; halfIcon 8 gives width 132 and centre x 76. Vertically it
    * is centred in the prompt band using (lineCount - 1) line steps.
    */
   private static void showPrompt(String text, boolean besideGauge) {
      textLayout[0] = 0;
      textLines[0] = text;
      textWidth = 156;
      textAlign = 1;
      if (besideGauge) {
         textWidth = 156 - halfIcon * 3;
      }

      lineCount = Renderer.wrapText(textLayout, textLines, null, textWidth, 0, textAlign);
      textHeight = (lineCount - 1) * lineHeight;
      textX = 88 - (156 - textWidth >> 1);
      textY = topMargin + (contentHeight - textHeight >> 1);
   }

   /**
    * Expands placeholders, then lays the text out 132 wide at centre x 88 with 12-pixel lines. A
    * '(' counts as a placeholder when its next two characters match those of "(nik)" or "(top)",
    * and the whole five-character token is then skipped; any other '(' is copied. With the name
    * Ann, "Hi (nik)!" becomes "Hi Ann!".
    */
   private static void showText(String text) {
      textLayout[0] = 0;
      String result = "";

      // "(nik)" is replaced by the player name, "(top)" by the level title
      for(int i = 0; i < text.length(); ++i) {
         if (text.charAt(i) == '(') {
            if (text.charAt(i + 1) == "(nik)".charAt(1) && text.charAt(i + 2) == "(nik)".charAt(2)) {
               i += "(nik)".length() - 1;
               result = new StringBuffer().append(result).append(playerName).toString();
            } else if (text.charAt(i + 1) == "(top)".charAt(1) && text.charAt(i + 2) == "(top)".charAt(2)) {
               i += "(top)".length() - 1;
               result = new StringBuffer().append(result).append(AppFlow.labelStrings[levelTitleIds[level][0]]).append(" ").append(AppFlow.labelStrings[levelTitleIds[level][1]]).toString();
            } else {
               result = new StringBuffer().append(result).append(text.substring(i, i + 1)).toString();
            }
         } else {
            result = new StringBuffer().append(result).append(text.substring(i, i + 1)).toString();
         }
      }

      textLines[0] = result;
      textWidth = 132;
      textAlign = 1;
      lineCount = Renderer.wrapText(textLayout, textLines, null, textWidth, 0, textAlign);
      textHeight = lineCount * 12;
      textX = 88;
      textY = topMargin + (contentHeight - textHeight >> 1);
   }

   /**
    * Same placeholder expansion as showText, but with the narrower gauge-side width and placement
    * of showPrompt, for the tip screen where sprite 64 sits at the gauge position.
    */
   private static void showTipText(String text) {
      textLayout[0] = 0;
      String result = "";

      for(int i = 0; i < text.length(); ++i) {
         if (text.charAt(i) == '(') {
            if (text.charAt(i + 1) == "(nik)".charAt(1) && text.charAt(i + 2) == "(nik)".charAt(2)) {
               i += "(nik)".length() - 1;
               result = new StringBuffer().append(result).append(playerName).toString();
            } else if (text.charAt(i + 1) == "(top)".charAt(1) && text.charAt(i + 2) == "(top)".charAt(2)) {
               i += "(top)".length() - 1;
               result = new StringBuffer().append(result).append(AppFlow.labelStrings[levelTitleIds[level][0]]).append(" ").append(AppFlow.labelStrings[levelTitleIds[level][1]]).toString();
            } else {
               result = new StringBuffer().append(result).append(text.substring(i, i + 1)).toString();
            }
         } else {
            result = new StringBuffer().append(result).append(text.substring(i, i + 1)).toString();
         }
      }

      textLines[0] = result;
      textWidth = 156 - halfIcon * 3;
      textAlign = 1;
      lineCount = Renderer.wrapText(textLayout, textLines, null, textWidth, 0, textAlign);
      textHeight = (lineCount - 1) * lineHeight;
      textX = 88 - (156 - textWidth >> 1);
      textY = topMargin + (contentHeight - textHeight >> 1);
   }

   /**
    * Runs one game tick. A staged overlay change is applied first, and while an overlay is open
    * only the menu runs. Otherwise the current screen reads keys, advances timers and requests the
    * next screen; after that, the level 4 fuse, the score popup and the pause key are handled for
    * every screen.
    */
   public static void updateState() {
      if (menuPending) {
         menuPending = false;
         menuState = pendingMenu;
         // Options menu: rows are copied in order and count tracks how many were filled, so
         // SpinWheel.setup gets 3 rows without vibration and 4 with it. The toggles are preset from the
         // current music and vibration settings, where vibration index 0 means on.
         if (menuState == 1) {
            SoundManager.stopMusic();
            MenuData.menuItems = new byte[menuItemsMain.length][];
            int count = 0;
            MenuData.menuItems[0] = menuItemsMain[0];
            ++count;
            MenuData.menuItems[1] = menuItemsMain[1];
            ++count;
            if (OptionsData.vibrateSupported) {
               MenuData.menuItems[2] = menuItemsMain[2];
               ++count;
            }

            MenuData.menuItems[count] = menuItemsMain[3];
            ++count;
            SpinWheel.setup(MenuData.menuItems, (short)88, (short)136, 0, count, 3, 1, 0, MenuData.menuItemHeight);
            SpinWheel.wrapping = true;
            SpinWheel.selectedIndex[1] = (byte)(SoundManager.musicEnabled ? 1 : 0);
            if (OptionsData.vibrateSupported) {
               SpinWheel.setSelection(2, OptionsData.vibrateOn ? 0 : 1);
            }
         } else if (menuState == 2) {
            SpinWheel.setup(yesNoMenuItems, (short)88, (short)136, 0, yesNoMenuItems.length, 3, 1, 0, MenuData.menuItemHeight);
            SpinWheel.wrapping = false;
         } else if (menuState == 0) {
            // Closing the overlay adds the paused span, if one was timed, to pausedTime and clears
            // pauseStart.
            if (pauseStart != -1L) {
               pausedTime += System.currentTimeMillis() - pauseStart;
            }
            pauseStart = -1L;
         }
      }

      if (menuState != 0) {
         SpinWheel.update();
         if (SpinWheel.finished) {
            switch(menuState) {
            case 1:
               // Resume closes the overlay; on screen 26 the shared SpinWheel is set up again with the
               // fuse choices, since the overlay replaced them.
               if (SpinWheel.cursor == 0) {
                  setPendingMenu(0);
                  if (AppFlow.screenId == 26) {
                     SpinWheel.setup(fuseMenuItems, (short)88, (short)52, 0, fuseMenuItems.length, 3, 1, 0, MenuData.menuItemHeight);
                     return;
                  }
                  break;
               }

               // The exit row opens the confirmation. Other rows only toggle, so finished is
               // cleared to keep the menu open.
               if (SpinWheel.cursor == 2 + (OptionsData.vibrateSupported ? 1 : 0)) {
                  setPendingMenu(2);
                  return;
               }

               SpinWheel.finished = false;
               return;
            case 2:
               switch(SpinWheel.cursor) {
               case 0:
                  setPendingMenu(1);
                  return;
               case 1:
                  AppFlow.requestScreen(65);
                  return;
               default:
                  return;
               }
            default:
               break;
            }

            return;
         }

         // A toggle took effect. The music row switches music and resets the volume to the top
         // level; the vibration row flips the setting, vibrates once as feedback when switched on,
         // and saves settings record 2.
         if (SpinWheel.changed) {
            if (SpinWheel.cursor == 1) {
               SoundManager.musicEnabled = SpinWheel.selectedIndex[SpinWheel.cursor] != 0;
               SoundManager.volumeIndex = SoundManager.volumeLevels.length - 1;
            }

            if (OptionsData.vibrateSupported && SpinWheel.cursor == 2) {
               OptionsData.vibrateOn = !OptionsData.vibrateOn;
               if (OptionsData.vibrateOn) {
                  OptionsData.vibrate(150);
               }

               GmgConfig.saveSettings(2);
            }
         }

         return;
      }

      switch(AppFlow.screenId) {
      // Waiting between questions: confirm is accepted only once the last row has left, then the
      // question screen starts and the time so far is charged to the pool. Meanwhile the prompt
      // shows label 0 with the 1-based question number.
      case 1:
         if ((OptionsData.consumeKey((byte)4, true) || OptionsData.consumeKey((byte)5, true) || OptionsData.consumeKey((byte)14, true)) && buttonOffsetX[3] <= -176) {
            AppFlow.requestScreen(2);
            timeRemaining -= elapsed;
            elapsed = 0L;
         }

         if (buttonOffsetX[3] <= -176) {
            showPrompt(new StringBuffer().append(AppFlow.labelStrings[0]).append(cardIndex + 1).toString(), levelTimed[level] == 1 && levelFlags[level][0] == 1);
         }
         break;
      case 2:
         // The question screen ends when the last row has fully slid in.
         if (buttonOffsetX[3] == 0) {
            AppFlow.requestScreen(11);
         }
         break;
      // Verdict and reveal screens. After a correct answer on modes 1 and 5, a tenth of the bonus
      // moves into the pool each tick, and the rest all at once when it is under 10 ms, so a 1000
      // ms bonus adds 100, then 90, then 81 and so on. The screen then waits 4 seconds or for a
      // confirm.
      case 5:
      case 13: {
         if (AppFlow.screenId == 13 && lastCorrect && (levelType[level] == 1 || levelType[level] == 5)) {
            if (bonusLeft < 10L) {
               timeRemaining += bonusLeft;
               bonusLeft = 0L;
            } else {
               timeRemaining += bonusLeft / 10L;
               bonusLeft -= bonusLeft / 10L;
            }
         }

         if (System.currentTimeMillis() - stateStartTime + pausedTime <= 4000L && !OptionsData.consumeKey((byte)4, true) && !OptionsData.consumeKey((byte)5, true) && !OptionsData.consumeKey((byte)14, true)) {
            break;
         }

         // Picks the next screen: another question or the level end, with a one-in-four chance on
         // the verdict screen of first showing an unused tip for this kind of outcome.
         boolean moreCards = true;
         ++cardIndex;
         if (cardIndex >= cardsPerLevel[level]) {
            moreCards = false;
         }

         if (moreCards) {
            nextScreen = 1;
         } else {
            nextScreen = 23;
         }

         boolean showTip = false;
         if (OptionsData.nextRandomBelow(4) == 0 && AppFlow.screenId == 13) {
            if (lastCorrect) {
               if (correctTipCount < 4) {
                  ++correctTipCount;

                  // Draws random tips until one not yet used in this row is found.
                  for(lastChoice = OptionsData.nextRandomBelow(4); tipsUsed[0][lastChoice]; lastChoice = OptionsData.nextRandomBelow(4)) {
                  }

                  tipsUsed[0][lastChoice] = true;
                  showTip = true;
               }
            } else if (wrongTipCount < 4) {
               ++wrongTipCount;

               for(lastChoice = OptionsData.nextRandomBelow(4); tipsUsed[1][lastChoice]; lastChoice = OptionsData.nextRandomBelow(4)) {
               }

               tipsUsed[1][lastChoice] = true;
               showTip = true;
            }
         }

         if (showTip) {
            AppFlow.requestScreen(29);
         } else {
            AppFlow.requestScreen(nextScreen);
         }

         // Further requests follow the normal one. Level 5 after a correct answer goes to the
         // prize slots; level 2 offers a bet when another question remains and levelScore plus any
         // pending popup reaches 200; level 4 opens the fuse menu once the round's answers are
         // done and rewards the round by roundBonus.
         if (level == 5 && lastCorrect) {
            AppFlow.requestScreen(24);
         }

         if (level == 2 && levelScore + popupDelta >= 200 && moreCards) {
            AppFlow.requestScreen(25);
         }

         if (level == 4 && correctCount == totalRounds) {
            AppFlow.requestScreen(26);
            correctCount = 0;
            popupDelta = roundBonus[totalRounds];
            popupActive = true;
            popupTick = 0;
         }

         // Any stake is settled by now, so it is cleared for the next question.
         betPlaced = false;
         stake = 0;
         break;
      }
      // Answering. Number keys 10 to 13 pick a slot directly, keys 0 and 1 move the cursor with
      // wrap-around ((cursor + 3) & 3 turns 0 into 3), and confirm picks the cursor slot if it is
      // enabled. Key 9 instead banks the level 1 streak or, on level 4 with the round complete,
      // ends the level.
      case 11:
         if (!answered) {
            for(int i = 0; i < buttonLeft.length; ++i) {
               if (OptionsData.isVibrating()) {
                  if (i == cursor) {
                     if (optionEnabled[cursor]) {
                        answered = true;
                     }
                  } else {
                     cursor = (byte)i;
                  }
               }
            }

            if (OptionsData.consumeKey((byte)10, true) && optionEnabled[0]) {
               cursor = 0;
               answered = true;
            } else if (OptionsData.consumeKey((byte)11, true) && optionEnabled[1]) {
               cursor = 1;
               answered = true;
            } else if (OptionsData.consumeKey((byte)12, true) && optionEnabled[2]) {
               cursor = 2;
               answered = true;
            } else if (OptionsData.consumeKey((byte)13, true) && optionEnabled[3]) {
               cursor = 3;
               answered = true;
            } else if (OptionsData.consumeKey((byte)0, true)) {
               cursor = (byte)(cursor + 3 & 3);
            } else if (OptionsData.consumeKey((byte)1, true)) {
               cursor = (byte)(cursor + 1 & 3);
            } else if (!OptionsData.consumeKey((byte)4, true) && !OptionsData.consumeKey((byte)5, true) && !OptionsData.consumeKey((byte)14, true) || !optionEnabled[cursor]) {
               if (OptionsData.consumeKey((byte)9, true) || OptionsData.isVibrating()) {
                  // Banking pays the ladder entry for the streak, so a streak of 2 adds 250, and
                  // restarts the streak.
                  if (level == 1 && correctStreak > 0) {
                     popupActive = true;
                     popupDelta = scoreTable[level][Math.min(correctStreak, scoreTable[level].length - 1)];
                     popupTick = 0;
                     correctStreak = 0;
                  } else if (level == 4 && correctCount >= totalRounds) {
                     buttonOffsetX[3] = -176;
                     AppFlow.requestScreen(23);
                  }
               }
            } else {
               answered = true;
            }
         }

         // Once a slot is picked the confirmation screen follows; ticks until then are counted in
         // waitTicks.
         if (answered) {
            ++waitTicks;
            if (System.currentTimeMillis() - stateStartTime + pausedTime > 0L) {
               AppFlow.requestScreen(12);
            }
            break;
         }

         // Answer time excludes paused time. Levels 0, 1 and 4 run against the pool: when it is
         // used up, cardIndex moves to the end to finish the level and the timeout screen is
         // shown. Other levels run against the per-question limit. nearlyDone compares what is
         // left with a quarter of the pool, so with 36000 ms remaining it turns true after 27000
         // ms.
         elapsed = System.currentTimeMillis() - stateStartTime - pausedTime;
         switch(level) {
         case 0:
         case 1:
         case 4:
            if (elapsed >= timeRemaining) {
               elapsed = timeRemaining;
               cardIndex = cardsPerLevel[level];
               AppFlow.requestScreen(14);
            }

            nearlyDone = timeRemaining - elapsed < timeRemaining >> 2;
            break;
         default:
            if (elapsed >= levelTimeLimit[level]) {
               elapsed = levelTimeLimit[level];
               AppFlow.requestScreen(14);
            }

            nearlyDone = levelTimeLimit[level] - elapsed < levelTimeLimit[level] >> 2;
            break;
         }

         if (AppFlow.frameCount % 40 == 0 && nearlyDone) {
            SoundManager.requestTrack((byte)9, 0);
         }

         // Time-decaying modes pay scoreTable[level][0] minus its share of the time used, rounded
         // down to tens: on level 3, with 400 points and 10000 ms, 3333 ms used gives 400 - 133 =
         // 267, paid as 260. A stake on level 2 replaces the value.
         currentScore = 0;
         if (levelType[level] == 0) {
            currentScore = scoreTable[level][0];
         } else if (levelType[level] == 3) {
            currentScore = scoreTable[level][Math.min(correctStreak, scoreTable[level].length - 1)];
         } else if (levelType[level] == 2 || levelType[level] == 5) {
            currentScore = (int)(scoreTable[level][0] - scoreTable[level][0] * elapsed / levelTimeLimit[level]);
            currentScore = currentScore / 10 * 10;
            if (currentScore < 0) {
               currentScore = 0;
            }
         }

         if (level == 2 && betPlaced) {
            currentScore = stake;
         }
         break;
      case 12:
         // The confirmation shows for 1.8 s and the timeout banner for 1 s.
         if (System.currentTimeMillis() - stateStartTime + pausedTime > 1800L) {
            AppFlow.requestScreen(13);
         }
         break;
      case 14:
         if (System.currentTimeMillis() - stateStartTime + pausedTime > 1000L) {
            AppFlow.requestScreen(5);
         }
         break;
      // After the fade-out the highlight moves to the next free segment every 100 ms on level 2
      // (1500 ms otherwise); confirm stops it and marks the segment taken. Two seconds later the
      // screen fades in, and when that fade is done questions are dealt from the chosen set.
      case 17:
         if (!AppFlow.fadeOut) {
            if (spinning) {
               int delay = level == 2 ? 100 : 1500;
               if (System.currentTimeMillis() - stateStartTime > delay) {
                  activeSet[0] = (activeSet[0] + 1) % wheelPoints.length;

                  while(segmentTaken[activeSet[0]] == 1) {
                     activeSet[0] = (activeSet[0] + 1) % wheelPoints.length;
                  }

                  stateStartTime = System.currentTimeMillis();
               }

               if (!OptionsData.consumeKey((byte)4, true) && !OptionsData.consumeKey((byte)5, true) && !OptionsData.consumeKey((byte)14, true)) {
                  break;
               }

               stateStartTime = System.currentTimeMillis();
               segmentTaken[activeSet[0]] = 1;
               spinning = false;
               break;
            }

            if (System.currentTimeMillis() - stateStartTime > 2000L) {
               AppFlow.fadeIn = true;
            }

            if (AppFlow.fadeDone) {
               dealCards();
               AppFlow.requestScreen(22);
            }
         }
         break;
      case 20:
         // The intro ends on confirm, or once the titles have slid more than a screen width out.
         if (OptionsData.consumeKey((byte)4, true) || OptionsData.consumeKey((byte)5, true) || OptionsData.consumeKey((byte)14, true) || slideOffset < -176) {
            AppFlow.requestScreen(21);
         }
         break;
      case 21:
         // Typing starts when the panel fade finishes. Confirm first completes the page, then
         // shows the next one, and after the last one starts the fade; when it is done, the
         // level's next screen follows.
         if (animFrame == animLength) {
            textCursor = 0;
         }

         if (animFrame > animLength && (OptionsData.consumeKey((byte)4, true) || OptionsData.consumeKey((byte)5, true) || OptionsData.consumeKey((byte)14, true))) {
            if (textCursor < textLines[0].length()) {
               textCursor = textLines[0].length();
            } else if (pageIndex < introPageIds[level].length - 1) {
               textCursor = 0;
               ++pageIndex;
               if (pageIndex == introPageIds[level].length - 1) {
                  lastPage = true;
               }

               showText(AppFlow.labelStrings[introPageIds[level][pageIndex]]);
            } else {
               AppFlow.fadeIn = true;
            }
         }

         if (AppFlow.fadeDone) {
            starRank = -1;
            AppFlow.requestScreen(nextStateAfterLevel[level]);
         }
         break;
      case 22:
         // Once the fade-out ends the first question follows, or the fuse menu on level 4, or the
         // bet offer on level 2 when levelScore is at least 200.
         if (!AppFlow.fadeOut) {
            AppFlow.requestScreen(1);
            if (level == 4) {
               AppFlow.requestScreen(26);
            } else if (level == 2 && levelScore >= 200) {
               AppFlow.requestScreen(25);
            }
         }
         break;
      // Level end. After the rows have left, an attempt is counted: a single level, or a campaign
      // with attempts left, fades and replays, while a campaign without attempts goes to the end
      // page. When the fade finishes, a single level replays only for the wheel level with
      // attempts left, and otherwise quits to screen 65.
      case 23:
         if (buttonOffsetX[3] <= -176 && !AppFlow.fadeIn) {
            ++failCount;
            if (gameMode == 1 || maxAttempts > failCount) {
               AppFlow.fadeIn = true;
            } else {
               AppFlow.requestScreen(30);
            }
         }

         if (AppFlow.fadeDone) {
            if (gameMode == 1) {
               if (nextStateAfterLevel[level] != 22 && failCount < attemptsPerLevel[level]) {
                  AppFlow.requestScreen(nextStateAfterLevel[level]);
               } else {
                  AppFlow.requestScreen(65);
               }
            } else {
               AppFlow.requestScreen(nextStateAfterLevel[level]);
            }
         }
         break;
      case 24:
         // After the stop, the white flash at tick 5 comes with a vibration, and after 60 ticks
         // play continues with the next question or the level end.
         if (slotsStopped) {
            ++revealTicks;
            if (revealTicks == 5) {
               OptionsData.vibrate(150);
            }

            if (revealTicks > 60) {
               if (cardIndex >= cardsPerLevel[level]) {
                  AppFlow.requestScreen(23);
               } else {
                  cursor = -1;
                  bestScore = 0;
                  AppFlow.requestScreen(1);
               }
            }
         } else if (OptionsData.consumeKey((byte)4, true) || OptionsData.consumeKey((byte)5, true) || OptionsData.consumeKey((byte)14, true) || System.currentTimeMillis() - (startTime + pausedTime) > 5000L && level == 5) {
            // The slots stop on confirm or, on level 5, after 5 seconds; the highlighted value is
            // added to both scores, each clamped at 0.
            levelScore += slotValues[selectedSlot];
            if (levelScore < 0) {
               levelScore = 0;
            }

            sessionScore += slotValues[selectedSlot];
            if (sessionScore < 0) {
               sessionScore = 0;
            }

            slotsStopped = true;
         }
         break;
      case 25:
         // Rows leave staggered, row i starting after 4 * i ticks, by doubling four times per tick
         // from -1; when the last one is off, the menu phase begins.
         if (subStage == 0) {
            for(int i = 0; i < 4; ++i) {
               if (AppFlow.stateTicks > i * 4) {
                  if (buttonOffsetX[i] == 0) {
                     buttonOffsetX[i] = -1;
                  } else if (buttonOffsetX[i] > -176) {
                     for(int step = 0; step < 4; ++step) {
                        buttonOffsetX[i] <<= 1;
                     }
                  }
               }
            }

            if (buttonOffsetX[3] <= -176) {
               subStage = 1;
            }
            break;
         }

         if (subStage == 1) {
            // The menu reacts only once it has slid in; "no" resumes with the next question and
            // "yes" opens the stake editor.
            if (SpinWheel.slideOffset == 0) {
               SpinWheel.update();
               if (SpinWheel.finished) {
                  if (SpinWheel.cursor == 1) {
                     subStage = 2;
                     break;
                  }

                  AppFlow.requestScreen(1);
               }
            }
            break;
         }

         // the bet changes once per press, then repeats after a short hold
         if (holdTicks == 0 || holdTicks > repeatDelay) {
            // Raising (keys 3 and 15) starts at 200 and then adds 100, but within 100 of levelScore it
            // goes all in, so with levelScore at 450 the steps are 200, 300, 400, 450. Lowering (keys
            // 2 and 13) removes 200 from exactly 200, removes 100 from more than 100, and
            // otherwise clears the stake.
            if (!OptionsData.consumeKey((byte)3, false) && !OptionsData.consumeKey((byte)15, false) && !OptionsData.isVibrating()) {
               if (OptionsData.consumeKey((byte)2, false) || OptionsData.consumeKey((byte)13, false) || OptionsData.isVibrating()) {
                  if (stake > 100) {
                     if (stake == 200) {
                        stake -= 200;
                     } else {
                        stake -= 100;
                     }
                  } else {
                     stake = 0;
                  }
               }
            } else {
               if (levelScore - stake > 100) {
                  if (stake == 0) {
                     stake += 200;
                  } else {
                     stake += 100;
                  }
               } else {
                  stake = levelScore;
               }

               if (stake > 9999) {
                  stake = 9999;
               }
            }
         }

         ++holdTicks;
         if (!OptionsData.consumeKey((byte)3, false) && !OptionsData.consumeKey((byte)15, false) && !OptionsData.consumeKey((byte)2, false) && !OptionsData.consumeKey((byte)13, false)) {
            holdTicks = 0;
         }

         // Confirm places the bet; a zero stake leaves betPlaced false.
         if (!OptionsData.consumeKey((byte)4, true) && !OptionsData.consumeKey((byte)5, true) && !OptionsData.consumeKey((byte)14, true)) {
            break;
         }

         if (stake > 0) {
            betPlaced = true;
         }

         AppFlow.requestScreen(1);
         break;
      case 26:
         // Once the menu is in place, a choice starts the round: choice c needs c + 2 answers and
         // grants 8000 + 2000 * c ms plus the time already running. The pool keeps running
         // meanwhile and ends the level if it runs out.
         if (SpinWheel.slideOffset == 0) {
            SpinWheel.update();
            if (SpinWheel.finished) {
               AppFlow.requestScreen(1);
               totalRounds = SpinWheel.cursor + 2;
               bonusTimeLeft = 8000 + 2000 * SpinWheel.cursor + elapsed;
               bonusTimeTotal = bonusTimeLeft;
            }
         }

         elapsed = System.currentTimeMillis() - stateStartTime - pausedTime;
         if (elapsed >= timeRemaining) {
            elapsed = timeRemaining;
            buttonOffsetX[3] = -176;
            AppFlow.requestScreen(23);
         }
         break;
      case 29:
         // Confirm first reveals the whole tip, whose visible length is twice textScroll, then
         // returns to nextScreen.
         if (OptionsData.consumeKey((byte)4, true) || OptionsData.consumeKey((byte)5, true) || OptionsData.consumeKey((byte)14, true)) {
            if (textScroll * 2 < textLines[0].length()) {
               textScroll = textLines[0].length();
            } else {
               AppFlow.requestScreen(nextScreen);
            }
         }
         break;
      case 30:
         // Confirm completes the typed page (typing follows AppFlow.stateTicks), then shows
         // further pages, and after the last one waits for the page to finish sliding in before
         // the results.
         if (!OptionsData.consumeKey((byte)4, true) && !OptionsData.consumeKey((byte)5, true) && !OptionsData.consumeKey((byte)14, true)) {
            break;
         }

         if (AppFlow.stateTicks < textLines[0].length()) {
            AppFlow.stateTicks = textLines[0].length();
            break;
         }

         if (pageIndex < endPageIds.length - 1) {
            AppFlow.stateTicks = 0;
            ++pageIndex;
            if (pageIndex == endPageIds.length - 1) {
               lastPage = true;
            }

            showText(AppFlow.labelStrings[endPageIds[pageIndex]]);
            break;
         }

         if (menuSlide == 0) {
            AppFlow.requestScreen(31);
         }
         break;
      // Results animation, following the phases kept in animPhase. In phase 3 the colours blend
      // over 40 ticks from white to the level colours when a star was earned, and otherwise from
      // the level colours to grey; without a star they stay grey afterwards.
      case 31: {
         ++frameCount;
         topColor = stateColors[savedLevel][0];
         bottomColor = stateColors[savedLevel][1];
         boolean earnedStar = gameMode == 0 && starRank > -1;
         if (animPhase == 0 || animPhase == 2) {
            scoreY -= 6;
            if (scoreY < 34) {
               scoreY = 34;
               frameCount = 0;
               ++animPhase;
            }
         } else if ((animPhase == 1 || animPhase == 3) && frameCount < 40) {
            if (animPhase == 3) {
               if (earnedStar) {
                  topColor = Renderer.blendColor(16777215, stateColors[savedLevel][0], 255 * frameCount / 40);
                  bottomColor = Renderer.blendColor(16777215, stateColors[savedLevel][1], 255 * frameCount / 40);
               } else {
                  topColor = Renderer.blendColor(stateColors[savedLevel][0], 3355443, 255 * frameCount / 40);
                  bottomColor = Renderer.blendColor(stateColors[savedLevel][1], 3355443, 255 * frameCount / 40);
               }
            }
         } else {
            if (animPhase == 1) {
               scoreY = 181;
               frameCount = 0;
               ++animPhase;
            }

            if (animPhase == 3 && !earnedStar) {
               topColor = 3355443;
               bottomColor = 3355443;
            }

            if (animPhase == 3 && frameCount > 40) {
               frameCount = 0;
               ++animPhase;
            }
         }

         if (animPhase > 3 && !earnedStar) {
            topColor = 3355443;
            bottomColor = 3355443;
         }

         // In phase 4, after 10 ticks, confirm opens the record box for a first-time star or fades
         // out, and left and right keys page through resultPages[gameMode] with wrap-around. The
         // box grows over its first 6 ticks.
         if (!AppFlow.fadeIn && animPhase == 4) {
            if (frameCount > 10) {
               if (OptionsData.consumeKey((byte)4, true) || OptionsData.consumeKey((byte)5, true) || OptionsData.consumeKey((byte)14, true)) {
                  if (starRank > -1 && newRecord) {
                     frameCount = 0;
                     animPhase = 5;
                  } else {
                     AppFlow.fadeIn = true;
                  }
               }

               if (!OptionsData.consumeKey((byte)2, true) && !OptionsData.consumeKey((byte)13, true) && !OptionsData.isVibrating()) {
                  if (OptionsData.consumeKey((byte)3, true) || OptionsData.consumeKey((byte)15, true) || OptionsData.isVibrating()) {
                     viewIndex = (viewIndex + 1) % resultPages[gameMode].length;
                  }
               } else {
                  viewIndex = (viewIndex - 1 + resultPages[gameMode].length) % resultPages[gameMode].length;
               }
            }

            barStep = Math.min(frameCount, 6);
            if (barStep == 6) {
               ++rowsShown;
            }

            barWidth = 132 * barStep / 6;
            barHeight = 156 * barStep / 6;
         }

         if (!AppFlow.fadeIn && animPhase == 5 && frameCount > 10 && (OptionsData.consumeKey((byte)4, true) || OptionsData.consumeKey((byte)5, true) || OptionsData.consumeKey((byte)14, true))) {
            AppFlow.fadeIn = true;
         }

         // After the fade a single level quits; the campaign marks the stage done when a star was
         // earned and moves to the next stage, or quits without one.
         if (AppFlow.fadeDone) {
            if (gameMode == 1) {
               AppFlow.requestScreen(65);
            } else {
               if (starRank > -1) {
                  MenuData.levelUnlocked[levelIndex] = true;
               }

               if (AppFlow.screenId == 31) {
                  if (starRank > -1) {
                     AppFlow.requestScreen(19);
                     ++levelIndex;
                  } else {
                     AppFlow.requestScreen(65);
                  }
               }
            }
         }
         break;
      }
      case 33:
         // Story pages work like the intro pages, and the last one leads to level setup.
         if (OptionsData.consumeKey((byte)4, true) || OptionsData.consumeKey((byte)5, true) || OptionsData.consumeKey((byte)14, true)) {
            if (textCursor < textLines[0].length()) {
               textCursor = textLines[0].length();
            } else if (pageIndex < storyPageIds.length - 1) {
               textCursor = 0;
               ++pageIndex;
               if (pageIndex == storyPageIds.length - 1) {
                  lastPage = true;
               }

               showText(AppFlow.labelStrings[storyPageIds[pageIndex]]);
            } else {
               AppFlow.fadeIn = true;
            }
         }

         if (AppFlow.fadeDone) {
            AppFlow.requestScreen(19);
         }
         break;
      case 50:
         // After the last credits page, a confirm nudges slideX past 88. It then accelerates by
         // (slideX - 88) / 3 + 1 per tick (89, 90, 91, 93, 95, 98 and on), and the game quits to
         // screen 65 once it passes 198.
         if (OptionsData.consumeKey((byte)4, true) || OptionsData.consumeKey((byte)5, true) || OptionsData.consumeKey((byte)14, true)) {
            if (AppFlow.stateTicks < textLines[0].length()) {
               AppFlow.stateTicks = textLines[0].length();
            } else if (pageIndex < creditPageIds.length - 1) {
               AppFlow.stateTicks = 0;
               ++pageIndex;
               if (pageIndex == creditPageIds.length - 1) {
                  lastPage = true;
               }

               showText(AppFlow.labelStrings[creditPageIds[pageIndex]]);
            } else {
               ++slideX;
            }
         }

         if (slideX > 88) {
            slideX += (slideX - 88) / 3 + 1;
            if (slideX > 198) {
               AppFlow.requestScreen(65);
            }
         }
         break;
      default:
         break;
      }

      // Level 4 fuse: while answering, progress follows the fuse time left. When it reaches 0 the
      // explosion starts, shows -200, vibrates and empties the pool, so the current question times
      // out on the next tick. During the explosion the burst grows and shrinks each tick.
      if (level == 4) {
         if (explosionStage == 0) {
            if (AppFlow.screenId == 11) {
               progress = (int)((imageWidth - imageHeight) * (bonusTimeLeft - elapsed) / bonusTimeTotal);
               if (progress <= 0) {
                  burstFrame = 0;
                  burstSize = 14;
                  burstSpeed = 14;
                  explosionStage = 1;
                  popupDelta = -200;
                  popupActive = true;
                  popupTick = 0;
                  OptionsData.vibrate(240);
                  if (level == 4) {
                     timeRemaining = 0L;
                  }
               }
            }
         } else if (explosionStage == 1) {
            burstSize += burstSpeed;
            --burstSpeed;
            ++burstFrame;
         }
      }

      // The popup applies its delta at tick 20 and ends at 21; both ticks push the HUD rows down
      // by a quarter of a line, and the rows then creep back by 1 pixel per tick.
      if (popupActive) {
         ++popupTick;
         if (popupTick == 1) {
            bumpOffset = 0;
         }

         if (popupTick == 20) {
            levelScore += popupDelta;
            sessionScore += popupDelta;
            bumpOffset += hudRowHeight >> 2;
            popupDelta = 0;
            if (levelScore < 0) {
               levelScore = 0;
            }

            if (sessionScore < 0) {
               sessionScore = 0;
            }
         } else if (popupTick == 21) {
            bumpOffset += hudRowHeight >> 2;
            popupActive = false;
         }
      }

      if (bumpOffset > 0) {
         --bumpOffset;
      }

      // The pause key opens the options overlay only on active screens with no fade running; on
      // the three timed screens the pause start is stored so the resume can discount it.
      if (OptionsData.consumeKey((byte)6, true) && stateActive && !AppFlow.fadeOut && !AppFlow.fadeIn && !AppFlow.fadeDone) {
         setPendingMenu(1);
         if (AppFlow.screenId == 11 || AppFlow.screenId == 26 || AppFlow.screenId == 24) {
            pauseStart = System.currentTimeMillis();
         }
      }

   }

   /**
    * Draws the overlay or the current screen, then the two soft buttons. Each screen branch sets
    * AppFlow.leftButtonSprite and rightButtonSprite, the ids the last step passes to drawTwoButtons;
    * the second becomes -1 unless stateActive. Several animations (row slides, the slot highlight,
    * the menu slides, typed-text counters) advance here, so they run at the paint rate.
    */
   public static void paint(Graphics graphics) {
      if (menuState != 0) {
         MenuData.drawBackground(graphics, 45);
         if (menuState == 1) {
            Renderer.drawText(graphics, 1, AppFlow.labelStrings[103], 88, 102, 0, 3, -1);
         } else if (menuState == 2) {
            Renderer.drawText(graphics, 1, AppFlow.textStrings[50], 88, 102, 0, 3, -1);
         }

         SpinWheel.paint(graphics);
      } else if (AppFlow.screenId == 20) {
         // Intro: fadeA and fadeB follow slideType. Type 0 ramps fadeA by 86 per tick from tick 16
         // to 20, then swaps the two values while closing a fifth of their gap each tick, and ends
         // at 255 on tick 32.
         fillPanel(graphics, panelX, panelY, panelW, panelH, stateColors[savedLevel][0]);
         switch(slideType) {
         case 0:
            if (slideTick > 15 && slideTick <= 20) {
               fadeA = (slideTick - 15) * 86;
               fadeB = 82;
            } else if (slideTick > 20) {
               int oldA = fadeA;
               int oldB = fadeB;
               if (fadeA != fadeB) {
                  int step = (fadeA - fadeB) / 5;
                  fadeA = oldB + step;
                  fadeB = oldA - step;
                  if (slideTick == 32) {
                     fadeB = 255;
                     fadeA = 255;
                  }
               }
            }
            break;
         case 1:
            if (slideTick > 10 && fadeA < 255) {
               fadeA += (255 - fadeA) / 4 + 1;
            }

            fadeB = fadeA;
            break;
         case 2:
            if (AppFlow.frameCount % 40 < 20) {
               fadeA = 215 + AppFlow.frameCount % 20 * 2;
            } else {
               fadeA = 255 - AppFlow.frameCount % 20 * 2;
            }

            fadeB = fadeA;
            break;
         case 3:
            cardX = slideStep;
            break;
         default:
            break;
         }

         // Title slide: slideStep grows by 2 per frame and slideOffset drops by it, so from 352
         // the offset falls by 2, 4, 6 and so on, passes zero on the 19th frame and is clamped
         // there; after tick 42 it moves again, into negative values. The top title is drawn at 88
         // + offset and the bottom one at 88 - offset, so they enter from opposite sides.
         slideStep += 2;
         if (slideState == 0 || slideState == 2) {
            slideOffset -= slideStep;
         }

         if (slideState == 0 && slideOffset < 0) {
            slideOffset = 0;
            slideState = 1;
         }

         if (slideState == 1 && slideTick > 42) {
            slideState = 2;
            slideStep = 0;
         }

         Renderer.drawSprite(levelIconIds[level], cardX, cardY, 0, 0);
         Renderer.drawText(graphics, 3, promptTop, 88 + slideOffset, 20, 0, 3, -1);
         Renderer.drawText(graphics, 3, promptBottom, 88 - slideOffset, 186, 0, 3, -1);
         ++slideTick;
         AppFlow.leftButtonSprite = 9;
         AppFlow.rightButtonSprite = 13;
      } else if (AppFlow.screenId == 21) {
         // Intro text: the border is 11/206 of the panel height. For the first animLength frames
         // the panel blends from the level colour to grey while the symbol slides in; after that
         // the page is typed, with textCursor advancing one character per frame.
         MenuData.drawBackground(graphics, 5);
         int border = panelH * 11 / 206;
         drawShadowBox(graphics, panelX, panelY, panelW, panelH, border);
         if (animFrame++ < animLength) {
            int fadeColor = Renderer.blendColor(stateColors[savedLevel][0], 3355443, 255 * animFrame / animLength);
            fillPanel(graphics, panelX, panelY, panelW, panelH, fadeColor);
            drawSymbol(slideX - symbolSlide, 206);
         } else {
            graphics.setColor(3355443);
            graphics.fillRect(panelX, panelY, panelW, panelH);
            Renderer.drawWrappedText(graphics, textLayout, textLines, null, panelX + 8, panelY + 8, panelW - 17, 0, 1, 12, 20, textCursor++, false, true);
            textLines[0].length();
            drawSymbol(slideX, 206);
         }

         if (symbolSlide > 0) {
            symbolSlide -= symbolSlide / 4 + 1;
         }

         if (panelShrink > 0) {
            int step = panelShrink / 6 + 1;
            panelX += step;
            panelY += step;
            panelW -= step * 2;
            panelH -= step * 2;
            panelShrink -= step;
         }

         AppFlow.leftButtonSprite = -1;
         if (animFrame > animLength) {
            if (!lastPage) {
               AppFlow.leftButtonSprite = 12;
            } else {
               AppFlow.leftButtonSprite = 9;
            }
         }

         AppFlow.rightButtonSprite = 13;
      } else if (AppFlow.screenId == 33) {
         // Story: the page is typed one character per frame; the left soft button id is 9 on the
         // last page and 12 before it.
         MenuData.drawBackground(graphics, 21);
         textLines[0].length();
         drawSymbol(slideX, slideY);
         Renderer.drawWrappedText(graphics, textLayout, textLines, null, 88, 12, 132, 0, 1, 12, 3, textCursor++, true, false);
         if (lastPage) {
            AppFlow.leftButtonSprite = 9;
            AppFlow.rightButtonSprite = 13;
         } else {
            AppFlow.leftButtonSprite = 12;
            AppFlow.rightButtonSprite = 13;
         }
      } else if (AppFlow.screenId == 30) {
         // End page: the slide starts slowly above 88 ((176 - menuSlide) / 3 + 1, giving 176, 175,
         // 174, 173, 171 and on) and slows again below it (menuSlide / 3 + 1). Until it is done,
         // the previous backdrop is drawn sliding out alongside.
         if (menuSlide > 0) {
            if (menuSlide > 88) {
               menuSlide -= (176 - menuSlide) / 3 + 1;
            } else {
               menuSlide -= menuSlide / 3 + 1;
            }

            drawBackdrop(graphics, 176 - menuSlide, 162);
         } else {
            menuSlide = 0;
         }

         drawBackdrop(graphics, -menuSlide, 17);
         graphics.setColor(153);
         graphics.fillRect(176 - menuSlide - 4, 0, 5, 194);
         int symbolX = 88 - menuSlide;
         textLines[0].length();
         drawSymbol(symbolX, 186);
         Renderer.drawWrappedText(graphics, textLayout, textLines, null, 88, 25, 132, 0, 1, 12, 3, AppFlow.stateTicks, true, false);
         if (lastPage) {
            AppFlow.leftButtonSprite = 9;
            AppFlow.rightButtonSprite = 13;
         } else {
            AppFlow.leftButtonSprite = 12;
            AppFlow.rightButtonSprite = 13;
         }
      } else if (AppFlow.screenId == 31) {
         // Results: the same easing slides the panel in from the left. Phases 0 and 1 show the
         // score label and levelScore at scoreY; later phases show star sprite 60 + starRank, or
         // the no-star label.
         if (menuSlide > 0) {
            if (menuSlide > 88) {
               menuSlide -= (176 - menuSlide) / 3 + 1;
            } else {
               menuSlide -= menuSlide / 3 + 1;
            }

            drawBackdrop(graphics, menuSlide - 176, 17);
            drawSymbol(menuSlide - 176 + 88, 186);
         } else {
            menuSlide = 0;
         }

         graphics.setColor(153);
         graphics.fillRect(menuSlide - 4, 0, 5, 194);
         fillPanel(graphics, menuSlide, 0, 176, 206, topColor);
         if (animPhase != 0 && animPhase != 1) {
            if (starRank > -1) {
               Renderer.drawSprite(60 + starRank, menuSlide + 88, scoreY, 0, 0);
            } else {
               Renderer.drawText(graphics, 2, AppFlow.labelStrings[5], menuSlide + 88, scoreY, 0, 3, -1);
            }
         } else {
            Renderer.drawText(graphics, 1, AppFlow.labelStrings[9], menuSlide + 88, scoreY - 1, 0, 65, -1);
            Renderer.drawText(graphics, 1, String.valueOf(levelScore), menuSlide + 88, scoreY + 1, 0, 17, -1);
         }

         drawBackdrop(graphics, menuSlide, 96);
         if (animPhase == 4 && barStep > 0) {
            drawRoundedBox(graphics, 22, 25, barWidth, barHeight);
            if (barStep == 6) {
               drawResultsPage(graphics, 33, 25 + (Renderer.fontBaseline[0] << 1), 143, 181 - (Renderer.fontBaseline[0] << 1), gameMode, viewIndex, rowsShown);
            }
         }

         // The record box grows over 6 frames to 170 by 68 plus two font sizes, centred at y 103.
         if (animPhase == 5) {
            int boxHeight = 68 + (Renderer.fontBaseline[1] << 1);
            int boxY = 103 - (boxHeight >> 1);
            if (frameCount < 6) {
               drawRoundedBox(graphics, 3, boxY, 170 * frameCount / 6, boxHeight * frameCount / 6);
            } else {
               drawRoundedBox(graphics, 3, boxY, 170, boxHeight);
               Renderer.drawText(graphics, 1, AppFlow.labelStrings[122], 88, 68 + Renderer.fontHeight[0] / 2, 0, 3, -1);
               Renderer.drawWrappedText(graphics, recordLayout, AppFlow.labelStrings, null, 88, 103, 132, 0, 1, 12, 3, -1, false, true);
            }
         }

         if ((animPhase == 4 || animPhase == 5) && frameCount >= 6) {
            AppFlow.leftButtonSprite = 9;
         }

         AppFlow.rightButtonSprite = 13;
      } else if (AppFlow.screenId == 50) {
         // Credits: the text is drawn only while the symbol is at its rest position, 88.
         drawBackdrop(graphics, 0, 13);
         AppFlow.leftButtonSprite = 9;
         AppFlow.rightButtonSprite = -1;
         textLines[0].length();
         drawSymbol(slideX, 206);
         if (slideX == 88) {
            Renderer.drawWrappedText(graphics, textLayout, textLines, null, 88, 25, 132, 0, 1, 12, 3, AppFlow.stateTicks, true, false);
         }
      } else if (AppFlow.screenId == 17) {
         // Wheel: each segment is a triangle from the hub to two consecutive rim points. The
         // active segment is highlighted steadily while spinning and on even frames once stopped,
         // and the bottom box names the set with label 92 + segment.
         MenuData.drawBackground(graphics, 17);
         int originX = 88 - Renderer.spriteDefs[39][5];
         int originY = 97 - Renderer.spriteDefs[39][6];

         for(int segment = 0; segment < wheelPoints.length; ++segment) {
            graphics.setColor(wheelColors[segment][segmentTaken[segment]]);
            if (segment == activeSet[0] && (spinning || !spinning && AppFlow.frameCount % 2 == 0)) {
               graphics.setColor(15396420);
            }

            graphics.fillTriangle(originX + wheelHub[0], originY + wheelHub[1], originX + wheelPoints[segment][0], originY + wheelPoints[segment][1], originX + wheelPoints[(segment + 1) % wheelPoints.length][0], originY + wheelPoints[(segment + 1) % wheelPoints.length][1]);
         }

         Renderer.drawSprite(39, 88, 97, 0, 0);
         drawRoundedBox(graphics, 7, 166, 162, 20);
         Renderer.drawText(graphics, 1, AppFlow.labelStrings[92 + activeSet[0]], 14, 177, 0, 6, -1);
         drawSymbol(176 - Renderer.spriteDefs[63][3] + 35, 206);
         AppFlow.leftButtonSprite = 9;
         AppFlow.rightButtonSprite = 13;
      } else if (AppFlow.screenId == 24) {
         // Prize slots: drawAvatarCard reads nameIndex, so it is overwritten per slot with
         // slotAvatar and restored after the loop.
         fillPanel(graphics, 0, 0, 176, 206, stateColors[savedLevel][0]);
         int ownAvatar = nameIndex;

         for(int slot = 0; slot < slotPositions.length; ++slot) {
            nameIndex = slotAvatar[slot];
            drawAvatarCard(graphics, slotPositions[slot][0], slotPositions[slot][1], false);
            if (!slotsStopped) {
               drawRoundedBox(graphics, slotPositions[slot][0] - (MenuData.portraitSize >> 1), slotPositions[slot][1] + 17 - (Renderer.fontBaseline[1] >> 1), MenuData.portraitSize, Renderer.fontBaseline[1]);
               Renderer.drawText(graphics, 1, String.valueOf(slotValues[slot]), slotPositions[slot][0], slotPositions[slot][1] + 17, 0, 3, -1);
            }
         }

         nameIndex = ownAvatar;
         if (!slotsStopped) {
            // Countdown shown as "0S:hh", so 3456 ms left shows "03:45". Characters are drawn one
            // by one at a fixed digit width so the clock does not shift as the digits change.
            long remaining = 5000L - (System.currentTimeMillis() - startTime) + pausedTime;
            String seconds;
            if (remaining > 0L) {
               seconds = new StringBuffer().append("0").append(remaining / 1000L).toString();
            } else {
               seconds = "00";
            }

            int hundredths = (int)(remaining > 0L ? remaining % 1000L / 10L : 0L);
            String fraction;
            if (hundredths < 10) {
               fraction = new StringBuffer().append("0").append(hundredths).toString();
            } else {
               fraction = String.valueOf(hundredths);
            }

            String clock = new StringBuffer().append(seconds).append(":").append(fraction).toString();
            int digitWidth = Renderer.textWidth(1, "0", 0);
            drawRoundedBox(graphics, 44, 189, 88, Renderer.fontHeight[1]);

            for(int i = 0; i < clock.length(); ++i) {
               Renderer.drawText(graphics, 1, clock.substring(i, i + 1), 88 - digitWidth * 2 + digitWidth * i, 189 + (Renderer.fontHeight[1] >> 1), 0, 3, -1);
            }
         }

         if (!slotsStopped) {
            // The highlight steps to the next slot every third frame, and updateState takes its
            // value when the slots stop.
            if (AppFlow.frameCount % 3 == 0) {
               selectedSlot = (selectedSlot + 1) % slotPositions.length;
            }

            Renderer.drawSprite(45, slotPositions[selectedSlot][0], slotPositions[selectedSlot][1], 0, 0);
            AppFlow.leftButtonSprite = 9;
            AppFlow.rightButtonSprite = 13;
         } else {
            int slotX = slotPositions[selectedSlot][0];
            int slotY = slotPositions[selectedSlot][1];
            // Reveal: the slot marker shrinks toward normal size at scale 256 + 1000 / revealTicks
            // (1256 at ticks 0 and 1, 506 at tick 4), tick 5 whites out the screen, and afterwards
            // the prize sprites stay while the value text rises half a pixel per tick.
            if (revealTicks < 5) {
               Renderer.drawSpriteScaled(43, slotX, slotY, 256 + 1000 / Math.max(1, revealTicks), 256 + 1000 / Math.max(1, revealTicks), 255, 0);
            } else if (revealTicks == 5) {
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, 176, 206);
            } else {
               Renderer.drawSprite(41, slotX, slotY, 0, 0);
               if (AppFlow.frameCount % 30 < 20) {
                  Renderer.drawSprite(44, slotX, slotY, 0, 0);
               }

               int lift = 0;
               if (revealTicks > 2) {
                  lift = 0 + (revealTicks - 2 >> 1);
               }

               Renderer.drawSprite(42, slotX, slotY + lift, 0, 0);
               Renderer.drawText(graphics, 2, String.valueOf(slotValues[selectedSlot]), slotX, slotY - 12 - (revealTicks >> 1), 0, 3, -1);
            }

            AppFlow.leftButtonSprite = -1;
            AppFlow.rightButtonSprite = 13;
         }
      } else if (AppFlow.screenId != 19) {
         // Question screens: allDealt offsets the prompt box, gauges and HUD by the first row's
         // offset, so the whole layout slides away with the rows at the level end.
         boolean allDealt = false;
         if (cardIndex >= cardsPerLevel[level]) {
            allDealt = true;
         }

         drawBackdrop(graphics, 0, 162);
         drawRoundedBox(graphics, 5, topMargin + (allDealt ? buttonOffsetX[0] : 0), 165, contentHeight);
         if (Renderer.imageCache[Renderer.spriteDefs[Renderer.fontSpriteIds[0]][0]] != null) {
            short textFrame;
            // Prompt style: screen 1 blinks through blinkFrames, screens 2 and 11 draw plainly,
            // and other screens hide the text for their first ticks and then pick a style flag,
            // with -1 meaning no text.
            if (AppFlow.screenId == 1) {
               textFrame = blinkFrames[AppFlow.frameCount % blinkFrames.length];
            } else if (AppFlow.screenId != 2 && AppFlow.screenId != 11) {
               if (AppFlow.stateTicks > 1 && AppFlow.screenId != 29) {
                  if (AppFlow.stateTicks != 2 && (AppFlow.screenId == AppFlow.requestedScreen || AppFlow.screenId == 2)) {
                     if (AppFlow.screenId != 3 && AppFlow.screenId != 2) {
                        textFrame = 0;
                     } else {
                        textFrame = 512;
                     }
                  } else {
                     textFrame = 256;
                  }
               } else {
                  textFrame = -1;
               }
            } else {
               textFrame = 0;
            }

            if (textFrame >= 0) {
               Renderer.drawWrappedText(graphics, textLayout, textLines, null, textX, textY, textWidth, 0, textAlign, lineHeight, 3 | textFrame, -1, false, false);
            }
         }

         // Gauge beside the prompt: timed levels show the pool left against totalTime, and untimed
         // levels show the seconds left on the question while it is being asked.
         if (levelFlags[level][0] == 1) {
            if (levelTimed[level] == 1) {
               drawRingGauge(graphics, "", 149, 34 + (allDealt ? buttonOffsetX[0] : 0), 1653618, 4621287, (int)(timeRemaining - elapsed), (int)totalTime);
            } else if (AppFlow.screenId == 2 || AppFlow.screenId == 11) {
               drawRingGauge(graphics, String.valueOf((levelTimeLimit[level] - elapsed) / 1000L), 149, 34, 1653618, 4621287, (int)(levelTimeLimit[level] - elapsed), levelTimeLimit[level]);
            }
         }

         // The verdict label is visible on 4 of every 6 frames after the first 4.
         if (AppFlow.screenId == 13) {
            if (AppFlow.frameCount > 4 && AppFlow.frameCount % 6 > 1) {
               if (levelFlags[level][0] == 1 && levelTimed[level] == 1) {
                  Renderer.drawText(graphics, 1, AppFlow.labelStrings[lastCorrect ? 2 : 3], 88 - (halfIcon * 3 >> 1), topMargin + (contentHeight >> 1), 3, 3, -1);
               } else {
                  Renderer.drawText(graphics, 2, AppFlow.labelStrings[lastCorrect ? 2 : 3], 88, topMargin + (contentHeight >> 1), 3, 3, -1);
               }
            }
         } else if (AppFlow.screenId == 29) {
            // Tip: sprite 64 sits at the gauge position, and the text is revealed two characters
            // per frame.
            ++textScroll;
            if (textPhase == 0) {
               Renderer.drawSprite(64, 149, 34, 0, 0);
               Renderer.drawWrappedText(graphics, textLayout, textLines, null, textX, textY, textWidth, 0, textAlign, lineHeight, 3, textScroll * 2, false, false);
            } else {
               Renderer.drawSpriteScaled(64, 149, 34, 256, 256 - textScroll * 26, 255, 0);
            }
         }

         // Answer rows. Screen 2 slides rows in, and screens 1 and 23 slide them out after the
         // first question, staggered by 4 ticks per row. The style depends on the screen: on the
         // confirmation the picked row blinks, on the verdict the correct row is highlighted and
         // the picked row flashes, and elsewhere the cursor row is marked. Screens 25 and 26
         // record bounds but draw no rows.
         if (AppFlow.screenId != 22) {
            int rowY = rowTop;

            for(int row = 0; row < 4; ++row) {
               if ((AppFlow.screenId == 2 || AppFlow.screenId == 1 || AppFlow.screenId == 23) && AppFlow.stateTicks > row * 4) {
                  if (AppFlow.screenId == 2) {
                     for(int step = 0; step < 4; ++step) {
                        buttonOffsetX[row] /= 2;
                     }
                  } else if (cardIndex > 0) {
                     if (buttonOffsetX[row] == 0) {
                        buttonOffsetX[row] = -1;
                     } else if (buttonOffsetX[row] > -176) {
                        for(int step = 0; step < 4; ++step) {
                           buttonOffsetX[row] <<= 1;
                        }
                     }
                  }
               }

               short labelFrame = 256;
               boolean highlighted = false;
               if (AppFlow.screenId == 12) {
                  if (cursor == row) {
                     labelFrame = selectFrames[AppFlow.frameCount % selectFrames.length];
                  }

                  highlighted = true;
               } else if (AppFlow.screenId == 13) {
                  if (cardOrder[row] == 0) {
                     labelFrame = 0;
                     highlighted = true;
                  }

                  if (cursor == row && (!highlighted || highlighted && AppFlow.frameCount % 2 == 0)) {
                     labelFrame = 512;
                  }
               } else {
                  labelFrame = cursor == row ? (short)512 : (short)0;
                  highlighted = cursor == row;
               }

               buttonLeft[row] = buttonOffsetX[row];
               buttonTop[row] = rowY;
               buttonRight[row] = buttonOffsetX[row] + 119;
               buttonBottom[row] = rowY + rowHeight;
               if (AppFlow.screenId != 26 && AppFlow.screenId != 25) {
                  drawAnswerCard(graphics, buttonOffsetX[row], rowY, row, highlighted);
                  if (labelFrame >= 0) {
                     // The label is answer cardOrder[row], string cardBase + cardOrder[row] + 1 of
                     // the set, placed right of the number box.
                     Renderer.drawText(graphics, 0, AppFlow.levelStrings[activeSet[setChoice]][cardBase + cardOrder[row] + 1], rowHeight + buttonOffsetX[row] + 2, rowY + (rowHeight + rowGap >> 1), 1, 6 | labelFrame, -1);
                  }

                  rowY += rowHeight + rowGap;
               }
            }
         }

         int hudY = 181 - (allDealt ? buttonOffsetX[0] : 0);
         // Level 0 HUD: ten boxes lit one per correct answer, bevel strips above and below, and
         // three coloured dots above the boxes of the star thresholds 5, 7 and 9.
         if (level == 0) {
            hudY -= 12;
            graphics.setColor(3568599);
            graphics.fillRect(4, hudY, 92, 12);

            for(int i = 0; i < 10; ++i) {
               graphics.setColor(3568599);
               graphics.fillRect(5 + i * 9, hudY, 9, 12);
               graphics.setColor(i < correctCount ? 6724095 : 794956);
               graphics.fillRect(6 + i * 9, hudY + 2, 7, 8);
            }

            drawBevel(graphics, 4, hudY - 2, 92, 2, 3568599, 794956, 0);
            drawBevel(graphics, 4, hudY + 12, 92, 2, 794956, 3568599, 1);
            byte dot = Renderer.fontBaseline[0];
            graphics.setColor(colors[0]);
            graphics.fillRoundRect(starThresholds[level][0] * 9 + 1, hudY - 3, dot, dot, dot, dot);
            graphics.setColor(colors[1]);
            graphics.fillRoundRect(starThresholds[level][1] * 9 + 1, hudY - 3, dot, dot, dot, dot);
            graphics.setColor(colors[2]);
            graphics.fillRoundRect(starThresholds[level][2] * 9 + 1, hudY - 3, dot, dot, dot, dot);
         } else if (level == 3) {
            // Level 3 HUD: a time bar whose marker moves from barX + 74 toward barX + 2 as the
            // question time runs. After a correct answer the bar is filled up to the marker in
            // proportion to bonusLeft / timeLimitLeft, so it drains as the bonus moves into the
            // pool; the gauge beside it shows currentScore.
            int barX = 22 + (Renderer.fontHeight[0] >> 2);
            short barH = Renderer.spriteDefs[36][4];
            int markerX = (int)(barX + 72 - 72 * elapsed / levelTimeLimit[level] + 2L);
            Renderer.drawSprite(36, barX, hudY, 0, 0);
            if (AppFlow.screenId == 13 && lastCorrect) {
               int fill = (int)((markerX - barX) * bonusLeft / timeLimitLeft);
               graphics.setColor(13421823);
               graphics.fillRect(barX, hudY - (barH >> 1) + 3, fill, barH - 5);

               for(int i = 0; i < 3; ++i) {
                  graphics.setColor(136 - 40 * i, 136 - 40 * i, 187 - 40 * i);
                  graphics.fillRect(barX, hudY - (barH >> 1) + 2 - i, fill, 1);
                  graphics.fillRect(barX, hudY + (barH >> 1) - 3 + i, fill, 1);
               }
            }

            drawRingGauge(graphics, String.valueOf(currentScore), 22, hudY, 1653618, 4621287, (int)(levelTimeLimit[level] - elapsed), levelTimeLimit[level]);
            Renderer.drawSprite(34, 22, hudY, 0, 0);
            if ((AppFlow.screenId == 11 || AppFlow.screenId == 12 || AppFlow.screenId == 13) && elapsed != 0L) {
               int leftX = markerX - 11;
               int leftY = hudY - 11 - (barH >> 2);
               int rightX = markerX + 11;
               int rightY = hudY - 11 - (barH >> 2);
               int tipX = markerX;
               int tipY = hudY - (barH >> 2);
               graphics.setColor(3568599);
               graphics.fillTriangle(leftX, leftY, rightX, rightY, tipX, tipY);
               graphics.setColor(794956);
               graphics.drawLine(leftX, leftY, rightX, rightY);
               graphics.drawLine(leftX + 1, leftY + 1, rightX - 2, rightY + 1);
               graphics.drawLine(leftX, leftY, tipX, tipY);
               graphics.drawLine(leftX - 1, leftY, tipX - 1, tipY);
               graphics.drawLine(rightX, rightY, tipX, tipY);
               graphics.drawLine(rightX + 1, rightY, tipX + 1, tipY);
            }
         } else if (level == 1) {
            // Level 1 HUD: the ladder values, with the first always bright and later ones bright
            // up to the current streak and dimmed beyond it.
            graphics.setColor(4621287);
            graphics.fillRect(0, hudY - (Renderer.fontHeight[0] >> 1), 176, Renderer.fontHeight[0] + 1);
            graphics.setColor(794956);
            graphics.fillRect(0, hudY - (Renderer.fontHeight[0] >> 1) - 1, 176, 1);
            graphics.fillRect(0, hudY + (Renderer.fontHeight[0] >> 1) + 1, 176, 1);
            int dim = 0;

            for(int i = 0; i < scoreTable[level].length; ++i) {
               if (i <= correctStreak) {
                  dim = 0;
               }

               Renderer.drawText(graphics, 0, String.valueOf(scoreTable[level][i]), scoreColumnX[i], hudY, 1, 3 | dim, -1);
               dim = 256;
            }

            if (AppFlow.screenId == 11 && correctStreak > 0) {
               Renderer.drawText(graphics, 1, new StringBuffer().append("0 - ").append(AppFlow.labelStrings[107]).toString(), 88, 205, 0, 65, -1);
            }
         } else if (level == 2) {
            // Level 2 HUD: the set name, the running stake during a bet, and on screen 25 either
            // the menu or the stake editor, whose blinking arrows appear only where the stake can
            // still move.
            drawRoundedBox(graphics, 7, 166, 102, 20);
            Renderer.drawText(graphics, 1, AppFlow.labelStrings[92 + activeSet[0]], 14, 177, 0, 6, -1);
            if (betPlaced) {
               Renderer.drawText(graphics, 1, new StringBuffer().append(AppFlow.labelStrings[108]).append(" - ").append(stake).toString(), 88, 205, 0, 65, -1);
            }

            if (AppFlow.screenId == 25) {
               if (subStage == 1) {
                  SpinWheel.paint(graphics);
                  Renderer.drawText(graphics, 1, AppFlow.labelStrings[109], 88, topMargin + (contentHeight >> 1), 0, 3, -1);
               } else if (subStage == 2) {
                  Renderer.drawText(graphics, 1, AppFlow.labelStrings[109], 88, topMargin + (contentHeight >> 1), 0, 3, -1);
                  drawRoundedBox(graphics, -8, 78, 190, 51);
                  Renderer.drawText(graphics, 0, new StringBuffer().append(AppFlow.labelStrings[110]).append(" ").toString(), 11, 95, 1, 6, -1);
                  Renderer.drawText(graphics, 0, new StringBuffer().append(AppFlow.labelStrings[111]).append(" ").toString(), 11, 112, 1, 6, -1);
                  Renderer.drawText(graphics, 1, String.valueOf(levelScore), 154, 95, 2, 10, -1);
                  Renderer.drawText(graphics, 1, String.valueOf(stake), 154, 112, 2, 10, -1);
                  if ((AppFlow.frameCount & 3) >= 1) {
                     arrowLeftX = 143 - Renderer.textWidth(1, String.valueOf(stake), 2);
                     arrowLeftY = 112;
                     arrowRightX = 173;
                     arrowRightY = 112;
                     if (stake > 0) {
                        Renderer.drawSprite(16, arrowLeftX, arrowLeftY, 0, 0);
                     }

                     if (levelScore > stake) {
                        Renderer.drawSprite(17, arrowRightX, arrowRightY, 0, 0);
                     }
                  }
               }
            }
         } else if (level == 4) {
            // Level 4 HUD: the fuse menu on screen 26. Otherwise it draws the burnt part of the
            // fuse image clipped to progress plus imageHeight and the spark found on pathPoints,
            // or during the blast two rotating stars with white flashes on frames 1, 2 and 4, plus
            // the count of correct answers against totalRounds.
            if (AppFlow.screenId == 26) {
               SpinWheel.paint(graphics);
               Renderer.drawText(graphics, 1, AppFlow.labelStrings[112], 88 - (halfIcon * 3 >> 1), topMargin + (contentHeight >> 1), 0, 3, -1);
            } else {
               int fuseX = 11 + imageHeight;
               if (explosionStage == 0) {
                  if (AppFlow.screenId != 22) {
                     graphics.setClip(11, 172, progress + imageHeight, imageHeight);
                     Renderer.drawSprite(66, 11, 172, 0, 0);
                     graphics.setClip(0, 0, 176, 206);
                  }

                  int sparkX = fuseX + progress;
                  int segment;
                  // Finds the path segment whose next point's x exceeds progress, the first or last
                  // one beyond the path's ends; the spark's y is interpolated along it.
                  for(segment = 0; segment < pathPoints.length - 2 && pathPoints[segment + 1][0] <= progress; ++segment) {
                  }

                  int baseY = 172 + pathPoints[segment][1];
                  int sparkY = baseY + (pathPoints[segment + 1][1] - pathPoints[segment][1]) * (progress - pathPoints[segment][0]) / (pathPoints[segment + 1][0] - pathPoints[segment][0]);
                  if (AppFlow.screenId == 11) {
                     burstSize = 14 + AppFlow.frameCount % 10;
                     Renderer.drawStar(graphics, sparkX, sparkY, burstSize >> 1, burstSize >> 2, 5, AppFlow.frameCount * 10, AppFlow.frameCount % 6 < 3 ? 16776960 : 16711680);
                     Renderer.drawStar(graphics, sparkX, sparkY, burstSize >> 2, burstSize >> 3, 5, AppFlow.frameCount * 10, AppFlow.frameCount % 6 < 3 ? 16711680 : 16776960);
                  }
               } else if (explosionStage == 1 && burstSize > 0) {
                  Renderer.drawStar(graphics, 11 + imageHeight / 2, 172 + imageHeight / 2, burstSize >> 1, burstSize >> 2, 5, AppFlow.frameCount << 4, AppFlow.frameCount % 6 < 3 ? 16776960 : 16711680);
                  Renderer.drawStar(graphics, 11 + imageHeight / 2, 172 + imageHeight / 2, burstSize >> 2, burstSize >> 3, 5, AppFlow.frameCount << 4, AppFlow.frameCount % 6 < 3 ? 16711680 : 16776960);
                  graphics.setColor(16777215);
                  if (burstFrame == 1) {
                     graphics.fillRoundRect(11 - (imageHeight >> 1), 172 - (imageHeight >> 1), imageHeight << 1, imageHeight << 1, imageHeight << 1, imageHeight << 1);
                  }

                  if (burstFrame == 2 || burstFrame == 4) {
                     graphics.fillRect(0, 0, 176, 206);
                  }
               }

               if (level == 4) {
                  drawRoundedBox(graphics, 71, 203 - Renderer.fontHeight[0], 35, Renderer.fontHeight[0]);
                  Renderer.drawText(graphics, 0, new StringBuffer().append(correctCount).append("/").append(totalRounds).toString(), 88, 206 - (Renderer.fontHeight[0] >> 1) - 3, 1, 3, -1);
               }
            }
         }

         // Soft button ids: the bet screen shows the left button only once the menu has slid in;
         // the answer, verdict, tip and fuse screens, and screen 1 once its rows have left, show
         // id 9; the rest show -1.
         if (AppFlow.screenId == 25) {
            if (SpinWheel.slideOffset == 0) {
               AppFlow.leftButtonSprite = 9;
            } else {
               AppFlow.leftButtonSprite = -1;
            }

            AppFlow.rightButtonSprite = -1;
         } else if (AppFlow.screenId != 11 && AppFlow.screenId != 13 && AppFlow.screenId != 29 && AppFlow.screenId != 26 && (AppFlow.screenId != 1 || buttonOffsetX[3] > -176)) {
            AppFlow.leftButtonSprite = -1;
            AppFlow.rightButtonSprite = 13;
         } else {
            AppFlow.leftButtonSprite = 9;
            AppFlow.rightButtonSprite = 13;
         }
      }

      // With an overlay open the buttons are fixed to 9 and none.
      if (menuState == 0) {
         AppFlow.drawTwoButtons(AppFlow.leftButtonSprite, stateActive ? AppFlow.rightButtonSprite : -1);
         return;
      }

      AppFlow.drawTwoButtons(9, -1);
   }

   /**
    * Ring gauge of value out of max. When full, the disc is drawn in fillColor; otherwise it is
    * drawn in baseColor with a fillColor arc of 360 * value / max degrees starting at 90, so 9000
    * of 36000 gives a 90-degree arc. max must be non-zero. Sprite 34 frames the gauge and the
    * label is centred on it.
    */
   private static void drawRingGauge(Graphics graphics, String label, int x, int y, int baseColor, int fillColor, int value, int max) {
      graphics.setColor(360 * value / max == 360 ? fillColor : baseColor);
      graphics.fillRoundRect(x - halfIcon + 1, y - halfIcon + 1, iconSize - 2, iconSize - 2, iconSize - 2, iconSize - 2);
      if (360 * value / max > 0 && 360 * value / max < 360) {
         graphics.setColor(fillColor);
         graphics.fillArc(x - halfIcon + 1, y - halfIcon + 1, iconSize - 2, iconSize - 2, 90, 360 * value / max);
      }

      Renderer.drawSprite(34, x, y, 0, 0);
      if (label != null) {
         Renderer.drawText(graphics, 0, label, x, y, 1, 3, -1);
      }

   }

   /**
    * Fills a rectangle clipped to itself, then restores the clip to the whole 176 by 206 screen,
    * which every drawing helper here assumes.
    */
   private static void fillPanel(Graphics graphics, int x, int y, int width, int height, int color) {
      graphics.setClip(x, y, width, height);
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
      graphics.setClip(0, 0, 176, 206);
   }

   /**
    * Framed rounded box: a 3-pixel outer frame, the top half in a lighter fill and the bottom half
    * in a darker one, split by clipping each half, then a 10-pixel rounded band across the middle
    * in the darker colour.
    */
   public static void drawRoundedBox(Graphics graphics, int x, int y, int width, int height) {
      int arc = 11;
      graphics.setColor(3568599);
      graphics.fillRoundRect(x - 3, y - 3, width + 6, height + 6, arc, arc);
      graphics.setClip(x, y, width, height >> 1);
      graphics.setColor(794956);
      graphics.fillRoundRect(x, y, width, height, arc, arc);
      graphics.setClip(x, y + (height >> 1), width, height >> 1);
      graphics.setColor(333120);
      graphics.fillRoundRect(x, y, width, height, arc, arc);
      graphics.setClip(0, 0, 176, 206);
      graphics.fillRoundRect(x, y + (height >> 1) - 5, width, 10, width, 10);
   }

   /**
    * Answer row: the prepared image for the highlight state, a two-rectangle outline of the number
    * box in the row's colour from SpinWheel.colorPairs, the 1-based slot number, and bevel strips along
    * the top and bottom edges.
    */
   private static void drawAnswerCard(Graphics graphics, int x, int y, int index, boolean highlighted) {
      graphics.drawImage(cardImages[highlighted ? 1 : 0], x, y + 1, 0);
      graphics.setColor(SpinWheel.colorPairs[index][highlighted ? 0 : 1]);
      graphics.drawRect(x + 3, y + 4, rowHeight - 7, rowHeight - 9);
      graphics.drawRect(x + 4, y + 3, rowHeight - 9, rowHeight - 7);
      Renderer.drawText(graphics, 1, String.valueOf(index + 1), x + (rowHeight >> 1) + 1, y + (rowHeight >> 1), 0, 3, -1);
      drawBevel(graphics, x, y, 119, 1, 1653618, 3568599, 0);
      drawBevel(graphics, x, y + rowHeight - 1, 119, 1, 3568599, 1653618, 1);
   }

   /**
    * Draws the backdrop layers selected by the bits of layers, in a fixed order: 1 blue bands, 2
    * the level colour, 4 drifting dots, 8 swinging light beams and a floor, 32 grid lines, 16 the
    * header sprites, and 64 or 128 an avatar card at the centre or the right. For example, 162
    * draws the level colour, the grid and the right-hand card. Layers 4 and 8 ignore x.
    */
   private static void drawBackdrop(Graphics graphics, int x, int layers) {
      if ((layers & 1) != 0) {
         // 21 bands 10 pixels apart, each 11 tall so no gap shows, with blue rising from 0 to 200.
         for(int band = 0; band < 21; ++band) {
            graphics.setColor(0, 0, 200 * band / 20);
            graphics.fillRect(x, band * 10, 176, 11);
         }
      }

      if ((layers & 2) != 0) {
         fillPanel(graphics, x, 0, 176, 206, backgroundColors[savedLevel][0]);
      }

      if ((layers & 4) != 0) {
         graphics.setColor(6710784);

         for(int column = 0; column < 2; ++column) {
            for(int row = 0; row < 2; ++row) {
               // Dot positions wrap every 187 pixels across and every 114 down as frameCount
               // grows.
               graphics.fillRoundRect((93 * column + 22 * (row % 2) + AppFlow.frameCount) % 187, (57 * row + AppFlow.frameCount) % 114, 11, 11, 11, 11);
            }
         }
      }

      if ((layers & 8) != 0) {
         graphics.setColor(8947746);
         // Triangle wave from frameCount that rises 0 to 58 in steps of 2, then falls back; at
         // frameCount 40, 80 % 120 is 80, giving 60 - 20 = 40.
         int swing;
         if (AppFlow.frameCount * 2 % 120 < 60) {
            swing = AppFlow.frameCount * 2 % 120;
         } else {
            swing = 60 - AppFlow.frameCount * 2 % 60;
         }

         graphics.fillTriangle(44, -51, 44 + swing, 103, 44 + swing + 17, 103);
         int sideSwing;
         if (AppFlow.frameCount * 2 % 180 < 90) {
            sideSwing = AppFlow.frameCount * 2 % 180;
         } else {
            sideSwing = 90 - AppFlow.frameCount * 2 % 90;
         }

         graphics.fillTriangle(-22, -51, 22 + sideSwing, 154, 22 + sideSwing + 12, 154);
         graphics.fillTriangle(154, -51, 154 - sideSwing, 154, 154 - sideSwing + 12, 154);
         graphics.setColor(264746);
         graphics.fillRect(0, 154, 176, 51);
      }

      if ((layers & 32) != 0) {
         graphics.setColor(2236962);
         graphics.fillRect(x + 58, 0, 2, 206);
         graphics.fillRect(x + 117, 0, 2, 206);
         graphics.fillRect(x, 60, 176, 2);
         graphics.fillRect(x, 120, 176, 2);
         graphics.fillRect(x, 0, 176, 12);
      }

      if ((layers & 16) != 0) {
         Renderer.drawSprite(19, (-Renderer.spriteDefs[19][3] >> 1) + Renderer.spriteDefs[18][5] + x, 0, 0, 0);
         Renderer.drawSprite(18, (Renderer.spriteDefs[19][3] >> 1) + Renderer.spriteDefs[18][3] - Renderer.spriteDefs[18][5] + x, 0, 0, 2);
      }

      if ((layers & 64) != 0) {
         drawAvatarCard(graphics, x + 88, rowTop + rowHeight * 2 - (cardH >> 1), true);
      }

      if ((layers & 128) != 0) {
         drawAvatarCard(graphics, 148 + x, rowTop + rowHeight * 2 - (cardH >> 1), true);
      }

   }

   /**
    * Avatar card centred on (x, y): a 10-band vertical gradient clipped to the card, avatar sprite
    * 20 + nameIndex and a border, plus, when asked, the score and name rows one card height lower.
    */
   private static void drawAvatarCard(Graphics graphics, int x, int y, boolean withHud) {
      graphics.setClip(x - (cardW >> 1), y - (cardH >> 1), cardW, cardH);

      for(int band = 0; band < 10; ++band) {
         graphics.setColor(Renderer.blendColor(3568599, 794956, 255 * band / 10));
         graphics.fillRect(x - (cardW >> 1), y - (cardH >> 1) + cardH * band / 10, cardW, cardH / 10 + 1);
      }

      Renderer.drawSprite(20 + nameIndex, x, y, 0, 0);
      graphics.setColor(3568599);
      graphics.drawRect(x - (cardW >> 1), y - (cardH >> 1), cardW - 1, cardH - 1);
      graphics.setClip(0, 0, 176, 206);
      int hudY = y + cardH;
      if (withHud) {
         drawHud(graphics, x, hudY, false);
      }

   }

   /**
    * Score and name rows of the HUD, moved by bumpOffset; withBoard adds the board image behind
    * them. On the verdict screen the verdict sprite shrinks over the first 6 ticks (scale 555 at
    * tick 0, 305 at tick 5, then 256) and fades out between 2 and 4 seconds.
    */
   private static void drawHud(Graphics graphics, int x, int y, boolean withBoard) {
      int top = y - (boardH >> 1);
      if (withBoard) {
         graphics.drawImage(boardImage, x - (boardW >> 1), top, 0);
      }

      graphics.setColor(794956);
      graphics.fillRect(x + offsetX - 2, top + topRow + bumpOffset - 1, innerW + 4, hudRowHeight + 2);
      graphics.fillRect(x + offsetX - 2, top + bottomRow + bumpOffset - 1, innerW + 4, hudRowHeight + 2);
      graphics.setColor(16777215);
      graphics.drawRect(x + offsetX - 1 - 2, top + topRow + bumpOffset, innerW + 1 + 4, hudRowHeight);
      graphics.drawRect(x + offsetX - 2, top + topRow + bumpOffset - 1, innerW - 1 + 4, hudRowHeight + 2);
      graphics.drawRect(x + offsetX - 1 - 2, top + bottomRow + bumpOffset, innerW + 1 + 4, hudRowHeight);
      graphics.drawRect(x + offsetX - 2, top + bottomRow + bumpOffset - 1, innerW - 1 + 4, hudRowHeight + 2);
      Renderer.drawText(graphics, 0, String.valueOf(levelScore), x + 1, top + topRow + (hudRowHeight >> 1) + bumpOffset, 1, 3, -1);
      Renderer.drawText(graphics, 0, playerName, x + 1, top + bottomRow + (hudRowHeight >> 1) + bumpOffset, 1, 3, -1);
      if (AppFlow.screenId == 13) {
         long shown = System.currentTimeMillis() - stateStartTime + pausedTime;
         int alpha = 255;
         int scale = 256;
         if (shown > 2000L) {
            alpha = (int)(255L - 255L * (shown - 2000L) / 2000L);
         }

         if (AppFlow.stateTicks < 6) {
            scale = 255 + (6 - AppFlow.stateTicks) * 50;
         }

         Renderer.drawSpriteScaled(lastCorrect ? 37 : 38, x + (cardW >> 1), top + Renderer.fontHeight[0], scale, scale, alpha, 0);
      }

      // The popup box sits one row span above the score row and blinks. From tick 19 it drops by
      // half a span per tick, so at tick 20 it reaches the score row just as the delta is added.
      if (popupActive) {
         int blink = AppFlow.frameCount % 4 < 2 ? 0 : 512;
         int rowSpan = bottomRow - topRow + 1;
         int popupY = top + topRow - rowSpan + 2;
         if (popupTick > 18) {
            popupY += rowSpan * (popupTick - 18) / 2;
         }

         graphics.setColor(794956);
         graphics.fillRect(x + offsetX, popupY, innerW, hudRowHeight);
         graphics.setColor(16777215);
         graphics.drawRect(x + offsetX - 1 - 2, popupY, innerW + 1 + 4, hudRowHeight);
         graphics.drawRect(x + offsetX - 2, popupY - 1, innerW - 1 + 4, hudRowHeight + 2);
         Renderer.drawText(graphics, 0, new StringBuffer().append(popupDelta > 0 ? "+" : "").append(popupDelta).toString(), x, popupY + (hudRowHeight >> 1), 1, 3 | blink, -1);
      }

   }

   /**
    * Bevel strip: eight blended blocks from fromColor to toColor across the middle tenths, then
    * stepped end caps that are one pixel shorter per row; direction 0 narrows the caps upward, 1
    * downward.
    */
   private static void drawBevel(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor, int direction) {
      int step = width / 10;

      for(int i = 1; i < 9; ++i) {
         graphics.setColor(Renderer.blendColor(fromColor, toColor, 255 * i / 10));
         graphics.fillRect(x + width * i / 10, y, step + 1, height);
      }

      if (direction == 0) {
         for(int i = 0; i < height; ++i) {
            graphics.setColor(fromColor);
            graphics.fillRect(x + i + 1, y + height - i - 1, step - i, 1);
            graphics.setColor(toColor);
            graphics.fillRect(x - step + width - 1, y + height - i - 1, step - i, 1);
         }
         return;
      }

      for(int i = 0; i < height; ++i) {
         graphics.setColor(fromColor);
         graphics.fillRect(x + i + 1, y + i, step - i, 1);
         graphics.setColor(toColor);
         graphics.fillRect(x - step + width - 1, y + i, step - i, 1);
      }

   }

   /**
    * Saves into static fields and MenuData, and the caller writes the settings records afterwards.
    * With saveLevel in the campaign it stores the resume position, moving on to the next stage
    * when called from the end page with a star, and flags a first-time star as newRecord. With
    * saveScore it ranks the score in the level's three-entry table and updates the stars.
    */
   private static void saveProgress(boolean saveLevel, boolean saveScore) {
      if (saveLevel && gameMode == 0) {
         MenuData.askRemember = true;
         if (AppFlow.screenId == 30 && levelScore >= starThresholds[level][0]) {
            savedLevelIndex = levelIndex + 1;
         } else {
            savedLevelIndex = levelIndex;
         }

         if (levelIndex > levelOrder.length - 1) {
            MenuData.askRemember = false;
         }

         savedSessionScore = sessionScore;
         savedNameIndex = nameIndex;
         savedName = playerName;
         newRecord = false;
         if (levelScore >= starThresholds[level][0] && !MenuData.levelUnlocked[levelIndex]) {
            newRecord = true;
            MenuData.levelUnlocked[levelIndex] = true;
         }
      }

      if (saveScore) {
         // find the rank of the score in the three-entry table and shift lower entries down
         bestSlot = 3;

         // Steps up while the score beats the entry above: with 900, 500 and 200 and a score of
         // 600, it passes 200 and 500 and stops at rank 1, and ties do not move up. The score
         // includes any popup not yet applied.
         for(int i = 0; i < 3 && levelScore + popupDelta > MenuData.recordScores[level][bestSlot - 1]; ++i) {
            --bestSlot;
         }

         // Lower entries shift down by one, dropping the last, before the new entry is written.
         if (bestSlot < 3) {
            for(int i = 2; i > bestSlot; --i) {
               MenuData.recordScores[level][i] = MenuData.recordScores[level][i - 1];
               MenuData.recordMarks[level][i] = MenuData.recordMarks[level][i - 1];
               MenuData.recordNames[level][i] = MenuData.recordNames[level][i - 1];
            }

            MenuData.recordScores[level][bestSlot] = levelScore + popupDelta;
            MenuData.recordMarks[level][bestSlot] = nameIndex;
            MenuData.recordNames[level][bestSlot] = new String(playerName);
         }

         // Stars are set from the highest threshold met, replacing the previous value for the
         // stage.
         if (gameMode == 0) {
            for(int i = 0; i < 3; ++i) {
               if (levelScore + popupDelta >= starThresholds[level][i]) {
                  levelStars[levelIndex] = (byte)(1 + i);
               }
            }
         }
      }

   }

   /**
    * Draws sprite 63 at (x, y); symbolWidth holds its width.
    */
   private static void drawSymbol(int x, int y) {
      short spriteId = 63;
      Renderer.drawSprite(spriteId, x, y, 0, 0);
   }

   /**
    * Draws one results page: the level title at the top, then the rows of resultPages[set][page]
    * evenly spaced at span / (rows + 1), labels at x and values at valueX. Only the first shown
    * rows appear, so rows pop in one per frame as rowsShown grows. Once all rows are shown and
    * the set has several pages, a page indicator with blinking arrows follows.
    */
   private static void drawResultsPage(Graphics graphics, int x, int y, int valueX, int bottom, int set, int page, int shown) {
      int span = bottom - y;
      Renderer.drawText(graphics, 0, new StringBuffer().append(AppFlow.labelStrings[levelTitleIds[level][0]]).append(" ").append(AppFlow.labelStrings[levelTitleIds[level][1]]).toString(), 88, y, 1, 3, -1);
      // Several rows make a statistics page; a single row of kind 32 is the high score table,
      // drawn at quarter spacing.
      if (resultPages[set][page].length > 1) {
         int rowY = y + span / (resultPages[set][page].length + 1);

         for(int i = 0; i < resultPages[set][page].length && shown > i; ++i) {
            switch(resultPages[set][page][i]) {
            case 1:
               Renderer.drawText(graphics, 0, AppFlow.labelStrings[115], x, rowY, 1, 6, -1);
               Renderer.drawText(graphics, 0, String.valueOf(levelScore), valueX, rowY, 1, 10, -1);
               break;
            case 2:
               Renderer.drawText(graphics, 0, AppFlow.labelStrings[116], x, rowY, 1, 6, -1);
               if (starRank == -1) {
                  Renderer.drawText(graphics, 0, "-", valueX, rowY, 1, 10, -1);
                  break;
               }

               graphics.setColor(colors[starRank]);
               byte dot = Renderer.fontBaseline[0];
               graphics.fillRoundRect(valueX - dot, rowY - (dot >> 1), dot, dot, dot, dot);
               break;
            case 3:
               Renderer.drawText(graphics, 0, AppFlow.labelStrings[117], x, rowY, 1, 6, -1);
               Renderer.drawText(graphics, 0, String.valueOf(levelScore), valueX, rowY, 1, 10, -1);
               break;
            case 4:
               Renderer.drawText(graphics, 0, AppFlow.labelStrings[118], x, rowY, 1, 6, -1);
               Renderer.drawText(graphics, 0, String.valueOf(correctCount), valueX, rowY, 1, 10, -1);
               break;
            case 5:
               Renderer.drawText(graphics, 0, AppFlow.labelStrings[119], x, rowY, 1, 6, -1);
               Renderer.drawText(graphics, 0, String.valueOf(wrongCount), valueX, rowY, 1, 10, -1);
               break;
            case 6:
               Renderer.drawText(graphics, 0, AppFlow.labelStrings[120], x, rowY, 1, 6, -1);
               Renderer.drawText(graphics, 0, String.valueOf(bestStreak), valueX, rowY, 1, 10, -1);
               break;
            case 7:
               Renderer.drawText(graphics, 0, AppFlow.labelStrings[121], x, rowY, 1, 6, -1);
               Renderer.drawText(graphics, 0, String.valueOf(bestWrongStreak), valueX, rowY, 1, 10, -1);
               break;
            default:
               break;
            }

            rowY += span / (resultPages[set][page].length + 1);
         }
      } else if (resultPages[set][page][0] == 32) {
         // high score table
         int rowY = y + span / 4;

         for(int i = 0; i < 3; ++i) {
            Renderer.drawText(graphics, 0, new StringBuffer().append(i + 1).append(". ").append(MenuData.recordNames[level][i]).toString(), x, rowY, 1, 6, -1);
            Renderer.drawText(graphics, 0, String.valueOf(MenuData.recordScores[level][i]), valueX, rowY, 1, 10, -1);
            rowY += span / 4;
         }
      }

      if (shown > resultPages[set][page].length && resultPages[set].length > 1) {
         String pageText = new StringBuffer().append(viewIndex + 1).append("/").append(resultPages[set].length).toString();
         Renderer.drawText(graphics, 1, pageText, 88, bottom, 1, 3, -1);
         if (AppFlow.frameCount % 20 < 10) {
            int halfWidth = Renderer.textWidth(1, pageText, 2);
            arrowLeftX = 88 - halfWidth;
            arrowLeftY = bottom;
            arrowRightX = 88 + halfWidth;
            arrowRightY = bottom;
            Renderer.drawSprite(16, 88 - halfWidth, bottom, 0, 0);
            Renderer.drawSprite(17, 88 + halfWidth, bottom, 0, 0);
         }
      }

   }

   /**
    * Frame of width border around the rectangle in a mid grey, with darker outlines along its
    * outer edge and just inside it.
    */
   private static void drawShadowBox(Graphics graphics, int x, int y, int width, int height, int border) {
      graphics.setColor(8947848);
      graphics.fillRect(x - border, y - border, width + (border << 1), border);
      graphics.fillRect(x - border, y + height, width + (border << 1), border);
      graphics.fillRect(x - border, y, border, height);
      graphics.fillRect(x + width, y, border, height);
      graphics.setColor(5592405);
      graphics.drawRect(x - border, y - border, width + (border << 1) - 1, height + (border << 1) - 1);
      graphics.drawRect(x - 2, y - 2, width + 3, height + 3);
      graphics.setColor(2236962);
      graphics.drawRect(x - border - 1, y - border - 1, width + (border << 1) + 1, height + (border << 1) + 1);
      graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
   }

   /**
    * Starts the music for the new screen. Game screens stop it, and the overlay plays track 6 if
    * it is open. Intro and credits screens start track 5, and story and end screens track 4, only
    * when that player is not already present, so the tune carries on across those screens.
    */
   private static void selectMusic() {
      switch(AppFlow.screenId) {
      case 17:
      case 22:
      case 24:
      case 25:
      case 26:
      case 29:
         SoundManager.stopMusic();
         if (menuState != 0) {
            SoundManager.requestTrack((byte)6, 0);
         }
         break;
      case 20:
      case 21:
      case 50:
         if (SoundManager.players[5] == null) {
            SoundManager.stopMusic();
            SoundManager.requestTrack((byte)5, 0);
            return;
         }
         break;
      case 30:
      case 33:
         if (SoundManager.players[4] == null) {
            SoundManager.stopMusic();
            SoundManager.requestTrack((byte)4, 0);
            return;
         }
         break;
      default:
         break;
      }

   }

   static {
      // Runs when the class is first used; the layout values below read Renderer's font and sprite
      // tables, AppFlow.stringCounts and MenuData.portraitSize, so those must be filled before
      // then.
      pathPoints = new int[][]{{43, 8}, {74, 4}, {98, 12}, {133, 16}, {155, 0}, {183, 0}};
      slotAvatar = new int[6];
      slotValues = new int[6];
      slotPositions = new int[][]{{58, 51}, {116, 51}, {147, 103}, {116, 155}, {58, 155}, {29, 103}};
      slotOffsets = new int[]{-100, 100, -100, 300, -100, 200};
      repeatDelay = 5;
      wheelHub = new int[]{78, 46};
      wheelPoints = new int[][]{{78, 3}, {113, 13}, {141, 46}, {128, 92}, {77, 116}, {27, 91}, {12, 47}, {41, 12}};
      wheelColors = new int[][]{{8882135, 5724087}, {9474272, 6316208}, {9671651, 6513587}, {9869030, 6710966}, {10066409, 6908345}, {9869030, 6710966}, {9671651, 6513587}, {9474272, 6316208}};
      segmentTaken = new byte[wheelPoints.length];
      tipsUsed = new boolean[2][4];
      // Prompt band: with a font height of 12, halfFontHeight is 6 and the band starts at 6 and is
      // 56 tall, filling the upper 68 pixels.
      halfFontHeight = Renderer.fontHeight[0] >> 1;
      topMargin = 0 + halfFontHeight;
      contentHeight = 68 - halfFontHeight * 2;
      lineHeight = Renderer.fontHeight[0] + 1;
      // Rows share the space below y 68. With font size 8, rowTop is 76, rowGap 2, rowAreaHeight 60
      // and rowHeight (60 - 2) / 3 = 19. When that is less than the font height plus 2, rows are
      // set to that minimum and moved up by half of the three rows' combined shortfall.
      rowTop = 68 + Renderer.fontBaseline[0];
      rowGap = Renderer.fontBaseline[0] >> 2;
      rowAreaHeight = 68 - Renderer.fontBaseline[0];
      rowHeight = (rowAreaHeight - rowGap) / 3;
      if (rowHeight < Renderer.fontHeight[0] + 2) {
         rowTop -= (Renderer.fontHeight[0] + 2 - rowHeight) * 3 >> 1;
         rowAreaHeight += (Renderer.fontHeight[0] + 2 - rowHeight) * 3;
         rowHeight = Renderer.fontHeight[0] + 2;
      }

      storyPageIds = new int[]{22, 23, 24, 25};
      endPageIds = new int[]{8};
      creditPageIds = new int[]{135, 136};
      recordLayout = new short[]{91};
      cardOrder = new byte[4];
      // The longest level sizes the per-question arrays, and cardStringIds gets four times five
      // entries per question.
      short maxCards = 0;

      for(int i = 0; i < cardsPerLevel.length; ++i) {
         if (cardsPerLevel[i] > maxCards) {
            maxCards = cardsPerLevel[i];
         }
      }

      cardSequence = new short[maxCards];
      cardStringIds = new short[4 * maxCards * 5];
      cardUsed = new boolean[maxCards];
      textLayout = new short[1];
      textLines = new String[1];
      symbolWidth = Renderer.spriteDefs[63][3];
      optionEnabled = new boolean[4];
      cardDrawn = new int[8][];
      drawCounts = new int[8];

      // one bit per card of each set
      for(int i = 0; i < 8; ++i) {
         // A set with 200 strings has 40 cards and needs 40 / 16 + 1 = 3 words.
         cardDrawn[i] = new int[AppFlow.stringCounts[3 + i] / 5 / 16 + 1];
      }

      blinkFrames = new short[]{-1, 256, 0, 0, 0, 256};
      selectFrames = new short[]{-1, 256, 512, 512, 512, 256};
      buttonOffsetX = new int[4];
      bestSlot = 3;
      cardImages = new Image[2];
      cardGraphics = new Graphics[2];
      activeSet = new int[1];
      iconSize = Renderer.spriteDefs[34][4] - 2;
      halfIcon = iconSize >> 1;
      animFrame = 0;
      stateColors = new int[][]{{8135372, 10433535}, {2260172, 3383295}, {2276130, 4513092}, {13356066, 16711475}, {13405730, 16757811}, {13378110, 16724820}};
      backgroundColors = new int[][]{{9395133, 11300580}, {6000573, 7253220}, {5878105, 7720309}, {12369243, 14935150}, {12425563, 14989678}, {12409707, 14970497}};
      animLength = 20;
      // HUD board example with MenuData.portraitSize 48 and a font height of 12: topRow = (48 - 24)
      // / 3 + 1 = 9 and bottomRow = 12 + 18 - 2 = 28, so the rows span 9 to 21 and 28 to 40.
      marginX = Renderer.fontHeight[0] - Renderer.fontBaseline[0] >> 1;
      cardW = MenuData.portraitSize;
      cardH = MenuData.portraitSize;
      boardW = cardW;
      boardH = cardH;
      innerW = boardW - (marginX << 2);
      hudRowHeight = Renderer.fontHeight[0];
      offsetX = -(boardW >> 1) + (marginX << 1);
      topRow = (boardH - hudRowHeight * 2) / 3 + 1;
      bottomRow = hudRowHeight + topRow * 2 - 2;
      // A resume before any save uses the initial code as the name.
      savedName = MenuData.savedPassword;
      resultPages = new byte[][][]{{{1, 2, 4, 5, 6, 7}, {32}}, {{1, 9, 11, 10}}};
      colors = new int[]{14513954, 12175828, 16504598};
   }
}
