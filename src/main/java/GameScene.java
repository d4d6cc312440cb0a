/*
 * Runs the quiz game's play screens as one static state machine: enterState sets up a screen once
 * when GameLoop switches to it, updateFrame advances it every tick from keys and elapsed time, and
 * paintScene draws it. All three share the public static fields below, and screens chain to each
 * other through GameLoop.requestScreen. The timing fields lastStateTime, pausedTime, elapsedTime
 * and timeLeft carry each question's clock across the intro, answer, suspense and verdict screens.
 * While activeOverlay is nonzero, an overlay menu opened through requestOverlay takes over both
 * input and drawing. Finished rounds go through commitResults, which keeps campaign progress, star
 * records and each level's top-three table in GameScreens.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static initializer reads Drawing.fontSizes, fontSpacings, glyphMetrics,
 * GameLoop.segmentSizes and GameScreens.portraitSize when the class is first used, so those tables
 * must already be filled by then; every field is static, so only one session exists at a time.
 */
public final class GameScene {

    /** Set when the level just played earned its first star. */
    public static boolean newRecord = false;
    /** In-game menu entries; the third one is only offered when vibration is available. */
    public static final byte[][] mainMenuItems = { { 22 }, { 11, 10 }, { 15, 16 }, { 21 } };
    /** Two-entry menu used for the quit prompt and the gamble question. */
    public static final byte[][] pauseMenuItems = { { 8 }, { 7 } };
    /** Three-entry menu for choosing how many hits the bomb needs. */
    public static final byte[][] hitsMenuItems = { { 45 }, { 46 }, { 47 } };
    /** Positions of the left and right arrow markers. */
    public static int markerX, markerY, markerEndX, markerEndY;
    /** Screen bounds of the four answer cards. */
    public static int[] itemLeft = new int[4], itemTop = new int[4];
    /**
     * Rebuilt on every paint of the answer screens from itemOffsets and the running row position,
     * so the boxes follow the slide animation; the right edge is always the left edge plus 163,
     * the width of the card images.
     */
    public static int[] itemRight = new int[4], itemBottom = new int[4];
    /** 0 = campaign, 1 = single level. */
    public static int mode;
    /** Level type being played. */
    public static byte levelIndex;
    /** Level type for each campaign step. */
    public static final byte[] levelOrder = { 0, 1, 2, 3, 4, 5 };
    /** Earned stars per level. */
    public static byte[] levelStars = { 0, 0, 0, 0, 0, 0 };
    /** Result screen animation state, colours and title position. */
    public static int animFrame, animPhase, colorTop, colorBottom, slideY;
    /** Star rank reached on the result screen, -1 for none. */
    public static int starRank = -1;
    /** Per level: whether the timer ring is drawn in the HUD. */
    public static final byte[][] levelShowsCounter = {
            { 1 }, { 1 }, { 1 }, { 0 }, { 1 }, { 1 }
    };
    /** Per level: indices into the menu string table for the level name words. */
    public static final byte[][] levelTitleKeys = {
            { 28, 29 }, { 30, 31 }, { 32, 33 },
            { 34, 35 }, { 36, 37 }, { 38, 39 }
    };
    /** Per level: extra sprite layer loaded for the level. */
    public static final byte[] levelIcons = { 17, 18, 19, 20, 22, 23 };
    /** Per level: sprite drawn on the intro banner. */
    public static final byte[] levelBadges = { 46, 47, 48, 49, 51, 52 };
    /** Per level: menu string keys of the intro messages. */
    public static final int[][] levelMessages = {
            { 56 }, { 57, 58, 59 }, { 60, 61 }, { 63, 64 },  { 66, 67 }, { 68, 69, 70 }
    };
    /** Per level: thresholds at which 1, 2 or 3 stars are awarded. */
    public static final short[][] starThresholds = {
            { 5, 7, 9 }, { 500, 1500, 3000 },{ 600, 900, 1200},
            { 600, 1200, 2400 }, { 400, 800, 1200 },  { 400, 800, 1200 }
    };
    /** Per level: number of questions in a round. */
    public static final short[] levelItemCounts = { 80, 80, 2, 10, 32, 6 };
    /** Per level: time limit in ms. */
    public static final int[] levelTimeLimits = { 36000, 50000, 10000, 10000, 20000, 10000 };
    /** Per level: number of rounds played before the results. */
    public static final byte[] levelTargets = { 1, 1, 5, 1, 1, 1, 1, 1 };
    /** Per level: screen that follows a finished round. */
    public static final int[] nextStateOnEnd = { 22, 22, 17, 22, 22, 22 };
    /** Per level: scoring/timer scheme code. */
    public static final byte[] levelTimerType = { 0, 4, 0, 5, 3, 0 };
    /** Per level: whether the time budget is shared by all questions of the round. */
    public static final byte[] levelSharedBudget = { 1, 1, 0, 0, 1, 0 };
    /** Per level: point values used by the scoring schemes. */
    public static final int[][] levelScoreTable = {
            { 1 }, { 0, 100, 250, 500, 1000, 1500, 2500 }, { 100 },
            { 400 }, { 0 }, { 0 }
    };
    /** Horizontal positions of the score ladder labels. */
    public static final short[] ladderX = { 30, 60, 90, 120, 150, 180, 210 };

    /** Bomb level fuse and explosion state. */
    public static int flameStage, flameTicks, flameSize, flameRate, flameOffset, flameW, flameH;
    /** Hits needed to defuse the bomb, and bomb rounds started. */
    public static int maxHits, hitCount;
    /** Remaining fuse time and its starting value. */
    public static long fuseTime, fuseTimeStart;
    /** Bonus for defusing, by number of required hits. */
    public static final short[] defuseBonus = { 0, 0, 250, 500, 700 };

    /** Fuse outline points used to place the spark. */
    public static final int[][] flameCurve = { { 43, 8 }, { 74, 4 }, { 98, 12 },
            { 133, 16 }, { 155, 0 }, { 183, 0 } };
    /** Colour set and value of each wheel field. */
    public static int[] slotColors = new int[6];
    /**
     * Filled when the wheel screen opens by copying slotValues from a random starting index
     * onward, so the six values keep their cyclic order and only their rotation changes from spin
     * to spin.
     */
    public static int[] slotScores = new int[6];
    /** Positions of the six wheel fields. */
    public static final int[][] fieldPositions = { { 80, 75 }, { 160, 75 },
            { 200, 150 }, { 160, 225 }, { 80, 225 }, { 40, 150 } };
    /** Field values, rotated by a random amount for each spin. */
    public static final int[] slotValues = { -100, 100, -100, 300, -100, 200 };
    /** Time the wheel screen started. */
    public static long startTime;
    /** Frames since the wheel stopped, and the highlighted field. */
    public static int stopTicks, slotIndex;
    /** Whether the wheel has been stopped. */
    public static boolean slotsStopped;
    /** Step of the gamble screen. */
    public static int gambleStage;
    /** Gamble stake and whether it is in play. */
    public static boolean stakeActive;
    /**
     * On the gamble screen it is raised and lowered in steps of 100, with a first step of 200, and
     * capped at 9999. On level 2, while stakeActive is set, it replaces the answer's value, and a
     * wrong answer or a timeout subtracts it from the score.
     */
    public static int stake;
    /** Key repeat counter and delay for changing the stake. */
    public static int holdTicks, repeatDelay = 5;
    /** Tip display phase. */
    public static int tipPhase;
    /** Characters of the tip revealed so far. */
    public static int revealChars;
    /** Centre of the category wheel. */
    public static final int[] wheelCentre = { 112, 67 };
    /** Outer corners of the category wheel segments. */
    public static final int[][] trianglePoints = {
            { 112, 7 }, { 165, 20 }, { 203, 67 }, { 191, 139 },
            { 112, 175 }, { 30, 141 },  { 22, 67 },  { 60, 20 } };
    /** Segment colours, normal and used. */
    public static final int[][] triangleColors = {
            { 8882135, 5724087 }, { 9474272, 6316208 }, { 9671651, 6513587 },
            { 9869030, 6710966 }, { 10066409, 6908345 },
            { 9869030, 6710966 }, { 9671651, 6513587 }, { 9474272, 6316208 } };
    /** Whether the category wheel is still running. */
    public static boolean spinning;
    /** Segments already used. */
    public static byte[] triangleLocked = new byte[trianglePoints.length];
    /** Typed-out characters of the current message. */
    public static int messageCursor;
    /** Result panel: opening step, frames fully open, page, and panel size. */
    public static int resultPanelStep, resultPanelFrames;
    /**
     * resultPanelW and resultPanelH grow to 180 and 226 over the first six frames of result phase 4
     * and give the opening size of the results panel; pageIndex selects a row of pageLayouts for
     * the current mode.
     */
    public static int pageIndex, resultPanelW, resultPanelH;
    /** Questions of the round, packed as category << 9 | question. */
    public static short[] questionQueue;
    /** Tip shown, and tips of each kind shown so far. */
    public static int tipIndex, correctTips, wrongTips;
    /** Screen that follows the current question. */
    public static int nextLevelState;
    /** Tips already shown, for correct and wrong answers. */
    public static boolean[][] tipsShown = new boolean[2][4];
    /** Intro banner state. */
    public static int introPhase;
    /**
     * bannerOffsetX starts at 480 and is pulled toward 0, then past it, by an accelerating
     * bannerSpeed; the two title lines use it with opposite signs, so they enter from opposite
     * sides.
     */
    public static int bannerX, bannerY, bannerType, bannerTick;
    /**
     * bannerColorA and bannerColorB are worked out per frame in paintScene for each banner type;
     * bannerTick counts the painted frames of the intro banner.
     */
    public static int bannerColorA, bannerColorB, bannerOffsetX, bannerSpeed;
    /** Slide-in offset of the result screens. */
    public static int slideOffset;
    /** Half a text line height. */
    public static final int cellHalf;
    /** Top of the message region. */
    public static final int messageTop;
    /** Height of the message region. */
    public static final int messageHeight;
    /** Vertical distance between consecutive text lines. */
    public static final int lineHeight;
    /** Top of the first answer card. */
    public static int rowTop;
    /** Vertical gap between answer cards. */
    public static int rowGap;
    /** Height shared by the answer cards. */
    public static int rowsHeight;
    /** Height of each answer card. */
    public static int rowHeight;
    /** Message keys of the new game, results and ending texts. */
    public static final int[] newGameMessages, resultMessages, creditMessages;
    /** Line start of the reward text. */
    public static final short[] rewardLineStarts;
    /** Text entries to load for the questions of the round. */
    public static short[] questionEntries;
    /** Campaign step being played. */
    public static int currentLevel;
    /** Rounds finished in the current level. */
    public static int roundsPlayed;
    /** Colour set row of the current level. */
    public static int currentColorSet;
    /** Rounds to play in the current level. */
    public static int targetCount;
    /** Answer order; the card holding 0 is the right answer. */
    public static byte[] slotPermutation;
    /** Text table index of the current question. */
    public static short questionEntry;
    /** Index of the current question in the round. */
    public static short queueIndex;
    /** Card under the cursor, -1 for none. */
    public static byte focusedItem;
    /** Whether an answer has been chosen. */
    public static boolean itemSelected;
    /** Time of the last state change. */
    public static long lastStateTime;
    /** Total ms spent paused in the current state. */
    public static long pausedTime;
    /** Time the pause started, and time spent on the current question. */
    public static long pauseStart, elapsedTime;
    /** Points the current answer is worth. */
    public static int pendingScore;
    /** Questions of the round already answered correctly. */
    public static boolean[] answeredCorrectly;
    /** Score of the current level. */
    public static int score;
    /** Score change animation state. */
    public static boolean scoreAnimating;
    /**
     * A score change is shown for 20 ticks before scoreDelta is added to score and totalScore on
     * tick 20; bounceOffset then pushes the score boxes down and loses one pixel per tick.
     */
    public static int scoreDelta, animTick, bounceOffset;
    /** Remaining and total time budget, and bonus time being added back. */
    public static long timeLeft, timeTotal, bonusLeft, bonusTotal;
    /** Answer times: best scoring, fastest and average. */
    public static long bestTime, minTime, avgTime;
    /** Line starts and text of the current message. */
    public static short[] lineStarts;
    /**
     * lineStarts and messageLines each hold one entry and are passed to Drawing.wrapText, whose
     * return value becomes lineCount; the typewriter effects compare their cursors against the
     * length of messageLines[0].
     */
    public static String[] messageLines;
    public static byte lineCount;
    /**
     * Set by setMessage, layoutText or layoutWrapped and used by the default branch of paintScene
     * to place the message panel text.
     */
    public static int textX, textY, textHeight, textWidth, textFlags;
    /** Positions and slide distance of the header sprite. */
    public static int slideX, headerY, slideRemaining;
    /** Width of the header sprite. */
    public static final int headerWidth;
    /** Message being shown. */
    public static byte messageIndex;
    /**
     * Set once the last message of the current sequence is on screen; the story and results
     * screens then show soft key 9 instead of 12.
     */
    public static boolean lastMessage;
    /** Frames since an answer was chosen. */
    public static int chosenTicks;
    /** Overlay shown on top of the game and the one requested. */
    public static int activeOverlay, requestedOverlay;
    /** Best points for one answer. */
    public static int bestPoints;
    /** Which answer cards can be chosen. */
    public static boolean[] itemEnabled;
    /**
     * Raised by requestOverlay and cleared at the start of the next updateFrame, so an overlay
     * change takes effect one tick after it is requested.
     */
    public static boolean overlayChanged;
    /** Bit sets of questions already asked per category, and their counts. */
    public static final int[][] askedBits;
    /**
     * Questions drawn from each category since its bit set was last cleared; when it reaches the
     * category's question count, both are reset.
     */
    public static final int[] askedCount;
    /**
     * Result of the last answer; it also chooses the tip family, the verdict text and the verdict
     * sprite.
     */
    public static boolean pickCorrect;
    /** Hits, misses, current and best streaks. */
    public static byte hitStreak, missTotal, streak, missStreak, bestStreak, bestMissStreak;
    /** Player name. */
    public static String playerName;
    /** Colour set chosen by the player. */
    public static int playerSlot;
    /** Blink patterns for the message and the chosen card. */
    public static final short[] messageBlinkFrames, cardBlinkFrames;
    /** Horizontal slide offsets of the answer cards. */
    public static int[] itemOffsets;
    /** True while less than a quarter of the time is left. */
    public static boolean timeLow;
    /** Level name lines on the intro banner. */
    public static String topLabel, bottomLabel;
    /** Leaderboard slot of the new score, 3 for none. */
    public static int insertSlot = 3;
    /** Whether the pause key is accepted in this state. */
    public static boolean pauseAllowed;
    /** Score across the campaign. */
    public static int totalScore;
    /**
     * Set to twice currentLevel when the result screen opens.
     */
    public static int slotOffset;
    /** Prerendered answer cards, normal and focused. */
    public static Image[] cardImages;
    /**
     * Drawing contexts for cardImages, created in initScreen right after each image.
     */
    public static Graphics[] cardGraphics;
    /** Prerendered score panel background. */
    public static Image scorePanelImage;
    /**
     * Drawing context for scorePanelImage, created in initScreen.
     */
    public static Graphics scorePanelGraphics;
    /** Categories used in the round. */
    public static int[] roundCategories;
    /** Index into roundCategories of the current question's category. */
    public static int categorySlot;
    /** Category index of each question. */
    public static int[] questionSlots;
    /** Number of categories used in the round. */
    public static int categoryCount;
    /** Timer ring size. */
    public static final int iconSize, iconHalf;
    /** Intro board bounds and shrink animation. */
    public static int panelX, panelY, panelW, panelH, panelShrink, panelTick;
    /** Background colour pairs per colour set. */
    public static final int[][] stateColors, hudColors;
    /**
     * Frames over which the level intro board fades from the level colour to grey before its text
     * starts typing.
     */
    public static int panelDuration = 20;
    /** Inner margin of the score panel. */
    public static final int marginX;
    /** Player portrait size. */
    public static final int cellW, cellH;
    /** Score panel size. */
    public static final int scorePanelW, scorePanelH;
    /** Score and name box layout inside the score panel. */
    public static final int scoreBoxW, scoreBoxH, scoreBoxX, scoreBoxTop, nameBoxTop;
    /** Campaign progress kept for resuming. */
    public static int savedLevel, savedTotal, savedPlayerSlot;
    /**
     * Saved with the other resume values in commitResults and copied back into playerName by
     * initScreen when a campaign is restarted.
     */
    public static String playerNameBackup;
    /** Rows shown on each results page, per mode. */
    public static final byte[][][] pageLayouts;
    /** Star colours. */
    public static final int[] starColors;

    static {
        // Example with a 14 pixel font: cellHalf 7, messageTop 7 and messageHeight 86, so the
        // message region spans y 7 to 93.
        cellHalf = Drawing.fontSizes[0] >> 1;
        messageTop = 0 + cellHalf;
        messageHeight = 100 - cellHalf * 2;
        lineHeight = Drawing.fontSizes[0] + 1;
        // The three cards share the band from 100 down by the font spacing: with spacing 12,
        // rowTop is 112, rowGap 3, rowsHeight 88 and rowHeight (88 - 3) / 3 = 28.
        rowTop = 100 + Drawing.fontSpacings[0];
        rowGap = Drawing.fontSpacings[0] >> 2;
        rowsHeight = 100 - Drawing.fontSpacings[0];
        rowHeight = (rowsHeight - rowGap) / 3;
        // Cards must be at least one text line tall
        if (rowHeight < Drawing.fontSizes[0] + 2) {
            rowTop -= (Drawing.fontSizes[0] + 2 - rowHeight) * 3 >> 1;
            rowsHeight += (Drawing.fontSizes[0] + 2 - rowHeight) * 3;
            rowHeight = Drawing.fontSizes[0] + 2;
        }
        newGameMessages = new int[] { 22, 23, 24, 25 };
        resultMessages = new int[] { 8 };
        creditMessages = new int[] { 135, 136 };
        rewardLineStarts = new short[] { 91 };
        slotPermutation = new byte[4];
        // Shared buffers are sized for the largest levelItemCounts entry (80), so questionEntries
        // holds 4 * 80 * 5 = 1600 entries; prepareQuestions later gives questionQueue a new array
        // of the current level's exact size.
        short maxItems = 0;
        for (int i = 0; i < levelItemCounts.length; i++) {
            if (levelItemCounts[i] > maxItems) {
                maxItems = levelItemCounts[i];
            }
        }
        questionQueue = new short[maxItems];
        questionEntries = new short[4 * maxItems * 5];
        answeredCorrectly = new boolean[maxItems];
        lineStarts = new short[1];
        messageLines = new String[1];
        // Taken from glyph 63, the sprite drawHeader draws; screen 21 centres the header with half
        // of this value.
        headerWidth = Drawing.glyphMetrics[63][3];
        itemEnabled = new boolean[4];
        // One bit set per question category: a category with 400 text entries has 400 / 5 = 80
        // questions, stored in 80 / 16 + 1 = 6 ints with 16 bits used per int.
        askedBits = new int[8][];
        askedCount = new int[8];
        for (int i = 0; i < 8; i++) {
            askedBits[i] = new int[GameLoop.segmentSizes[3 + i] / 5 / 16 + 1];
        }
        // Entries are OR'd into text draw flags as frames cycle; -1 is a frame on which callers
        // skip drawing, because they only draw when the flag is not negative.
        messageBlinkFrames = new short[] { -1, 256, 0, 0, 0, 256 };
        cardBlinkFrames = new short[] { -1, 256, 512, 512, 512, 256 };
        itemOffsets = new int[4];
        cardImages = new Image[2];
        cardGraphics = new Graphics[2];
        roundCategories = new int[1];
        // Taken from glyph 34, which drawTimerRing draws over the ring; the ring is filled two
        // pixels inside this size.
        iconSize = Drawing.glyphMetrics[34][4] - 2;
        iconHalf = iconSize >> 1;
        panelTick = 0;
        stateColors = new int[][] { { 8135372, 10433535 }, { 2260172, 3383295 }, { 2276130, 4513092 },
                { 13356066, 16711475 }, { 13405730, 16757811 }, { 13378110, 16724820 } };
        hudColors = new int[][] { { 9395133, 11300580 }, { 6000573, 7253220 }, { 5878105, 7720309 },
                { 12369243, 14935150 }, { 12425563, 14989678 }, { 12409707, 14970497 } };
        // Subtraction binds before the shift, so with font size 14 and spacing 12 the margin is
        // (14 - 12) >> 1 = 1.
        marginX = Drawing.fontSizes[0] - Drawing.fontSpacings[0] >> 1;
        cellW = GameScreens.portraitSize;
        cellH = GameScreens.portraitSize;
        scorePanelW = cellW;
        scorePanelH = cellH;
        // With a 60 pixel portrait and margin 1: scoreBoxW 56, scoreBoxX -28, and with scoreBoxH
        // 14, scoreBoxTop (60 - 28) / 3 + 1 = 11 and nameBoxTop 14 + 22 - 2 = 34, giving the score
        // box and the name box below it.
        scoreBoxW = scorePanelW - (marginX << 2);
        scoreBoxH = Drawing.fontSizes[0];
        scoreBoxX = -(scorePanelW >> 1) + (marginX << 1);
        scoreBoxTop = (scorePanelH - scoreBoxH * 2) / 3 + 1;
        nameBoxTop = scoreBoxH + scoreBoxTop * 2 - 2;
        playerNameBackup = GameScreens.defaultCode;
        // Campaign mode has a statistics page and a leaderboard page (code 32); single-level mode
        // has one page. drawResultPage matches each code to a row type.
        pageLayouts = new byte[][][] { { { 1, 2, 4, 5, 6, 7 }, { 32 } }, { { 1, 9, 11, 10 } } };
        starColors = new int[] { 14513954, 12175828, 16504598 };
    }

    /**
     * Requests an overlay: 1 opens the options menu, 2 the quit prompt, and 0 closes it. The
     * switch happens in the next updateFrame, which also adds the paused span to pausedTime when
     * closing a pause that was timed.
     */
    public static void requestOverlay(int overlay) {
        GameScene.requestedOverlay = overlay;
        GameScene.overlayChanged = true;
    }

    /**
     * Starts a session: clears flags and answered marks, then either starts fresh or restores the
     * progress saved by commitResults, depending on GameScreens.shouldRestart and mode. It
     * prerenders the two answer card images and the score panel background. A new campaign goes on
     * to screen 33 for its opening messages; other starts go straight to screen 19, which sets up
     * the level.
     */
    public static void initScreen() {
        overlayChanged = false;
        GameLoop.loading = true;
        requestedOverlay = 0;
        activeOverlay = 0;
        GameLoop.setFps(15);
        GameLoop.loading = true;
        for (int i = 0; i < answeredCorrectly.length; i++) {
            answeredCorrectly[i] = false;
        }

        // A fresh campaign starts at the first level with the entered name and no stars;
        // single-level play uses the default name.
        if (!GameScreens.shouldRestart) {
            if (mode == 0) {
                currentLevel = 0;
                playerName = GameScreens.enteredCode;
                for (int i = 0; i < levelStars.length; i++) {
                    levelStars[i] = 0;
                }
            } else {
                if (mode == 1) {
                    playerName = GameScreens.defaultCode;
                }
            }
            score = 0;
            totalScore = 0;
        } else {
            if (mode == 0) {
                currentLevel = savedLevel;
                totalScore = savedTotal;
                playerSlot = savedPlayerSlot;
                playerName = playerNameBackup;
            }
        }
        // The level score is cleared on every path, including a restore, because only totalScore
        // carries across levels.
        score = 0;
        for (int i = 0; i < 2; i++) {
            // Index 0 is the normal card and index 1 the focused one; drawCard picks between them.
            // Each is 163 pixels wide and two pixels shorter than a row, and drawCard draws it one
            // pixel down.
            cardImages[i] = Image.createImage(163, rowHeight - 2);
            cardGraphics[i] = cardImages[i].getGraphics();
            int primary = i == 0 ? 1653618 : 3568599;
            int dark = i == 0 ? 794956 : 1189458;
            int mid = i == 0 ? 333120 : 662085;
            cardGraphics[i].setColor(primary);
            cardGraphics[i].fillRect(0, 0, 163, rowHeight - 2);
            cardGraphics[i].setColor(mid);
            cardGraphics[i].fillRect(2, 2, 159, rowHeight - 6);
            // Shades only the top half of the card. With rowHeight 28, y runs from 2 to 13 and the
            // blend weight from 255 * 2 / 14 = 36 up to 236, from the mid colour toward the dark
            // colour.
            for (int y = 2; y < (rowHeight >> 1); y++) {
                cardGraphics[i].setColor(Drawing.blendColor(mid, dark,
                        255 * y / (rowHeight >> 1)));
                cardGraphics[i].fillRect(2, y, 159, 1);
            }
            cardGraphics[i].setColor(primary);
            cardGraphics[i].fillRect(160, 2, 1, 1);
            cardGraphics[i].fillRect(160, rowHeight - 5, 1, 1);
            // Fills a square of rowHeight width on the left in the border colour and cuts a black
            // box into it, where drawCard prints the card number.
            cardGraphics[i].fillRect(rowHeight, 2, 1, 1);
            cardGraphics[i].fillRect(rowHeight, rowHeight - 5, 1, 1);
            cardGraphics[i].fillRect(0, 0, rowHeight, rowHeight - 2);
            cardGraphics[i].setColor(0);
            cardGraphics[i].fillRect(2, 1, rowHeight - 4, rowHeight - 4);
        }

        scorePanelImage = Image.createImage(scorePanelW, scorePanelH);
        scorePanelGraphics = scorePanelImage.getGraphics();
        // Each step paints two one-pixel columns, mirrored outward from the centre of the panel,
        // so the gradient runs from the middle to both edges.
        for (int i = 0; i < scorePanelW >> 1; i++) {
            int blend = Drawing.blendColor(3568599, 4621287,
                    255 * i / 20);
            scorePanelGraphics.setColor(blend);
            scorePanelGraphics.fillRect((scorePanelW >> 1) - 1 - i, 0, 1, scorePanelH);
            scorePanelGraphics.fillRect((scorePanelW >> 1) + i, 0, 1, scorePanelH);
        }

        if (mode == 1 || GameScreens.shouldRestart) {
            GameLoop.requestScreen(19);
            return;
        }
        GameLoop.requestScreen(33);
    }

    /**
     * Picks the round's questions. Each question gets a category slot and an index not yet asked in
     * that category, checked against the askedBits bit set. Each is packed into questionQueue as
     * category << 9 | index. The five text entries of every question are listed in questionEntries
     * so Loader loads only those, and the first ten answered marks are cleared before categorySlot
     * is set for the first question.
     */
    private static void prepareQuestions() {
        int count = 0;
        switch (levelIndex) {
            // Level 2 keeps the category chosen on the wheel screen in roundCategories[0]; every
            // other level draws one of six categories at random.
            case 2:
                categoryCount = 1;
                categorySlot = 0;
                break;
            default:
                categoryCount = 1;
                for (int i = 0; i < 1; i++) {
                    roundCategories[0] = GameCanvas.randomBelow(6);
                }
                break;
        }
        queueIndex = 0;
        questionSlots = new int[levelItemCounts[levelIndex]];
        questionQueue = new short[levelItemCounts[levelIndex]];
        // Both arrays are given fresh storage sized for this level, so their lengths always equal
        // the question count the other screens compare queueIndex against.
        for (int i = 0; i < levelItemCounts[levelIndex]; i++) {
            int slot = GameCanvas.randomBelow(categoryCount);
            questionSlots[i] = slot;
            int question;
            // pick a question of this category not asked since the last reset
            do {
                question = GameCanvas.randomBelow(GameLoop.segmentSizes[3 + roundCategories[slot]] / 5);
            } while ((askedBits[roundCategories[slot]][question / 16] & 1 << question % 16) != 0);
            askedCount[roundCategories[slot]]++;
            // Once every question of the category has been used, the count and all bits reset. For
            // example, the 80th pick in an 80-question category clears the set instead of marking
            // the question, so the next round can draw from all 80 again.
            if (askedCount[roundCategories[slot]] >= GameLoop.segmentSizes[3 + roundCategories[slot]] / 5) {
                askedCount[roundCategories[slot]] = 0;
                for (int j = 0; j < askedBits[roundCategories[slot]].length; j++) {
                    askedBits[roundCategories[slot]][j] = 0;
                }
            } else {
                askedBits[roundCategories[slot]][question / 16] |= 1 << (question % 16);
            }
            questionQueue[i] = (short) ((roundCategories[slot] << 9) | question);
        }
        for (int i = 0; i < levelItemCounts[levelIndex]; i++) {
            // The question number is taken from the low bits and multiplied by 5: entry +0 is the
            // question text and +1 to +4 are the answers, the correct one at +1.
            questionEntry = (short) ((questionQueue[i] & 255) * 5);
            for (int j = 0; j < 5; j++) {
                questionEntries[count] = (short) (questionEntry + j);
                count++;
            }
        }
        for (int i = 0; i < categoryCount; i++) {
            Loader.loadTiles(3 + roundCategories[i], GameLoop.stringTable[roundCategories[i]], questionEntries);
        }
        for (int i = 0; i < 10; i++) {
            answeredCorrectly[i] = false;
        }
        categorySlot = questionSlots[queueIndex];
    }

    /**
     * Runs once each time GameLoop switches screen. It clears the per-screen flags and the default
     * soft keys, runs the setup for GameLoop.screen, updates music through syncSound and stamps
     * lastStateTime, from which updateFrame measures time spent on that screen.
     */
    public static void enterState() {
        pausedTime = 0;
        pauseAllowed = false;
        lastMessage = false;
        // Soft key defaults until paintScene sets its own; paintScene passes these two values to
        // GameLoop.drawSoftKeys.
        GameLoop.pendingScreen = -1;
        GameLoop.queuedScreen = 13;
        GameLoop.wipeOut = false;
        GameLoop.wipeIn = false;
        GameLoop.wipeDone = false;

        switch (GameLoop.screen) {
            // Screen 1 comes before each question. Levels without a shared time budget restart the
            // question clock here. On the first question the cards start off-screen at -240; later
            // they start at 0, so paint slides the previous question's cards out. Returning from
            // screen 25 keeps the offsets it left.
            case 1:
                pauseAllowed = true;
                focusedItem = -1;
                timeLow = false;
                pendingScore = levelScoreTable[levelIndex][0];
                if (levelSharedBudget[levelIndex] == 0) {
                    elapsedTime = 0;
                }
                if (GameLoop.prevScreen != 25) {
                    for (int i = 0; i < 4; i++) {
                        if (queueIndex == 0) {
                            itemOffsets[i] = -240;
                        } else {
                            itemOffsets[i] = 0;
                        }
                    }
                }
                setMessage("", false);
                break;
            // Screen 2 sets up the question: it finds its text entries, shuffles the answers onto
            // cards, shows the question, and places all four cards at -240 so paint can halve the
            // offsets and slide them in.
            case 2:
                pauseAllowed = true;
                focusedItem = -1;
                questionEntry = (short) ((questionQueue[queueIndex] & 255) * 5);
                shuffleSlots();
                categorySlot = questionSlots[queueIndex];
                setMessage(GameLoop.stringTable[roundCategories[categorySlot]][questionEntry],
                        levelShowsCounter[levelIndex][0] == 1);
                for (int i = 0; i < 4; i++) {
                    itemEnabled[i] = true;
                    itemOffsets[i] = -240;
                }
                break;
            // Screen 5 reveals the answer after a timeout: the focus goes to the card holding
            // answer 0, so paint highlights the correct card.
            case 5:
                pauseAllowed = true;
                setMessage(GameLoop.menuStrings[21],
                        levelSharedBudget[levelIndex] == 1 && levelShowsCounter[levelIndex][0] == 1);
                for (int i = 0; i < 4; i++) {
                    if (slotPermutation[i] == 0) {
                        focusedItem = (byte) i;
                    }
                }
                break;
            // Screen 11 takes the answer. A pauseStart of -1 means no pause is being timed; the
            // cursor starts on card 0.
            case 11:
                pauseStart = -1;
                pauseAllowed = true;
                focusedItem = 0;
                chosenTicks = 0;
                itemSelected = false;
                categorySlot = questionSlots[queueIndex];
                setMessage(GameLoop.stringTable[roundCategories[categorySlot]][questionEntry],
                        levelShowsCounter[levelIndex][0] == 1);
                break;
            // Screen 12 is the suspense screen, with a message built around the player's name;
            // updateFrame moves on to screen 13 after 1800 ms.
            case 12:
                pauseAllowed = true;
                setMessage(new StringBuffer().append(GameLoop.menuStrings[17])
                                .append(playerName).append(GameLoop.menuStrings[18]).toString(),
                        levelSharedBudget[levelIndex] == 1 && levelShowsCounter[levelIndex][0] == 1);
                Audio.playSound((byte) 6, 0);
                break;
            // Screen 13 judges the card in focusedItem: it updates streaks, times, level-specific
            // time rules and score animations, then charges time to the shared budget.
            case 13:
                pauseAllowed = true;
                setMessage("", false);
                pickCorrect = slotPermutation[focusedItem] == 0;
                if (pickCorrect) {
                    missStreak = 0;
                    streak++;
                    hitStreak++;
                    if (streak > bestStreak) {
                        bestStreak = streak;
                    }
                    if (minTime == 0) {
                        minTime = elapsedTime;
                    } else if (elapsedTime < minTime) {
                        minTime = elapsedTime;
                    }
                    // A running halving average, not a true mean: times 4000 then 2000 give 3000,
                    // and a third answer at 1000 gives 2000.
                    if (avgTime == 0) {
                        avgTime = elapsedTime;
                    } else {
                        avgTime = (avgTime + elapsedTime) / 2;
                    }
                    Drawing.measureText(2, GameLoop.menuStrings[2], 3);
                    answeredCorrectly[queueIndex] = true;
                    // On level 4 a correct answer refunds up to 5001 ms. An answer taken in 3000
                    // ms charges nothing to the shared budget below, and one taken in 8000 ms
                    // charges 2999.
                    if (levelIndex == 4) {
                        elapsedTime -= 5001;
                        if (elapsedTime < 0) {
                            elapsedTime = 0;
                        }
                    }
                    Audio.playSound((byte) 7, 0);
                } else {
                    streak = 0;
                    missStreak++;
                    missTotal++;
                    if (missStreak > bestMissStreak) {
                        bestMissStreak = missStreak;
                    }
                    if (avgTime == 0) {
                        avgTime = elapsedTime;
                    } else {
                        avgTime = (avgTime + elapsedTime) / 2;
                    }
                    Drawing.measureText(2, GameLoop.menuStrings[3], 3);
                    // Level 4 adds a 1001 ms penalty, capped at the time left; level 0 adds the
                    // same penalty without a cap, and the budget charge below then includes it.
                    if (levelIndex == 4) {
                        elapsedTime += 1001;
                        if (elapsedTime >= timeLeft) {
                            elapsedTime = timeLeft;
                        }
                    }
                    if (levelIndex == 0) {
                        elapsedTime += 1001;
                    }
                    // On level 2 a wrong answer with a stake in play animates the stake being
                    // taken from the score.
                    if (levelIndex == 2 && stakeActive) {
                        scoreAnimating = true;
                        scoreDelta = -stake;
                        animTick = 0;
                    }
                    GameCanvas.vibrate(120);
                }
                if (pickCorrect) {
                    if (pendingScore > 0) {
                        scoreAnimating = true;
                        scoreDelta = pendingScore;
                        animTick = 0;
                    }
                    // Keeps the highest points for one answer and, for equal points, the quicker
                    // time.
                    if (pendingScore > bestPoints) {
                        bestPoints = pendingScore;
                        bestTime = elapsedTime;
                    } else if (pendingScore == bestPoints && elapsedTime < bestTime) {
                        bestPoints = pendingScore;
                        bestTime = elapsedTime;
                    }
                    // Only level 3 uses timer type 5. The unused part of its per-question limit
                    // becomes bonus time, for example 10000 - 3500 = 6500 ms, which updateFrame
                    // then adds back to timeLeft in steps.
                    if (levelTimerType[levelIndex] == 1
                            || levelTimerType[levelIndex] == 5) {
                        bonusTotal = levelTimeLimits[levelIndex] - elapsedTime;
                        bonusLeft = bonusTotal;
                    }
                }
                // The bomb fuse is shortened by the time this answer took, so flameOffset in
                // updateFrame tracks how much fuse is left.
                if (levelIndex == 4) {
                    fuseTime -= elapsedTime;
                }
                // Levels with a shared budget charge the answer time to timeLeft and restart the
                // clock, so the next question is timed from zero.
                if (levelSharedBudget[levelIndex] == 1) {
                    timeLeft -= elapsedTime;
                    elapsedTime = 0;
                }
                break;
            // Screen 14 is the timeout: it counts as a miss, and any level 2 stake is taken from
            // the score and cleared.
            case 14:
                pauseAllowed = true;
                setMessage(GameLoop.menuStrings[6],
                        levelSharedBudget[levelIndex] == 1 && levelShowsCounter[levelIndex][0] == 1);
                pickCorrect = false;
                missStreak++;
                missTotal++;
                if (missStreak > bestMissStreak) {
                    bestMissStreak = missStreak;
                }
                if (stakeActive) {
                    scoreAnimating = true;
                    scoreDelta = -stake;
                    animTick = 0;
                    stake = 0;
                }
                Audio.playSound((byte) 8, 0);
                break;
            // Screen 17 is the category wheel. The search starts at segment 0 and moves to the
            // first segment not yet locked. It needs at least one free segment: screen 19 unlocks
            // all eight, and each wheel spin locks one.
            case 17:
                pauseAllowed = true;
                GameLoop.wipeOut = true;
                spinning = true;
                roundCategories[0] = 0;
                pausedTime = 0;
                while (triangleLocked[roundCategories[0]] == 1) {
                    roundCategories[0] = (roundCategories[0] + 1) % trianglePoints.length;
                }
                break;
            // Screen 19 sets up a level: it clears the score, all streak and time statistics, the
            // score animation and the wheel locks, then picks levelIndex from levelOrder. A
            // campaign past its last level goes to screen 50 instead. commitResults then saves
            // progress for resuming.
            case 19:
                score = 0;
                for (int i = 0; i < trianglePoints.length; i++) {
                    triangleLocked[i] = 0;
                }
                scoreAnimating = false;
                scoreDelta = 0;
                animTick = 0;
                bounceOffset = 0;
                missStreak = 0;
                missTotal = 0;
                streak = 0;
                hitStreak = 0;
                bestStreak = 0;
                bestMissStreak = 0;
                minTime = 0;
                avgTime = 0;
                switch (mode) {
                    case 0:
                        if (currentLevel > levelOrder.length - 1) {
                            GameLoop.requestScreen(50);
                            break;
                        }
                        levelIndex = levelOrder[currentLevel];
                        GameLoop.requestScreen(20);
                        break;
                    case 1:
                        levelIndex = levelOrder[currentLevel];
                        GameLoop.requestScreen(20);
                        break;
                    default:
                        break;
                }
                commitResults(true, false);
                Loader.selectGroup(0);
                break;
            // Screen 20 is the level intro banner: it loads the sprite layers common to all levels
            // plus each level's own, takes the two title words, and picks one of the banner colour
            // animations at random.
            case 20:
                pauseAllowed = true;
                roundsPlayed = 0;
                currentColorSet = currentLevel;
                Drawing.playFlag = true;
                Drawing.setLayers(new short[] {
                        5, 6, 7, 8, 9, 10, 2, 13, 28, 12, 25, 11, 27
                });
                Drawing.addLayer(levelIcons[levelIndex]);
                if (levelIndex == 2) {
                    Drawing.addLayer(14);
                } else if (levelIndex == 4) {
                    Drawing.addLayer(15);
                } else if (levelIndex == 5) {
                    Drawing.addLayer(16);
                    Drawing.addLayer(26);
                }
                // Each group is added with a byte list for Drawing.addLayerGroup, and
                // Drawing.flush runs only after every layer and group has been registered.
                Drawing.addLayerGroup(5, new byte[] { -1, 0, 1 });
                Drawing.addLayerGroup(6, new byte[] { -1, 4 });
                Drawing.flush();
                GameLoop.wipeOut = true;
                topLabel = GameLoop.menuStrings[levelTitleKeys[levelIndex][0]].trim();
                bottomLabel = GameLoop.menuStrings[levelTitleKeys[levelIndex][1]].trim();
                bannerOffsetX = 480;
                bannerSpeed = 0;
                bannerX = 120;
                bannerY = 150;
                bannerType = GameCanvas.randomBelow(3);
                switch (bannerType) {
                    case 0:
                    case 1:
                        bannerColorB = 0;
                        bannerColorA = 0;
                        break;
                    case 2:
                        bannerColorB = 255;
                        bannerColorA = 255;
                        break;
                    case 3:
                        bannerColorB = 255;
                        bannerColorA = 255;
                        bannerX = bannerOffsetX;
                        break;
                    default:
                        break;
                }
                switch (levelIndex) {
                    case 0:
                        timeTotal = levelTimeLimits[levelIndex] * levelItemCounts[levelIndex];
                        break;
                    default:
                        break;
                }
                // The board starts larger than the 240 by 300 screen and is shrunk in paint by
                // steps of panelShrink / 6 + 1. Those steps add up to exactly 75, so it settles at
                // x 45, y 38, 150 wide and 225 high.
                panelW = 300;
                panelH = 375;
                panelX = -30;
                panelY = -37;
                panelShrink = 75;
                panelTick = 0;
                introPhase = 0;
                bannerTick = 0;
                pendingScore = levelScoreTable[levelIndex][0];
                elapsedTime = 0;
                break;
            // Screen 21 types out the level's intro messages on the board; lastMessage is set at
            // once when the level has only one. The header starts 360 pixels to the right of its
            // resting place.
            case 21:
                pauseAllowed = true;
                layoutText(GameLoop.menuStrings[levelMessages[levelIndex][0]]);
                if (levelMessages[levelIndex].length == 1) {
                    lastMessage = true;
                }
                slideRemaining = 360;
                slideX = 240 - (headerWidth >> 1);
                messageIndex = 0;
                messageCursor = 0;
                break;
            // Screen 22 starts a round: it draws the questions, places the cards at 280, resets
            // the best answer, and sets up the round timer for levels with a shared budget. For
            // level 4 it also resets the fuse and reads the flame sprite size.
            case 22:
                prepareQuestions();
                GameLoop.wipeOut = true;
                focusedItem = -1;
                targetCount = levelTargets[levelIndex];
                setMessage("", false);
                bestPoints = 0;
                bestTime = 6000;
                for (int i = 0; i < 4; i++) {
                    itemOffsets[i] = 280;
                }
                switch (levelIndex) {
                    case 0:
                    case 1:
                        timeLeft = levelTimeLimits[levelIndex];
                        timeTotal = timeLeft;
                        break;
                    case 4:
                        flameRate = 0;
                        flameSize = 0;
                        flameTicks = 0;
                        hitCount = 0;
                        flameStage = 0;
                        timeLeft = levelTimeLimits[levelIndex];
                        timeTotal = timeLeft;
                        flameW = ((Image) Drawing.spriteFrames[15][0]).getWidth();
                        flameH = ((Image) Drawing.spriteFrames[15][0]).getHeight();
                        break;
                    default:
                        break;
                }
                Audio.stopMusic();
                break;
            case 23:
                setMessage("", false);
                break;
            // Screen 24 is the prize wheel. Negative fields take the player's colour and the
            // others take the following colour sets in turn. With playerSlot 2 and values 100,
            // -100, 300, -100, 200, -100, the colours are 3, 2, 4, 2, 5, 2.
            case 24: {
                pauseAllowed = true;
                pausedTime = -1;
                slotIndex = 0;
                slotsStopped = false;
                stopTicks = 0;
                startTime = System.currentTimeMillis();
                int r = GameCanvas.randomSigned(slotScores.length);
                slotScores[0] = slotValues[r];
                if (slotScores[0] < 0) {
                    slotColors[0] = playerSlot;
                }
                for (int i = 1; i < slotScores.length; i++) {
                    r = (r + 1) % slotScores.length;
                    slotScores[i] = slotValues[r];
                }
                // negative fields take the player's colour, the others cycle through the rest
                int c = (playerSlot + 1) % 6;
                for (int i = 0; i < slotScores.length; i++) {
                    if (slotScores[i] < 0) {
                        slotColors[i] = playerSlot;
                    } else {
                        slotColors[i] = c;
                        c = (c + 1) % 6;
                    }
                }
                break;
            }
            // Screen 25 is the gamble offer: the stake is cleared, the yes/no menu opens, and the
            // cards start their slide out from -240.
            case 25:
                gambleStage = 0;
                stakeActive = false;
                stake = 0;
                Menu.openMenu(pauseMenuItems, (short) 120, (short) 75, 0,
                        pauseMenuItems.length, 3, 1, 0, GameScreens.barWidth);
                for (int i = 0; i < 4; i++) {
                    itemOffsets[i] = -240;
                }
                setMessage("", false);
                break;
            // Screen 26 starts a bomb round: it counts the round, opens the menu for how many hits
            // are needed, charges the time already used, and draws a fresh set of questions.
            case 26:
                pauseStart = -1;
                pauseAllowed = true;
                hitCount++;
                Menu.openMenu(hitsMenuItems, (short) 120, (short) 75, 0,
                        hitsMenuItems.length, 3, 1, 0, GameScreens.barWidth);
                timeLeft -= elapsedTime;
                elapsedTime = 0;
                prepareQuestions();
                break;
            // Screen 29 shows a tip: correct answers use menu strings 130 to 133 and wrong ones
            // 126 to 129, chosen by tipIndex.
            case 29:
                tipPhase = 0;
                revealChars = 0;
                if (pickCorrect) {
                    layoutWrapped(GameLoop.menuStrings[130 + tipIndex]);
                    break;
                }
                layoutWrapped(GameLoop.menuStrings[126 + tipIndex]);
                break;
            // Screen 30 shows the round results text and calls commitResults for both progress and
            // the leaderboard.
            case 30:
                pauseAllowed = true;
                layoutText(GameLoop.menuStrings[resultMessages[0]]);
                if (resultMessages.length == 1) {
                    lastMessage = true;
                }
                messageIndex = 0;
                slideOffset = 240;
                commitResults(true, true);
                Loader.selectGroup(0);
                Loader.selectGroup(1);
                break;
            // Screen 31 shows the results. In campaign mode the star rank is the highest threshold
            // the score reaches: on level 1 a score of 1600 passes 500 and 1500 but not 3000,
            // giving rank 1.
            case 31:
                pageIndex = 0;
                resultPanelFrames = 0;
                resultPanelStep = 0;
                resultPanelH = 0;
                resultPanelW = 0;
                pauseAllowed = true;
                slotOffset = currentLevel;
                slotOffset *= 2;
                slideY = 263;
                animFrame = 0;
                animPhase = 0;
                slideOffset = 240;
                if (mode == 0) {
                    starRank = -1;
                    if (score >= starThresholds[levelIndex][0]) {
                        starRank = 0;
                    }
                    if (score >= starThresholds[levelIndex][1]) {
                        starRank = 1;
                    }
                    if (score >= starThresholds[levelIndex][2]) {
                        starRank = 2;
                    }
                }
                break;
            case 33:
                layoutText(GameLoop.menuStrings[newGameMessages[0]]);
                pauseAllowed = true;
                GameLoop.wipeOut = true;
                messageIndex = 0;
                slideX = 120;
                headerY = 270;
                messageCursor = 0;
                break;
            case 50:
                messageIndex = 0;
                slideX = 120;
                layoutText(GameLoop.menuStrings[creditMessages[messageIndex]]);
                GameLoop.wipeOut = true;
                break;
            default:
                break;
        }
        syncSound();
        lastStateTime = System.currentTimeMillis();
    }

    /**
     * Fills slotPermutation so card p shows answer slotPermutation[p], where answer 0 is the
     * correct one. Each answer index in turn goes to a random card not yet used, retried until a
     * free one is found. With GameScreens.cheatEnabled the order stays as it is, so card 0 holds
     * the correct answer.
     */
    private static void shuffleSlots() {
        boolean[] used = new boolean[4];
        for (byte i = 0; i < 4; i++) {
            slotPermutation[i] = i;
            used[i] = false;
        }
        if (!GameScreens.cheatEnabled) {
            for (byte i = 0; i < 4; i++) {
                byte p;
                do {
                    p = (byte) GameCanvas.randomBelow(4);
                } while (used[p]);
                used[p] = true;
                slotPermutation[p] = i;
            }
        }
    }

    /**
     * Lays out a short message for the message panel. When inset is true, the width loses one and
     * a half ring sizes to leave room for the timer ring, and the text centre moves left by half
     * of that: with iconHalf 15, the width is 167 and textX is 98. The text is centred vertically
     * in the message region, with height counted from the first line's centre.
     */
    private static void setMessage(String t, boolean inset) {
        lineStarts[0] = 0;
        messageLines[0] = t;
        textWidth = 212;
        textFlags = 1;
        if (inset) {
            textWidth = 212 - iconHalf * 3;
        }
        lineCount = Drawing.wrapText(lineStarts, messageLines, null, textWidth, 0, textFlags);
        textHeight = (lineCount - 1) * lineHeight;
        textX = 120 - (212 - textWidth >> 1);
        textY = messageTop + (messageHeight - textHeight >> 1);
    }

    /**
     * Builds the story and results text. It copies the message one character at a time and
     * replaces (nik) with the player name and (top) with the level's two title words, checking
     * only the two characters after the bracket; "Hi (nik)!" with the name Ann gives "Hi Ann!". It
     * then wraps the text at a fixed width of 180 and a line pitch of 15.
     */
    private static void layoutText(String message) {
        lineStarts[0] = 0;
        String s = "";
        // replace the (nik) and (top) placeholders
        for (int i = 0; i < message.length(); i++) {
            if (message.charAt(i) == '(') {
                if (message.charAt(i + 1) == "(nik)".charAt(1) && message.charAt(i + 2) == "(nik)".charAt(2)) {
                    i += "(nik)".length() - 1;
                    s = new StringBuffer().append(s).append(playerName).toString();
                } else if (message.charAt(i + 1) == "(top)".charAt(1) && message.charAt(i + 2) == "(top)".charAt(2)) {
                    i += "(top)".length() - 1;
                    s = new StringBuffer().append(s)
                            .append(GameLoop.menuStrings[levelTitleKeys[levelIndex][0]]).append(" ")
                            .append(GameLoop.menuStrings[levelTitleKeys[levelIndex][1]]).toString();
                } else {
                    s = new StringBuffer().append(s).append(message.substring(i, i + 1)).toString();
                }
            } else {
                s = new StringBuffer().append(s).append(message.substring(i, i + 1)).toString();
            }
        }
        messageLines[0] = s;
        textWidth = 180;
        textFlags = 1;
        lineCount = Drawing.wrapText(lineStarts, messageLines, null, textWidth, 0, textFlags);
        textHeight = lineCount * 15;
        textX = 120;
        textY = messageTop + (messageHeight - textHeight >> 1);
    }

    /**
     * Uses the same placeholder replacement as layoutText, but with the inset geometry of
     * setMessage, so a tip fits beside the sprite that screen 29 draws at the timer ring's
     * position.
     */
    private static void layoutWrapped(String message) {
        lineStarts[0] = 0;
        String s = "";
        for (int i = 0; i < message.length(); i++) {
            if (message.charAt(i) == '(') {
                if (message.charAt(i + 1) == "(nik)".charAt(1) && message.charAt(i + 2) == "(nik)".charAt(2)) {
                    i += "(nik)".length() - 1;
                    s = new StringBuffer().append(s).append(playerName).toString();
                } else if (message.charAt(i + 1) == "(top)".charAt(1) && message.charAt(i + 2) == "(top)".charAt(2)) {
                    i += "(top)".length() - 1;
                    s = new StringBuffer().append(s)
                            .append(GameLoop.menuStrings[levelTitleKeys[levelIndex][0]]).append(" ")
                            .append(GameLoop.menuStrings[levelTitleKeys[levelIndex][1]]).toString();
                } else {
                    s = new StringBuffer().append(s).append(message.substring(i, i + 1)).toString();
                }
            } else {
                s = new StringBuffer().append(s).append(message.substring(i, i + 1)).toString();
            }
        }
        messageLines[0] = s;
        textWidth = 212 - iconHalf * 3;
        textFlags = 1;
        lineCount = Drawing.wrapText(lineStarts, messageLines, null, textWidth, 0, textFlags);
        textHeight = (lineCount - 1) * lineHeight;
        textX = 120 - (212 - textWidth >> 1);
        textY = messageTop + (messageHeight - textHeight >> 1);
    }

    /**
     * Advances one tick. It first applies any overlay change; while an overlay is open it only
     * runs the menu and returns. Otherwise it runs the current screen's logic, then the level 4
     * fuse, the score animation and the pause key check, in that order.
     */
    public static void updateFrame() {
        if (overlayChanged) {
            overlayChanged = false;
            activeOverlay = requestedOverlay;
            if (activeOverlay == 1) {
                Audio.stopMusic();
                // The vibration entry is included only when vibration is armed, and k counts the
                // entries actually placed, so the menu is opened with three or four items.
                GameScreens.activeFrames = new byte[mainMenuItems.length][];
                int k = 0;
                GameScreens.activeFrames[0] = mainMenuItems[0];
                k++;
                GameScreens.activeFrames[1] = mainMenuItems[1];
                k++;
                if (GameCanvas.vibrateArmed) {
                    GameScreens.activeFrames[2] = mainMenuItems[2];
                    k++;
                }
                GameScreens.activeFrames[k] = mainMenuItems[3];
                k++;
                Menu.openMenu(GameScreens.activeFrames, (short) 120, (short) 200,
                        0, k, 3, 1, 0, GameScreens.barWidth);
                Menu.menuVisible = true;
                // Entry 1 reflects whether music is on; entry 2, when present, is set from
                // vibrateEnabled with the opposite value.
                Menu.itemStates[1] = (byte) (Audio.musicEnabled ? 1 : 0);
                if (GameCanvas.vibrateArmed) {
                    Menu.setItemState(2, GameCanvas.vibrateEnabled ? 0 : 1);
                }
            } else if (activeOverlay == 2) {
                Menu.openMenu(pauseMenuItems, (short) 120, (short) 200, 0,
                        pauseMenuItems.length, 3, 1, 0, GameScreens.barWidth);
                Menu.menuVisible = false;
            } else if (activeOverlay == 0) {
                if (pauseStart != -1) {
                    pausedTime += System.currentTimeMillis() - pauseStart;
                }
                pauseStart = -1;
            }
        }
        // While an overlay is open, the screen logic below is frozen and only the menu reacts to
        // keys.
        if (activeOverlay != 0) {
            Menu.updateMenu();
            if (Menu.itemChosen) {
                int chosen = Menu.cursor;
                switch (activeOverlay) {
                    case 1:
                        // The first entry resumes the game; on the bomb screen the shared Menu is
                        // opened again on the hit choices, because the overlay replaced them. The
                        // last entry opens the quit prompt, and the toggle entries leave the menu
                        // open by clearing itemChosen.
                        if (chosen == 0) {
                            requestOverlay(0);
                            if (GameLoop.screen == 26) {
                                Menu.openMenu(hitsMenuItems, (short) 120,
                                        (short) 75, 0, hitsMenuItems.length,
                                        3, 1, 0, GameScreens.barWidth);
                            }
                        } else if (chosen == 2 + (GameCanvas.vibrateArmed ? 1 : 0)) {
                            requestOverlay(2);
                        } else {
                            Menu.itemChosen = false;
                        }
                        break;
                    // In the quit prompt, the first choice goes back to the options overlay and
                    // the second leaves for screen 65.
                    case 2:
                        switch (chosen) {
                            case 0:
                                requestOverlay(1);
                                break;
                            case 1:
                                GameLoop.requestScreen(65);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            // Toggling music also resets the track index to the last entry of Audio.tracks;
            // turning vibration on gives a 150 ms buzz as feedback.
            if (Menu.itemToggled) {
                if (Menu.cursor == 1) {
                    Audio.musicEnabled = Menu.itemStates[Menu.cursor] != 0;
                    Audio.musicTrack = Audio.tracks.length - 1;
                }
                if (GameCanvas.vibrateArmed && Menu.cursor == 2) {
                    GameCanvas.vibrateEnabled = !GameCanvas.vibrateEnabled;
                    if (GameCanvas.vibrateEnabled) {
                        GameCanvas.vibrate(150);
                    }
                    Loader.selectGroup(2);
                }
            }
            return;
        }
        switch (GameLoop.screen) {
            // Waits for card 3, the last one to start sliding because each card starts four
            // updates after the one before, to reach -240. A confirm key then starts the question
            // and charges the time spent here to the shared budget.
            case 1:
                if ((GameCanvas.consumeKey((byte) 4, true)
                        || GameCanvas.consumeKey((byte) 5, true)
                        || GameCanvas.consumeKey((byte) 14, true))
                        && itemOffsets[3] <= -240) {
                    GameLoop.requestScreen(2);
                    timeLeft -= elapsedTime;
                    elapsedTime = 0;
                }
                if (itemOffsets[3] <= -240) {
                    setMessage(new StringBuffer().append(GameLoop.menuStrings[0])
                                    .append(queueIndex + 1).toString(),
                            levelSharedBudget[levelIndex] == 1
                                    && levelShowsCounter[levelIndex][0] == 1);
                }
                break;
            // The cards slide in by halving: -240, -120, -60, -30, -15, -7, -3, -1, 0. Only when
            // card 3 reaches 0 does input open.
            case 2:
                if (itemOffsets[3] == 0) {
                    GameLoop.requestScreen(11);
                }
                break;
            case 5:
            case 13: {
                // Pours level 3's bonus time into timeLeft a tenth at a time: 6500 gives 650,
                // leaving 5850, and so on; once less than 10 is left, the rest is added at once.
                if (GameLoop.screen == 13 && pickCorrect
                        && (levelTimerType[levelIndex] == 1
                                || levelTimerType[levelIndex] == 5)) {
                    // hand the unused time back gradually
                    if (bonusLeft < 10) {
                        timeLeft += bonusLeft;
                        bonusLeft = 0;
                    } else {
                        timeLeft += bonusLeft / 10;
                        bonusLeft -= bonusLeft / 10;
                    }
                }
                // Stays on the verdict or reveal screen for 4000 ms measured with pausedTime
                // taken off, or until a confirm key is pressed.
                if (System.currentTimeMillis() - lastStateTime - pausedTime <= 4000
                        && !GameCanvas.consumeKey((byte) 4, true)
                        && !GameCanvas.consumeKey((byte) 5, true)
                        && !GameCanvas.consumeKey((byte) 14, true)) {
                    break;
                }
                boolean more = true;
                queueIndex++;
                // After the last question the next screen is 23, the end of the round, instead of
                // the next question's intro.
                if (queueIndex >= levelItemCounts[levelIndex]) {
                    more = false;
                }
                if (more) {
                    nextLevelState = 1;
                } else {
                    nextLevelState = 23;
                }
                // occasionally show one of four tips after an answer
                boolean showTip = false;
                // After a graded answer there is a random chance of a tip. Each kind shows at most
                // four tips, and a kind is only chosen while fewer than four have been shown, so
                // the search for an unshown tip index always finds one.
                if (GameCanvas.randomSigned(4) == 0 && GameLoop.screen == 13) {
                    if (pickCorrect) {
                        if (correctTips < 4) {
                            correctTips++;
                            tipIndex = GameCanvas.randomSigned(4);
                            while (tipsShown[0][tipIndex]) {
                                tipIndex = GameCanvas.randomSigned(4);
                            }
                            tipsShown[0][tipIndex] = true;
                            showTip = true;
                        }
                    } else if (wrongTips < 4) {
                        wrongTips++;
                        tipIndex = GameCanvas.randomSigned(4);
                        while (tipsShown[1][tipIndex]) {
                            tipIndex = GameCanvas.randomSigned(4);
                        }
                        tipsShown[1][tipIndex] = true;
                        showTip = true;
                    }
                }
                if (showTip) {
                    GameLoop.requestScreen(29);
                } else {
                    GameLoop.requestScreen(nextLevelState);
                }
                // These special cases are requested after the normal next screen: level 5 spins
                // the prize wheel after each correct answer, level 2 offers the gamble once the
                // score with its pending change reaches 200 and questions remain, and level 4 ends
                // the bomb round once hitStreak reaches maxHits.
                if (levelIndex == 5 && pickCorrect) {
                    GameLoop.requestScreen(24);
                }
                if (levelIndex == 2 && score + scoreDelta >= 200 && more) {
                    GameLoop.requestScreen(25);
                }
                if (levelIndex == 4 && hitStreak == maxHits) {
                    GameLoop.requestScreen(26);
                    hitStreak = 0;
                    // The defuse bonus depends on the hits chosen: two hits earn 250, three 500
                    // and four 700.
                    scoreDelta = defuseBonus[maxHits];
                    scoreAnimating = true;
                    animTick = 0;
                }
                // A stake lasts for one answer only, whatever the outcome.
                stakeActive = false;
                stake = 0;
                break;
            }
            case 11:
                if (!itemSelected) {
                    for (int i = 0; i < itemLeft.length; i++) {
                        if (GameCanvas.isDemoMode()) {
                            if (i == focusedItem) {
                                if (itemEnabled[focusedItem]) {
                                    itemSelected = true;
                                }
                            } else {
                                focusedItem = (byte) i;
                            }
                        }
                    }
                    // Keys 10 to 13 choose a card directly, if it is enabled.
                    if (GameCanvas.consumeKey((byte) 10, true) && itemEnabled[0]) {
                        focusedItem = 0;
                        itemSelected = true;
                    } else if (GameCanvas.consumeKey((byte) 11, true) && itemEnabled[1]) {
                        focusedItem = 1;
                        itemSelected = true;
                    } else if (GameCanvas.consumeKey((byte) 12, true) && itemEnabled[2]) {
                        focusedItem = 2;
                        itemSelected = true;
                    } else if (GameCanvas.consumeKey((byte) 13, true) && itemEnabled[3]) {
                        focusedItem = 3;
                        itemSelected = true;
                    } else if (GameCanvas.consumeKey((byte) 0, true)) {
                        // Adding 3 and masking with 3 steps the cursor back with wrap-around (0
                        // becomes 3); adding 1 steps forward (3 becomes 0).
                        focusedItem = (byte) (focusedItem + 3 & 3);
                    } else if (GameCanvas.consumeKey((byte) 1, true)) {
                        focusedItem = (byte) (focusedItem + 1 & 3);
                    } else if (!GameCanvas.consumeKey((byte) 4, true)
                            && !GameCanvas.consumeKey((byte) 5, true)
                            && !GameCanvas.consumeKey((byte) 14, true)
                            || !itemEnabled[focusedItem]) {
                        if (GameCanvas.consumeKey((byte) 9, true)
                                || GameCanvas.isDemoMode()) {
                            if (levelIndex == 1 && streak > 0) {
                                scoreAnimating = true;
                                scoreDelta = levelScoreTable[levelIndex][Math.min(streak,
                                        levelScoreTable[levelIndex].length - 1)];
                                animTick = 0;
                                streak = 0;
                            } else if (levelIndex == 4 && hitStreak >= maxHits) {
                                itemOffsets[3] = -240;
                                GameLoop.requestScreen(23);
                            }
                        }
                    } else {
                        itemSelected = true;
                    }
                }
                // Once a card is chosen, the clock stops and the game moves to the suspense
                // screen.
                if (itemSelected) {
                    chosenTicks++;
                    if (System.currentTimeMillis() - lastStateTime + pausedTime > 0) {
                        GameLoop.requestScreen(12);
                    }
                    break;
                }
                // Question time is wall time since the screen opened minus the time spent paused.
                elapsedTime = System.currentTimeMillis() - lastStateTime - pausedTime;
                switch (levelIndex) {
                    case 0:
                    case 1:
                    case 4:
                        // On shared-budget levels, running out ends the whole round: queueIndex
                        // jumps to the question count, so the timeout and reveal screens then see
                        // no questions left.
                        if (elapsedTime >= timeLeft) {
                            elapsedTime = timeLeft;
                            queueIndex = levelItemCounts[levelIndex];
                            GameLoop.requestScreen(14);
                        }
                        // Time is low when less than a quarter of the remaining budget is left;
                        // with 36000 ms left, that is below 9000 ms.
                        timeLow = timeLeft - elapsedTime < timeLeft >> 2;
                        break;
                    default:
                        if (elapsedTime >= levelTimeLimits[levelIndex]) {
                            elapsedTime = levelTimeLimits[levelIndex];
                            GameLoop.requestScreen(14);
                        }
                        timeLow = levelTimeLimits[levelIndex] - elapsedTime < levelTimeLimits[levelIndex] >> 2;
                        break;
                }
                // While time is low, a warning sound plays every 40 frames.
                if (GameLoop.frameCount % 40 == 0 && timeLow) {
                    Audio.playSound((byte) 9, 0);
                }
                // The value of a correct answer depends on the level's timer type. Type 0 is a
                // fixed value. Type 3 reads the streak ladder. Types 2 and 5 fall linearly with
                // time and are rounded down to tens: 400 after 3333 of 10000 ms gives 267, stored
                // as 260. Other types leave 0, so level 1 scores only through banking.
                pendingScore = 0;
                if (levelTimerType[levelIndex] == 0) {
                    pendingScore = levelScoreTable[levelIndex][0];
                } else if (levelTimerType[levelIndex] == 3) {
                    pendingScore = levelScoreTable[levelIndex][Math.min(streak,
                            levelScoreTable[levelIndex].length - 1)];
                } else if (levelTimerType[levelIndex] == 2
                        || levelTimerType[levelIndex] == 5) {
                    pendingScore = (int) (levelScoreTable[levelIndex][0]
                                    - levelScoreTable[levelIndex][0] * elapsedTime / levelTimeLimits[levelIndex]);
                    pendingScore = pendingScore / 10 * 10;
                    if (pendingScore < 0) {
                        pendingScore = 0;
                    }
                }
                if (levelIndex == 2 && stakeActive) {
                    pendingScore = stake;
                }
                break;
            case 12:
                if (System.currentTimeMillis() - lastStateTime - pausedTime > 1800) {
                    GameLoop.requestScreen(13);
                }
                break;
            case 14:
                if (System.currentTimeMillis() - lastStateTime - pausedTime > 1000) {
                    GameLoop.requestScreen(5);
                }
                break;
            // Nothing happens until the wipe-out finishes. The lit segment then moves to the next
            // free one every 100 ms on level 2, or every 1500 ms otherwise. A confirm key locks
            // the segment and stops the wheel; 2000 ms later a wipe starts, and when it is done
            // the round's questions are drawn.
            case 17:
                if (!GameLoop.wipeOut) {
                    if (spinning) {
                        int spinMs = levelIndex == 2 ? 100 : 1500;
                        if (System.currentTimeMillis() - lastStateTime > spinMs) {
                            roundCategories[0] = (roundCategories[0] + 1) % trianglePoints.length;
                            while (triangleLocked[roundCategories[0]] == 1) {
                                roundCategories[0] = (roundCategories[0] + 1) % trianglePoints.length;
                            }
                            lastStateTime = System.currentTimeMillis();
                        }
                        if (!GameCanvas.consumeKey((byte) 4, true)
                                && !GameCanvas.consumeKey((byte) 5, true)
                                && !GameCanvas.consumeKey((byte) 14, true)) {
                            break;
                        }
                        lastStateTime = System.currentTimeMillis();
                        triangleLocked[roundCategories[0]] = 1;
                        spinning = false;
                        break;
                    }
                    if (System.currentTimeMillis() - lastStateTime > 2000) {
                        GameLoop.wipeIn = true;
                    }
                    if (GameLoop.wipeDone) {
                        prepareQuestions();
                        GameLoop.requestScreen(22);
                    }
                }
                break;
            case 20:
                // The banner ends on a confirm key, or once the titles have slid more than 240
                // pixels past centre.
                if (GameCanvas.consumeKey((byte) 4, true)
                        || GameCanvas.consumeKey((byte) 5, true)
                        || GameCanvas.consumeKey((byte) 14, true)
                        || bannerOffsetX < -240) {
                    GameLoop.requestScreen(21);
                }
                break;
            case 21:
                // The cursor is reset on the frame the fade finishes, so typing starts when the
                // text first appears.
                if (panelTick == panelDuration) {
                    messageCursor = 0;
                }
                if (panelTick > panelDuration
                        && (GameCanvas.consumeKey((byte) 4, true)
                                || GameCanvas.consumeKey((byte) 5, true)
                                || GameCanvas.consumeKey((byte) 14, true))) {
                    // A key first finishes the typing, then shows the next message, and after the
                    // last one starts the wipe; when the wipe is done the level goes to
                    // nextStateOnEnd, which is the wheel for level 2 and a round start otherwise.
                    if (messageCursor < messageLines[0].length()) {
                        messageCursor = messageLines[0].length();
                    } else if (messageIndex < levelMessages[levelIndex].length - 1) {
                        messageCursor = 0;
                        messageIndex++;
                        if (messageIndex == levelMessages[levelIndex].length - 1) {
                            lastMessage = true;
                        }
                        layoutText(GameLoop.menuStrings[levelMessages[levelIndex][messageIndex]]);
                    } else {
                        GameLoop.wipeIn = true;
                    }
                }
                if (GameLoop.wipeDone) {
                    starRank = -1;
                    GameLoop.requestScreen(nextStateOnEnd[levelIndex]);
                }
                break;
            case 22:
                // When the wipe-out is over, play starts at the first question's intro; level 4
                // opens the hit choice first, and level 2 offers the gamble when the score is
                // already 200 or more.
                if (!GameLoop.wipeOut) {
                    GameLoop.requestScreen(1);
                    if (levelIndex == 4) {
                        GameLoop.requestScreen(26);
                        break;
                    }
                    if (levelIndex == 2 && score >= 200) {
                        GameLoop.requestScreen(25);
                    }
                }
                break;
            case 23:
                // After the cards have left, the round is counted. A campaign that has played its
                // rounds goes to the results text; otherwise a wipe starts, and when it is done,
                // single-level play repeats the wheel while rounds remain or leaves for screen 65,
                // and a campaign starts its next round.
                if (itemOffsets[3] <= -240 && !GameLoop.wipeIn) {
                    roundsPlayed++;
                    if (mode != 1 && targetCount <= roundsPlayed) {
                        GameLoop.requestScreen(30);
                    } else {
                        GameLoop.wipeIn = true;
                    }
                }
                if (GameLoop.wipeDone) {
                    if (mode == 1) {
                        if (nextStateOnEnd[levelIndex] != 22
                                && roundsPlayed < levelTargets[levelIndex]) {
                            GameLoop.requestScreen(nextStateOnEnd[levelIndex]);
                            break;
                        }
                        GameLoop.requestScreen(65);
                        break;
                    }
                    GameLoop.requestScreen(nextStateOnEnd[levelIndex]);
                }
                break;
            case 24:
                // After the wheel stops, it vibrates on tick 5 to match the white flash in paint,
                // and after 60 ticks goes on to the next question, or to the round end if none
                // remain.
                if (slotsStopped) {
                    stopTicks++;
                    if (stopTicks == 5) {
                        GameCanvas.vibrate(120);
                    }
                    if (stopTicks > 60) {
                        if (queueIndex >= levelItemCounts[levelIndex]) {
                            GameLoop.requestScreen(23);
                            break;
                        }
                        focusedItem = -1;
                        bestPoints = 0;
                        GameLoop.requestScreen(1);
                    }
                    break;
                }
                // A key stops the wheel, or on level 5 it stops by itself 5000 ms after it
                // started, with pauses allowed for.
                if (!GameCanvas.consumeKey((byte) 4, true)
                        && !GameCanvas.consumeKey((byte) 5, true)
                        && !GameCanvas.consumeKey((byte) 14, true)
                        && (System.currentTimeMillis() - (startTime + pausedTime) <= 5000
                                || levelIndex != 5)) {
                    break;
                }
                // The highlighted field's value is added to both scores, and each is clamped at
                // zero, so a -100 field cannot push a score below 0.
                score += slotScores[slotIndex];
                if (score < 0) {
                    score = 0;
                }
                totalScore += slotScores[slotIndex];
                if (totalScore < 0) {
                    totalScore = 0;
                }
                slotsStopped = true;
                break;
            case 25:
                // Stage 0 slides the cards out to the left by doubling each offset: 0 becomes -1,
                // then -2, -4 and so on to -256, each card starting four updates after the one
                // before. The menu opens once card 3 is past -240.
                if (gambleStage == 0) {
                    for (int i = 0; i < 4; i++) {
                        if (GameLoop.updateCount > i * 4) {
                            if (itemOffsets[i] == 0) {
                                itemOffsets[i] = -1;
                            } else if (itemOffsets[i] > -240) {
                                for (int a = 0; a < 1; a++) {
                                    itemOffsets[i] <<= 1;
                                }
                            }
                        }
                    }
                    if (itemOffsets[3] <= -240) {
                        gambleStage = 1;
                    }
                    break;
                }
                // Stage 1 runs the yes/no menu: the second choice opens the stake screen, and the
                // first goes back to the question intro with no stake.
                if (gambleStage == 1) {
                    if (Menu.phase == 0) {
                        Menu.updateMenu();
                        if (Menu.itemChosen) {
                            if (Menu.cursor == 1) {
                                gambleStage = 2;
                                break;
                            }
                            GameLoop.requestScreen(1);
                        }
                    }
                    break;
                }
                // Key repeat for the stake: a press acts at once, then repeats only after it has
                // been held longer than repeatDelay ticks.
                if (holdTicks == 0 || holdTicks > repeatDelay) {
                    if (GameCanvas.consumeKey((byte) 3, false)
                            || GameCanvas.consumeKey((byte) 15, false)
                            || GameCanvas.isDemoMode()) {
                        // Raising takes 200 first and then 100 at a time while more than 100 would
                        // remain; otherwise it stakes the whole score. With a score of 450 the
                        // stake goes 0, 200, 300, 400, 450.
                        if (score - stake > 100) {
                            if (stake == 0) {
                                stake += 200;
                            } else {
                                stake += 100;
                            }
                        } else {
                            stake = score;
                        }
                        if (stake > 9999) {
                            stake = 9999;
                        }
                    } else if (GameCanvas.consumeKey((byte) 2, false)
                            || GameCanvas.consumeKey((byte) 13, false)
                            || GameCanvas.isDemoMode()) {
                        // Lowering takes 100 at a time, but 200 drops straight to 0, and 100 or
                        // less becomes 0: 450 gives 350, 250, 150, 50, 0.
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
                }
                holdTicks++;
                if (!GameCanvas.consumeKey((byte) 3, false)
                        && !GameCanvas.consumeKey((byte) 15, false)
                        && !GameCanvas.consumeKey((byte) 2, false)
                        && !GameCanvas.consumeKey((byte) 13, false)) {
                    holdTicks = 0;
                }
                if (!GameCanvas.consumeKey((byte) 4, true)
                        && !GameCanvas.consumeKey((byte) 5, true)
                        && !GameCanvas.consumeKey((byte) 14, true)) {
                    break;
                }
                // Confirming with a stake above zero puts it in play for the next answer.
                if (stake > 0) {
                    stakeActive = true;
                }
                GameLoop.requestScreen(1);
                break;
            case 26:
                if (Menu.phase == 0) {
                    Menu.updateMenu();
                    // Choice c means c + 2 hits are needed, and the fuse gets 8000 + 2000 * c ms
                    // plus the time already on the clock. For example, the middle choice needs
                    // three hits with 10000 ms plus elapsed.
                    if (Menu.itemChosen) {
                        GameLoop.requestScreen(1);
                        maxHits = Menu.cursor + 2;
                        fuseTime = 8000 + 2000 * Menu.cursor + elapsedTime;
                        fuseTimeStart = fuseTime;
                    }
                }
                // The shared budget keeps running while the hit choice is open; if it runs out,
                // the round ends.
                elapsedTime = System.currentTimeMillis() - lastStateTime - pausedTime;
                if (elapsedTime >= timeLeft) {
                    elapsedTime = timeLeft;
                    itemOffsets[3] = -240;
                    GameLoop.requestScreen(23);
                }
                break;
            case 29:
                if (!GameCanvas.consumeKey((byte) 4, true)
                        && !GameCanvas.consumeKey((byte) 5, true)
                        && !GameCanvas.consumeKey((byte) 14, true)) {
                    break;
                }
                // A key first reveals the whole tip, because paint shows two characters per
                // revealChars step; a second key continues to the screen saved in nextLevelState.
                if (revealChars * 2 < messageLines[0].length()) {
                    revealChars = messageLines[0].length();
                    break;
                }
                GameLoop.requestScreen(nextLevelState);
                break;
            case 30:
                if (!GameCanvas.consumeKey((byte) 4, true)
                        && !GameCanvas.consumeKey((byte) 5, true)
                        && !GameCanvas.consumeKey((byte) 14, true)) {
                    break;
                }
                // GameLoop.updateCount serves as the typing cursor here: a key finishes the
                // current line, moves to the next message, and once the slide-in is done opens the
                // results screen.
                if (GameLoop.updateCount < messageLines[0].length()) {
                    GameLoop.updateCount = messageLines[0].length();
                    break;
                }
                if (messageIndex < resultMessages.length - 1) {
                    GameLoop.updateCount = 0;
                    messageIndex++;
                    if (messageIndex == resultMessages.length - 1) {
                        lastMessage = true;
                    }
                    layoutText(GameLoop.menuStrings[resultMessages[messageIndex]]);
                    break;
                }
                if (slideOffset == 0) {
                    GameLoop.requestScreen(31);
                }
                break;
            case 31: {
                animFrame++;
                colorTop = stateColors[currentColorSet][0];
                colorBottom = stateColors[currentColorSet][1];
                boolean ranked = false;
                if (mode == 0 && starRank > -1) {
                    ranked = true;
                }
                // Phases 0 and 2 slide the title up 8 pixels per frame from 263 to 50, taking 27
                // frames. Phase 1 holds for 40 frames and then sends the title back to the bottom.
                // Phase 3 blends the colours over 40 frames, from white when a star was earned or
                // to grey when none was. Phase 4 opens the panel, and phase 5 shows the first-star
                // notice.
                if (animPhase == 0 || animPhase == 2) {
                    slideY -= 8;
                    if (slideY < 50) {
                        slideY = 50;
                        animFrame = 0;
                        animPhase++;
                    }
                } else if (animPhase == 1 || animPhase == 3) {
                    if (animFrame < 40) {
                        if (animPhase == 3) {
                            if (ranked) {
                                colorTop = Drawing.blendColor(16777215,
                                        stateColors[currentColorSet][0],
                                        255 * animFrame / 40);
                                colorBottom = Drawing.blendColor(16777215,
                                        stateColors[currentColorSet][1],
                                        255 * animFrame / 40);
                            } else {
                                colorTop = Drawing.blendColor(stateColors[currentColorSet][0],
                                        3355443, 255 * animFrame / 40);
                                colorBottom = Drawing.blendColor(stateColors[currentColorSet][1],
                                        3355443, 255 * animFrame / 40);
                            }
                        }
                    } else {
                        if (animPhase == 1) {
                            slideY = 263;
                            animFrame = 0;
                            animPhase++;
                        }
                        if (animPhase == 3 && !ranked) {
                            colorTop = 3355443;
                            colorBottom = 3355443;
                        }
                        if (animPhase == 3 && animFrame > 40) {
                            animFrame = 0;
                            animPhase = 4;
                        }
                    }
                }
                if (animPhase > 3 && !ranked) {
                    colorTop = 3355443;
                    colorBottom = 3355443;
                }
                // In phase 4, input starts ten frames in. Confirm shows the first-star notice when
                // one was just earned and otherwise starts the wipe; the left and right keys turn
                // pages with wrap-around.
                if (!GameLoop.wipeIn && animPhase == 4) {
                    if (animFrame > 10) {
                        if (GameCanvas.consumeKey((byte) 4, true)
                                || GameCanvas.consumeKey((byte) 5, true)
                                || GameCanvas.consumeKey((byte) 14, true)) {
                            if (starRank > -1 && GameScene.newRecord) {
                                animFrame = 0;
                                animPhase = 5;
                            } else {
                                GameLoop.wipeIn = true;
                            }
                        }
                        if (GameCanvas.consumeKey((byte) 2, true)
                                || GameCanvas.consumeKey((byte) 13, true)
                                || GameCanvas.isDemoMode()) {
                            pageIndex = (pageIndex - 1 + pageLayouts[mode].length) % pageLayouts[mode].length;
                        } else if (GameCanvas.consumeKey((byte) 3, true)
                                || GameCanvas.consumeKey((byte) 15, true)
                                || GameCanvas.isDemoMode()) {
                            pageIndex = (pageIndex + 1) % pageLayouts[mode].length;
                        }
                    }
                    // The panel grows over six frames; after that resultPanelFrames counts the
                    // frames it has been fully open, and drawResultPage uses it to reveal one row
                    // per frame.
                    resultPanelStep = Math.min(animFrame, 6);
                    if (resultPanelStep == 6) {
                        resultPanelFrames++;
                    }
                    resultPanelW = 180 * resultPanelStep / 6;
                    resultPanelH = 226 * resultPanelStep / 6;
                }
                if (!GameLoop.wipeIn && animPhase == 5 && animFrame > 10
                        && (GameCanvas.consumeKey((byte) 4, true)
                                || GameCanvas.consumeKey((byte) 5, true)
                                || GameCanvas.consumeKey((byte) 14, true))) {
                    GameLoop.wipeIn = true;
                }
                // After the wipe, single-level play leaves for screen 65. A campaign marks the
                // level as reached and moves to the next level when a star was earned, or
                // otherwise leaves for screen 65.
                if (GameLoop.wipeDone) {
                    if (mode == 1) {
                        GameLoop.requestScreen(65);
                        break;
                    }
                    if (starRank > -1) {
                        GameScreens.labelsReached[currentLevel] = true;
                    }
                    if (GameLoop.screen == 31) {
                        if (starRank > -1) {
                            GameLoop.requestScreen(19);
                            currentLevel++;
                            break;
                        }
                        GameLoop.requestScreen(65);
                    }
                }
                break;
            }
            case 33:
                if (GameCanvas.consumeKey((byte) 4, true)
                        || GameCanvas.consumeKey((byte) 5, true)
                        || GameCanvas.consumeKey((byte) 14, true)) {
                    if (messageCursor < messageLines[0].length()) {
                        messageCursor = messageLines[0].length();
                    } else if (messageIndex < newGameMessages.length - 1) {
                        messageCursor = 0;
                        messageIndex++;
                        if (messageIndex == newGameMessages.length - 1) {
                            lastMessage = true;
                        }
                        layoutText(GameLoop.menuStrings[newGameMessages[messageIndex]]);
                    } else {
                        GameLoop.wipeIn = true;
                    }
                }
                if (GameLoop.wipeDone) {
                    GameLoop.requestScreen(19);
                }
                break;
            case 50:
                if (GameCanvas.consumeKey((byte) 4, true)
                        || GameCanvas.consumeKey((byte) 5, true)
                        || GameCanvas.consumeKey((byte) 14, true)) {
                    // A key finishes the line, moves through the ending messages, and after the
                    // last one starts the header moving by pushing slideX past 120.
                    if (GameLoop.updateCount < messageLines[0].length()) {
                        GameLoop.updateCount = messageLines[0].length();
                    } else if (messageIndex < creditMessages.length - 1) {
                        GameLoop.updateCount = 0;
                        messageIndex++;
                        if (messageIndex == creditMessages.length - 1) {
                            lastMessage = true;
                        }
                        layoutText(GameLoop.menuStrings[creditMessages[messageIndex]]);
                    } else {
                        slideX++;
                    }
                }
                // Once past 120, the header accelerates by a third of its distance plus one each
                // tick (121, 122, 123, 125, 127 and so on), and leaving past 270 ends the
                // sequence.
                if (slideX > 120) {
                    slideX += (slideX - 120) / 3 + 1;
                    if (slideX > 270) {
                        GameLoop.requestScreen(65);
                    }
                }
                break;
            default:
                break;
        }
        if (levelIndex == 4) {
            if (flameStage == 0) {
                if (GameLoop.screen == 11) {
                    // The lit fuse length shrinks in step with fuse time used. With a 200 pixel
                    // flame sprite 20 pixels high, 180 pixels of fuse are available, and with 4000
                    // of 10000 ms used, 108 remain. At zero the bomb explodes, costs 200 points
                    // and empties the time budget.
                    flameOffset = (int) ((flameW - flameH) * (fuseTime - elapsedTime) / fuseTimeStart);
                    if (flameOffset <= 0) {
                        flameTicks = 0;
                        flameSize = 20;
                        flameRate = 20;
                        flameStage = 1;
                        scoreDelta = -200;
                        scoreAnimating = true;
                        animTick = 0;
                        GameCanvas.vibrate(240);
                        if (levelIndex == 4) {
                            timeLeft = 0;
                        }
                    }
                }
            } else if (flameStage == 1) {
                // The explosion grows by a rate that drops by one each tick: from 20, it peaks at
                // 230 after about 20 ticks and falls to -1 on tick 42, where paint stops drawing
                // it.
                flameSize += flameRate;
                flameRate--;
                flameTicks++;
            }
        }
        if (scoreAnimating) {
            animTick++;
            // The score box jumps twice, on ticks 20 and 21, by a quarter of the box height each
            // time, and the decay below lowers it one pixel per tick.
            if (animTick == 1) {
                bounceOffset = 0;
            }
            if (animTick == 20) {
                score += scoreDelta;
                totalScore += scoreDelta;
                bounceOffset += scoreBoxH >> 2;
                scoreDelta = 0;
                if (score < 0) {
                    score = 0;
                }
                if (totalScore < 0) {
                    totalScore = 0;
                }
            } else if (animTick == 21) {
                bounceOffset += scoreBoxH >> 2;
                scoreAnimating = false;
            }
        }
        if (bounceOffset > 0) {
            bounceOffset--;
        }
        // The pause key opens the options overlay only on screens that allow it and never during a
        // wipe; the answer, bomb and wheel screens also record when the pause started, so the time
        // can be added to pausedTime.
        if (GameCanvas.consumeKey((byte) 6, true)
                && pauseAllowed
                && !GameLoop.wipeOut && !GameLoop.wipeIn && !GameLoop.wipeDone) {
            requestOverlay(1);
            if (GameLoop.screen == 11
                    || GameLoop.screen == 26
                    || GameLoop.screen == 24) {
                pauseStart = System.currentTimeMillis();
            }
        }
    }

    /**
     * Draws the overlay menu over layer 45 while one is open, or otherwise the current screen,
     * then the soft keys. Each branch sets GameLoop.pendingScreen and queuedScreen; the second one
     * is shown only when the state accepts the pause key. Several branches also advance their
     * animation counters, so those animations move at the paint rate.
     */
    public static void paintScene(Graphics g) {
        if (activeOverlay != 0) {
            GameScreens.drawLayers(g, 45);
            if (activeOverlay == 1) {
                Drawing.drawText(g, 1, GameLoop.menuStrings[103], 120, 149, 0, 3,
                        -1);
            } else if (activeOverlay == 2) {
                Drawing.drawText(g, 1, GameLoop.hintStrings[50], 120, 149, 0, 3,
                        -1);
            }
            Menu.paintMenu(g);
        } else if (GameLoop.screen == 20) {
            fillClipRect(g, panelX, panelY, panelW, panelH,
                    stateColors[currentColorSet][0]);
            // Banner colours: type 0 ramps up between ticks 16 and 20 and then lets the two values
            // converge, ending at 255 on tick 32. Type 1 eases toward 255 by a quarter of the gap
            // plus one. Type 2 pulses between 215 and 255 over a 40-frame cycle.
            switch (bannerType) {
                case 0:
                    if (bannerTick > 15 && bannerTick <= 20) {
                        bannerColorA = (bannerTick - 15) * 86;
                        bannerColorB = 82;
                        break;
                    }
                    if (bannerTick > 20) {
                        int oldColorA = bannerColorA;
                        int oldColorB = bannerColorB;
                        if (bannerColorA != bannerColorB) {
                            int diff = (bannerColorA - bannerColorB) / 5;
                            bannerColorA = oldColorB + diff;
                            bannerColorB = oldColorA - diff;
                            if (bannerTick == 32) {
                                bannerColorB = 255;
                                bannerColorA = 255;
                            }
                        }
                    }
                    break;
                case 1:
                    if (bannerTick > 10 && bannerColorA < 255) {
                        bannerColorA += (255 - bannerColorA) / 4 + 1;
                    }
                    bannerColorB = bannerColorA;
                    break;
                case 2:
                    if (GameLoop.frameCount % 40 < 20) {
                        bannerColorA = 215 + GameLoop.frameCount % 20 * 2;
                    } else {
                        bannerColorA = 255 - GameLoop.frameCount % 20 * 2;
                    }
                    bannerColorB = bannerColorA;
                    break;
                case 3:
                    bannerX = bannerSpeed;
                    break;
                default:
                    break;
            }
            bannerSpeed += 2;
            // The titles slide in until they reach centre, hold until tick 42, then slide out the
            // other way with the speed built up again from zero.
            if (introPhase == 0 || introPhase == 2) {
                bannerOffsetX -= bannerSpeed;
            }
            if (introPhase == 0 && bannerOffsetX < 0) {
                bannerOffsetX = 0;
                introPhase = 1;
            }
            if (introPhase == 1 && bannerTick > 42) {
                introPhase = 2;
                bannerSpeed = 0;
            }
            Drawing.drawSprite(levelBadges[levelIndex], bannerX, bannerY, 0,
                    0);
            Drawing.drawText(g, 3, topLabel, 120 + bannerOffsetX, 30, 0, 3,
                    -1);
            Drawing.drawText(g, 3, bottomLabel, 120 - bannerOffsetX, 270, 0,
                    3, -1);
            bannerTick++;
            GameLoop.pendingScreen = 9;
            GameLoop.queuedScreen = 13;
        } else if (GameLoop.screen == 21) {
            GameScreens.drawLayers(g, 5);
            // The frame thickness scales with the board height: 375 high gives 18 pixels, and the
            // final 225 gives 11.
            int border = panelH * 15 / 300;
            drawBoard(g, panelX, panelY, panelW, panelH, border);
            // For the first panelDuration frames the board fades to grey while the header slides
            // in; after that the message types out one character per painted frame.
            if (panelTick++ < panelDuration) {
                int color = Drawing.blendColor(
                        stateColors[currentColorSet][0],
                        3355443, 255 * panelTick / panelDuration);
                fillClipRect(g, panelX, panelY, panelW, panelH, color);
                drawHeader(slideX - slideRemaining, 300);
            } else {
                g.setColor(3355443);
                g.fillRect(panelX, panelY, panelW, panelH);
                Drawing.drawWrappedText(g, lineStarts, messageLines, null,
                        panelX + 12, panelY + 12, panelW - 24, 0, 1,
                        15, 20, messageCursor++, false, true);
                drawHeader(slideX, 300);
            }
            if (slideRemaining > 0) {
                // The header's remaining distance shrinks by a quarter plus one each frame,
                // starting from 360.
                slideRemaining -= slideRemaining / 4 + 1;
            }
            if (panelShrink > 0) {
                int step = panelShrink / 6 + 1;
                panelX += step;
                panelY += step;
                panelW -= step * 2;
                panelH -= step * 2;
                panelShrink -= step;
            }
            GameLoop.pendingScreen = -1;
            if (panelTick > panelDuration) {
                if (!lastMessage) {
                    GameLoop.pendingScreen = 12;
                } else {
                    GameLoop.pendingScreen = 9;
                }
            }
            GameLoop.queuedScreen = 13;
        } else if (GameLoop.screen == 33) {
            GameScreens.drawLayers(g, 21);
            drawHeader(slideX, headerY);
            Drawing.drawWrappedText(g, lineStarts, messageLines, null, 120,
                    18, 180, 0, 1, 15, 3, messageCursor++, true, false);
            if (lastMessage) {
                GameLoop.pendingScreen = 9;
                GameLoop.queuedScreen = 13;
            } else {
                GameLoop.pendingScreen = 12;
                GameLoop.queuedScreen = 13;
            }
        } else if (GameLoop.screen == 30) {
            // The transition moves slideOffset from 240 to 0, slowly at first (240 to 239 to 238),
            // then faster past the middle (120 becomes 79). The old screen slides off to the right
            // while the new one comes in from the left, with a dark bar drawn at the seam.
            if (slideOffset > 0) {
                if (slideOffset > 120) {
                    slideOffset -= (240 - slideOffset) / 3 + 1;
                } else {
                    slideOffset -= slideOffset / 3 + 1;
                }
                drawBackground(g, 240 - slideOffset, 162);
            } else {
                slideOffset = 0;
            }
            drawBackground(g, -slideOffset, 17);
            g.setColor(153);
            g.fillRect(240 - slideOffset - 4, 0, 5, 282);
            drawHeader(120 - slideOffset, 270);
            Drawing.drawWrappedText(g, lineStarts, messageLines, null, 120,
                    37, 180, 0, 1, 15, 3, GameLoop.updateCount, true,
                    false);
            if (lastMessage) {
                GameLoop.pendingScreen = 9;
                GameLoop.queuedScreen = 13;
            } else {
                GameLoop.pendingScreen = 12;
                GameLoop.queuedScreen = 13;
            }
        } else if (GameLoop.screen == 31) {
            // The same easing in the other direction: the previous page leaves to the left while
            // the result page enters from the right.
            if (slideOffset > 0) {
                if (slideOffset > 120) {
                    slideOffset -= (240 - slideOffset) / 3 + 1;
                } else {
                    slideOffset -= slideOffset / 3 + 1;
                }
                drawBackground(g, slideOffset - 240, 17);
                drawHeader(slideOffset - 240 + 120, 270);
            } else {
                slideOffset = 0;
            }
            g.setColor(153);
            g.fillRect(slideOffset - 4, 0, 5, 282);
            fillClipRect(g, slideOffset, 0, 240, 300, colorTop);
            // Phases 0 and 1 show the score label and the score; later phases show the star sprite
            // for the rank reached, or a no-star text.
            if (animPhase != 0 && animPhase != 1) {
                if (starRank > -1) {
                    Drawing.drawSprite(60 + starRank,
                            slideOffset + 120, slideY, 0, 0);
                } else {
                    Drawing.drawText(g, 2, GameLoop.menuStrings[5],
                            slideOffset + 120, slideY, 0, 3, -1);
                }
            } else {
                Drawing.drawText(g, 1, GameLoop.menuStrings[9],
                        slideOffset + 120, slideY - 1, 0, 65, -1);
                Drawing.drawText(g, 1, String.valueOf(score),
                        slideOffset + 120, slideY + 1, 0, 17, -1);
            }
            drawBackground(g, slideOffset, 96);
            if (animPhase == 4 && resultPanelStep > 0) {
                drawPanel(g, 30, 37, resultPanelW, resultPanelH);
                if (resultPanelStep == 6) {
                    drawResultPage(g, 45, 37 + (Drawing.fontSpacings[0] << 1),
                            195, 263 - (Drawing.fontSpacings[0] << 1),
                            mode, pageIndex, resultPanelFrames);
                }
            }
            if (animPhase == 5) {
                // The notice box grows with the frame count over six frames before its title and
                // reward text are drawn.
                int boxH = 100 + (Drawing.fontSpacings[1] << 1);
                int boxY = 150 - (boxH >> 1);
                if (animFrame < 6) {
                    drawPanel(g, 3, boxY, 234 * animFrame / 6, boxH * animFrame / 6);
                } else {
                    drawPanel(g, 3, boxY, 234, boxH);
                    Drawing.drawText(g, 1, GameLoop.menuStrings[122],
                            120, 100 + Drawing.fontSizes[0] / 2, 0, 3, -1);
                    Drawing.drawWrappedText(g, rewardLineStarts, GameLoop.menuStrings,
                            null, 120, 150, 180, 0, 1, 15, 3, -1, false,
                            true);
                }
            }
            if ((animPhase == 4 || animPhase == 5) && animFrame >= 6) {
                GameLoop.pendingScreen = 9;
            }
            GameLoop.queuedScreen = 13;
        } else if (GameLoop.screen == 50) {
            drawBackground(g, 0, 13);
            GameLoop.pendingScreen = 9;
            GameLoop.queuedScreen = -1;
            drawHeader(slideX, 300);
            if (slideX == 120) {
                Drawing.drawWrappedText(g, lineStarts, messageLines, null, 120,
                        37, 180, 0, 1, 15, 3, GameLoop.updateCount, true, false);
            }
        } else if (GameLoop.screen == 17) {
            GameScreens.drawLayers(g, 17);
            int wheelX = 120 - Drawing.glyphMetrics[39][5];
            int wheelY = 141 - Drawing.glyphMetrics[39][6];
            // The wheel is a fan of triangles from the centre to consecutive corner points; used
            // segments take their darker colour, and the current segment is lit every frame while
            // spinning and every other frame once stopped.
            for (int i = 0; i < trianglePoints.length; i++) {
                g.setColor(triangleColors[i][triangleLocked[i]]);
                if (i == roundCategories[0] && (spinning
                        || !spinning && GameLoop.frameCount % 2 == 0)) {
                    g.setColor(15396420);
                }
                g.fillTriangle(wheelX + wheelCentre[0], wheelY + wheelCentre[1],
                        wheelX + trianglePoints[i][0], wheelY + trianglePoints[i][1],
                        wheelX + trianglePoints[(i + 1) % trianglePoints.length][0],
                        wheelY + trianglePoints[(i + 1) % trianglePoints.length][1]);
            }
            Drawing.drawSprite(39, 120, 141, 0, 0);
            drawPanel(g, 10, 243, 220, 30);
            Drawing.drawText(g, 1, GameLoop.menuStrings[92 + roundCategories[0]],
                    20, 259, 0, 6, -1);
            drawHeader(240 - Drawing.glyphMetrics[63][3] + 35, 300);
            GameLoop.pendingScreen = 9;
            GameLoop.queuedScreen = 13;
        } else if (GameLoop.screen == 24) {
            fillClipRect(g, 0, 0, 240, 300, stateColors[currentColorSet][0]);
            // drawScoreBox reads playerSlot, so it is set to each field's colour in turn and put
            // back afterwards.
            int originalSlot = playerSlot;
            for (int i = 0; i < fieldPositions.length; i++) {
                playerSlot = slotColors[i];
                drawScoreBox(g, fieldPositions[i][0], fieldPositions[i][1], false);
                if (!slotsStopped) {
                    drawPanel(g, fieldPositions[i][0] - (GameScreens.portraitSize >> 1),
                            fieldPositions[i][1] + 25 - (Drawing.fontSpacings[1] >> 1), GameScreens.portraitSize,
                            Drawing.fontSpacings[1]);
                    Drawing.drawText(g, 1, String.valueOf(slotScores[i]),
                            fieldPositions[i][0],
                            fieldPositions[i][1] + 25, 0, 3, -1);
                }
            }
            playerSlot = originalSlot;
            if (!slotsStopped) {
                // Shows the remaining time as seconds and hundredths, each with two digits: 3456
                // ms gives "03:45". The characters are drawn one at a time at the width of "0", so
                // the text does not shift as digits change.
                long rem = 5000 - (System.currentTimeMillis() - startTime) + pausedTime;
                String s1 = rem > 0 ? new StringBuffer().append("0").append(rem / 1000).toString() : "00";
                int csec = (int) (rem > 0 ? rem % 1000 / 10 : 0);
                String s2 = csec < 10 ? new StringBuffer().append("0").append(csec).toString() : String.valueOf(csec);
                String t = new StringBuffer().append(s1).append(":").append(s2).toString();
                int w = Drawing.measureText(1, "0", 0);
                drawPanel(g, 60, 275, 120, Drawing.fontSizes[1]);
                for (int i = 0; i < t.length(); i++) {
                    Drawing.drawText(g, 1, t.substring(i, i + 1),
                            120 - w * 2 + w * i,
                            275 + (Drawing.fontSizes[1] >> 1), 0, 3, -1);
                }
            }
            if (!slotsStopped) {
                // The highlight moves every third painted frame; updateFrame pays out whichever
                // field paint last highlighted.
                if (GameLoop.frameCount % 3 == 0) {
                    slotIndex = (slotIndex + 1) % fieldPositions.length;
                }
                Drawing.drawSprite(45, fieldPositions[slotIndex][0],
                        fieldPositions[slotIndex][1], 0, 0);
                GameLoop.pendingScreen = 9;
                GameLoop.queuedScreen = 13;
            } else {
                int px = fieldPositions[slotIndex][0];
                int py = fieldPositions[slotIndex][1];
                // After the stop, the prize sprite shrinks from a large scale (1256 at ticks 0 and
                // 1, 506 at tick 4), the screen flashes white on tick 5, and then the field value
                // floats up while its sprite drifts down.
                if (stopTicks < 5) {
                    Drawing.drawSpriteScaled(43, px, py,
                            256 + 1000 / Math.max(1, stopTicks),
                            256 + 1000 / Math.max(1, stopTicks), 255, 0);
                } else if (stopTicks == 5) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, 240, 300);
                } else {
                    Drawing.drawSprite(41, px, py, 0, 0);
                    if (GameLoop.frameCount % 30 < 20) {
                        Drawing.drawSprite(44, px, py, 0, 0);
                    }
                    int drift = 0;
                    if (stopTicks > 2) {
                        drift = 0 + (stopTicks - 2 >> 1);
                    }
                    Drawing.drawSprite(42, px, py + drift, 0, 0);
                    Drawing.drawText(g, 2,
                            String.valueOf(slotScores[slotIndex]), px, py - 18 - (stopTicks >> 1), 0, 3, -1);
                }
                GameLoop.pendingScreen = -1;
                GameLoop.queuedScreen = 13;
            }
        } else if (GameLoop.screen != 19) {
            boolean allDone = false;
            // Once all questions are used, the message panel, the timer ring and the bottom bar
            // follow card 0 off-screen during the round-end slide.
            if (queueIndex >= levelItemCounts[levelIndex]) {
                allDone = true;
            }
            drawBackground(g, 0, 162);
            drawPanel(g, 7, messageTop + (allDone ? itemOffsets[0] : 0), 225, messageHeight);
            if (Drawing.hudImages[0] != null) {
                // Chooses the message's blink flag for this screen; a value of -1 hides the
                // message for that frame.
                short blinkFlag;
                if (GameLoop.screen == 1) {
                    blinkFlag = messageBlinkFrames[GameLoop.frameCount % messageBlinkFrames.length];
                } else if (GameLoop.screen != 2 && GameLoop.screen != 11) {
                    if (GameLoop.updateCount > 1 && GameLoop.screen != 29) {
                        if (GameLoop.updateCount != 2
                                && (GameLoop.screen == GameLoop.targetScreen || GameLoop.screen == 2)) {
                            if (GameLoop.screen != 3 && GameLoop.screen != 2) {
                                blinkFlag = 0;
                            } else {
                                blinkFlag = 512;
                            }
                        } else {
                            blinkFlag = 256;
                        }
                    } else {
                        blinkFlag = -1;
                    }
                } else {
                    blinkFlag = 0;
                }
                if (blinkFlag >= 0) {
                    Drawing.drawWrappedText(g, lineStarts, messageLines, null,
                            textX, textY, textWidth, 0, textFlags, lineHeight, 3 | blinkFlag, -1, false, false);
                }
            }
            // Shared-budget levels show a ring with no label for the whole round; the others show
            // the seconds left on the question only while it is being set up or answered.
            if (levelShowsCounter[levelIndex][0] == 1) {
                if (levelSharedBudget[levelIndex] == 1) {
                    drawTimerRing(g, "", 203,
                            50 + (allDone ? itemOffsets[0] : 0), 1653618, 4621287,
                            (int) (timeLeft - elapsedTime), (int) timeTotal);
                } else if (GameLoop.screen == 2 || GameLoop.screen == 11) {
                    drawTimerRing(g, String.valueOf((levelTimeLimits[levelIndex] - elapsedTime) / 1000), 203, 50,
                            1653618, 4621287, (int) (levelTimeLimits[levelIndex] - elapsedTime),
                            levelTimeLimits[levelIndex]);
                }
            }
            if (GameLoop.screen == 13) {
                // The verdict blinks: it is hidden two frames out of every six and not shown at
                // all for the first five frames.
                if (GameLoop.frameCount > 4 && GameLoop.frameCount % 6 > 1) {
                    if (levelShowsCounter[levelIndex][0] == 1 && levelSharedBudget[levelIndex] == 1) {
                        Drawing.drawText(g, 1, GameLoop.menuStrings[pickCorrect ? 2 : 3],
                                120 - (iconHalf * 3 >> 1), messageTop + (messageHeight >> 1), 3, 3, -1);
                    } else {
                        Drawing.drawText(g, 2, GameLoop.menuStrings[pickCorrect ? 2 : 3],
                                120, messageTop + (messageHeight >> 1), 3, 3, -1);
                    }
                }
            } else if (GameLoop.screen == 29) {
                // A tip reveals two more characters on each painted frame.
                revealChars++;
                if (tipPhase == 0) {
                    Drawing.drawSprite(64, 203, 50, 0, 0);
                    Drawing.drawWrappedText(g, lineStarts, messageLines, null,
                            textX, textY, textWidth, 0, textFlags, lineHeight,
                            3, revealChars * 2, false, false);
                } else {
                    Drawing.drawSpriteScaled(64, 203, 50, 256, 256 - revealChars * 26,
                            255, 0);
                }
            }
            if (GameLoop.screen != 22) {
                int rowY = rowTop;
                for (int i = 0; i < 4; i++) {
                    // slide the cards in or out
                    if ((GameLoop.screen == 2 || GameLoop.screen == 1
                            || GameLoop.screen == 23) && GameLoop.updateCount > i * 4) {
                        if (GameLoop.screen == 2) {
                            for (int a = 0; a < 1; a++) {
                                itemOffsets[i] /= 2;
                            }
                        } else if (queueIndex > 0) {
                            if (itemOffsets[i] == 0) {
                                itemOffsets[i] = -1;
                            } else if (itemOffsets[i] > -240) {
                                for (int a = 0; a < 1; a++) {
                                    itemOffsets[i] <<= 1;
                                }
                            }
                        }
                    }
                    short flag = 256;
                    boolean highlighted = false;
                    // The suspense screen blinks the chosen card; the verdict screen shows the
                    // correct card's text and highlights the chosen card, blinking it every other
                    // frame when it is also the correct one.
                    if (GameLoop.screen == 12) {
                        if (focusedItem == i) {
                            flag = cardBlinkFrames[GameLoop.frameCount % cardBlinkFrames.length];
                        }
                        highlighted = true;
                    } else if (GameLoop.screen == 13) {
                        if (slotPermutation[i] == 0) {
                            flag = 0;
                            highlighted = true;
                        }
                        if (focusedItem == i
                                && (!highlighted || highlighted && GameLoop.frameCount % 2 == 0)) {
                            flag = 512;
                        }
                    } else {
                        flag = focusedItem == i ? (short) 512 : (short) 0;
                        highlighted = focusedItem == i;
                    }
                    // Hit boxes are recorded even on screens where the cards are not drawn.
                    itemLeft[i] = itemOffsets[i];
                    itemTop[i] = rowY;
                    itemRight[i] = itemOffsets[i] + 163;
                    itemBottom[i] = rowY + rowHeight;
                    // The gamble and bomb choice screens hide the cards, and the row position does
                    // not advance.
                    if (GameLoop.screen != 26 && GameLoop.screen != 25) {
                        drawCard(g, itemOffsets[i], rowY, i, highlighted);
                        if (flag >= 0) {
                            // Answer text comes from entry questionEntry + 1 + the card's answer
                            // index, so the correct answer is always entry +1.
                            Drawing.drawText(g, 0,
                                    GameLoop.stringTable[roundCategories[categorySlot]][questionEntry + slotPermutation[i] + 1],
                                    rowHeight + itemOffsets[i] + 2, rowY + (rowHeight + rowGap >> 1), 1,
                                    6 | flag, -1);
                        }
                        rowY += rowHeight + rowGap;
                    }
                }
            }
            int timerY = 263 - (allDone ? itemOffsets[0] : 0);
            // Level 0's bar has ten boxes lit up to hitStreak, with coloured dots at threshold *
            // 13 + 1: 66, 92 and 118 for 5, 7 and 9.
            if (levelIndex == 0) {
                timerY -= 18;
                g.setColor(3568599);
                g.fillRect(6, timerY, 132, 18);
                for (int i = 0; i < 10; i++) {
                    g.setColor(3568599);
                    g.fillRect(7 + i * 13, timerY, 13, 18);
                    g.setColor(i < hitStreak ? 6724095 : 794956);
                    g.fillRect(8 + i * 13, timerY + 2, 11, 14);
                }
                drawCardBand(g, 6, timerY - 2, 132, 2, 3568599, 794956, 0);
                drawCardBand(g, 6, timerY + 18, 132, 2, 794956, 3568599, 1);
                byte r = Drawing.fontSpacings[0];
                g.setColor(starColors[0]);
                g.fillRoundRect(starThresholds[levelIndex][0] * 13 + 1, timerY - 10, r, r, r, r);
                g.setColor(starColors[1]);
                g.fillRoundRect(starThresholds[levelIndex][1] * 13 + 1, timerY - 10, r, r, r, r);
                g.setColor(starColors[2]);
                g.fillRoundRect(starThresholds[levelIndex][2] * 13 + 1, timerY - 10, r, r, r, r);
            } else if (levelIndex == 3) {
                int x = 30 + (Drawing.fontSizes[0] >> 2);
                short barH = Drawing.glyphMetrics[36][4];
                // The marker starts at x + 74 and moves left to x + 2 as the question's time runs
                // out; after a correct answer, the filled width shows the share of bonus time
                // still waiting to be added back.
                int timeMarkerX = (int) (x + 72 - 72 * elapsedTime / levelTimeLimits[levelIndex] + 2L);
                Drawing.drawSprite(36, x, timerY, 0, 0);
                if (GameLoop.screen == 13 && pickCorrect) {
                    int fillWidth = (int) ((timeMarkerX - x) * bonusLeft / bonusTotal);
                    g.setColor(13421823);
                    g.fillRect(x, timerY - (barH >> 1) + 3, fillWidth, barH - 5);
                    for (int i = 0; i < 3; i++) {
                        g.setColor(136 - 40 * i, 136 - 40 * i, 187 - 40 * i);
                        g.fillRect(x, timerY - (barH >> 1) + 2 - i, fillWidth, 1);
                        g.fillRect(x, timerY + (barH >> 1) - 3 + i, fillWidth, 1);
                    }
                }
                drawTimerRing(g, String.valueOf(pendingScore), 30, timerY, 1653618, 4621287,
                        (int) (levelTimeLimits[levelIndex] - elapsedTime),
                        levelTimeLimits[levelIndex]);
                Drawing.drawSprite(34, 30, timerY, 0, 0);
                if ((GameLoop.screen == 11 || GameLoop.screen == 12
                        || GameLoop.screen == 13) && elapsedTime != 0) {
                    int x1 = timeMarkerX - 15;
                    int y1 = timerY - 15 - (barH >> 2);
                    int x2 = timeMarkerX + 15;
                    int y2 = timerY - 15 - (barH >> 2);
                    int x3 = timeMarkerX;
                    int y3 = timerY - (barH >> 2);
                    g.setColor(3568599);
                    g.fillTriangle(x1, y1, x2, y2, x3, y3);
                    g.setColor(794956);
                    g.drawLine(x1, y1, x2, y2);
                    g.drawLine(x1 + 1, y1 + 1, x2 - 2, y2 + 1);
                    g.drawLine(x1, y1, x3, y3);
                    g.drawLine(x1 - 1, y1, x3 - 1, y3);
                    g.drawLine(x2, y2, x3, y3);
                    g.drawLine(x2 + 1, y2, x3 + 1, y3);
                }
            } else if (levelIndex == 1) {
                g.setColor(4621287);
                g.fillRect(0, timerY - (Drawing.fontSizes[0] >> 1), 240, Drawing.fontSizes[0] + 1);
                g.setColor(794956);
                g.fillRect(0, timerY - (Drawing.fontSizes[0] >> 1) - 1, 240, 1);
                g.fillRect(0, timerY + (Drawing.fontSizes[0] >> 1) + 1, 240, 1);
                // Ladder values up to the current streak are drawn with flag 0 and the later ones
                // with 256, because ladderFlag takes 256 from the previous step unless the index is
                // within the streak.
                int ladderFlag = 0;
                for (int i = 0; i < levelScoreTable[levelIndex].length; i++) {
                    if (i <= streak) {
                        ladderFlag = 0;
                    }
                    Drawing.drawText(g, 0, String.valueOf(levelScoreTable[levelIndex][i]),
                            ladderX[i], timerY, 1, 3 | ladderFlag, -1);
                    ladderFlag = 256;
                }
                if (GameLoop.screen == 11 && streak > 0) {
                    Drawing.drawText(g, 1,
                            new StringBuffer().append("0 - ").append(GameLoop.menuStrings[107]).toString(),
                            120, 299, 0, 65, -1);
                }
            } else if (levelIndex == 2) {
                drawPanel(g, 10, 243, 140, 30);
                Drawing.drawText(g, 1, GameLoop.menuStrings[92 + roundCategories[0]],
                        20, 259, 0, 6, -1);
                if (stakeActive) {
                    Drawing.drawText(g, 1,
                            new StringBuffer().append(GameLoop.menuStrings[108])
                                    .append(" - ").append(stake).toString(), 120, 299, 0, 65,
                            -1);
                }
                if (GameLoop.screen == 25) {
                    if (gambleStage == 1) {
                        Menu.paintMenu(g);
                        Drawing.drawText(g, 1, GameLoop.menuStrings[109],
                                120, messageTop + (messageHeight >> 1), 0, 3, -1);
                    } else if (gambleStage == 2) {
                        Drawing.drawText(g, 1, GameLoop.menuStrings[109],
                                120, messageTop + (messageHeight >> 1), 0, 3, -1);
                        drawPanel(g, -12, 113, 260, 75);
                        Drawing.drawText(g, 0, new StringBuffer()
                                        .append(GameLoop.menuStrings[110]).append(" ").toString(), 15,
                                138, 1, 6, -1);
                        Drawing.drawText(g, 0, new StringBuffer()
                                        .append(GameLoop.menuStrings[111]).append(" ").toString(), 15,
                                163, 1, 6, -1);
                        Drawing.drawText(g, 1, String.valueOf(score), 210, 138, 2,
                                10, -1);
                        Drawing.drawText(g, 1, String.valueOf(stake), 210, 163, 2,
                                10, -1);
                        // The arrows blink, shown on three frames out of four: the left one only
                        // when the stake can go down, the right one only when the score still
                        // exceeds the stake.
                        if ((GameLoop.frameCount & 3) >= 1) {
                            markerX = 203 - Drawing.measureText(1,
                                    String.valueOf(stake), 2);
                            markerY = 163;
                            markerEndX = 233;
                            markerEndY = 163;
                            if (stake > 0) {
                                Drawing.drawSprite(16, markerX, markerY, 0, 0);
                            }
                            if (score > stake) {
                                Drawing.drawSprite(17, markerEndX, markerEndY, 0, 0);
                            }
                        }
                    }
                }
            } else if (levelIndex == 4) {
                if (GameLoop.screen == 26) {
                    Menu.paintMenu(g);
                    Drawing.drawText(g, 1, GameLoop.menuStrings[112],
                            120 - (iconHalf * 3 >> 1), messageTop + (messageHeight >> 1), 0, 3, -1);
                } else {
                    int fuseStartX = 15 + flameH;
                    if (flameStage == 0) {
                        if (GameLoop.screen != 22) {
                            // The clip shows only the first flameOffset + flameH pixels of the
                            // fuse sprite, so the fuse burns down from its right end.
                            g.setClip(15, 250, flameOffset + flameH, flameH);
                            Drawing.drawSprite(66, 15, 250, 0, 0);
                            g.setClip(0, 0, 240, 300);
                        }
                        int sparkX = fuseStartX + flameOffset;
                        // find the fuse segment the spark is on
                        int i;
                        // Stops at the segment whose next point lies beyond the spark's offset, the
                        // first or last one beyond the curve's ends; the spark's height is
                        // interpolated along it.
                        for (i = 0; i < flameCurve.length - 2 && flameCurve[i + 1][0] <= flameOffset; i++) {
                        }
                        int curveY = 250 + flameCurve[i][1];
                        int sparkY = curveY + (flameCurve[i + 1][1] - flameCurve[i][1])
                                * (flameOffset - flameCurve[i][0]) / (flameCurve[i + 1][0] - flameCurve[i][0]);
                        if (GameLoop.screen == 11) {
                            flameSize = 20 + GameLoop.frameCount % 10;
                            Drawing.drawFlame(g, sparkX, sparkY, flameSize >> 1, flameSize >> 2, 5, GameLoop.frameCount * 10,
                                    GameLoop.frameCount % 6 < 3 ? 16776960 : 16711680);
                            Drawing.drawFlame(g, sparkX, sparkY, flameSize >> 2, flameSize >> 3, 5, GameLoop.frameCount * 10,
                                    GameLoop.frameCount % 6 < 3 ? 16711680 : 16776960);
                        }
                    } else if (flameStage == 1 && flameSize > 0) {
                        Drawing.drawFlame(g, 15 + flameH / 2, 250 + flameH / 2,
                                flameSize >> 1, flameSize >> 2, 5, GameLoop.frameCount << 4,
                                GameLoop.frameCount % 6 < 3 ? 16776960 : 16711680);
                        Drawing.drawFlame(g, 15 + flameH / 2, 250 + flameH / 2,
                                flameSize >> 2, flameSize >> 3, 5, GameLoop.frameCount << 4,
                                GameLoop.frameCount % 6 < 3 ? 16711680 : 16776960);
                        g.setColor(16777215);
                        // The explosion draws a white burst on tick 1 and flashes the whole screen
                        // white on ticks 2 and 4.
                        if (flameTicks == 1) {
                            g.fillRoundRect(15 - (flameH >> 1), 250 - (flameH >> 1), flameH << 1, flameH << 1, flameH << 1, flameH << 1);
                        }
                        if (flameTicks == 2 || flameTicks == 4) {
                            g.fillRect(0, 0, 240, 300);
                        }
                    }
                    if (levelIndex == 4) {
                        drawPanel(g, 96, 297 - Drawing.fontSizes[0], 48, Drawing.fontSizes[0]);
                        Drawing.drawText(g, 0,
                                new StringBuffer().append(hitStreak).append("/").append(maxHits).toString(),
                                120, 300 - (Drawing.fontSizes[0] >> 1) - 3, 1, 3, -1);
                    }
                }
            }
            // On the gamble screen the left soft key shows only while the menu is idle, and the
            // right one never shows.
            if (GameLoop.screen == 25) {
                if (Menu.phase == 0) {
                    GameLoop.pendingScreen = 9;
                } else {
                    GameLoop.pendingScreen = -1;
                }
                GameLoop.queuedScreen = -1;
            } else if (GameLoop.screen == 11 || GameLoop.screen == 13 || GameLoop.screen == 29
                    || GameLoop.screen == 26 || (GameLoop.screen == 1 && itemOffsets[3] <= -240)) {
                GameLoop.pendingScreen = 9;
                GameLoop.queuedScreen = 13;
            } else {
                GameLoop.pendingScreen = -1;
                GameLoop.queuedScreen = 13;
            }
        }
        if (activeOverlay == 0) {
            GameLoop.drawSoftKeys(GameLoop.pendingScreen, pauseAllowed ? GameLoop.queuedScreen : -1);
            return;
        }
        GameLoop.drawSoftKeys(9, -1);
    }

    /**
     * The ring is filled in ringColor and the share value / maxValue is swept in fillColor as an
     * arc starting at 90 degrees: 9000 of 36000 gives 90 degrees. A full value fills the whole disc
     * in fillColor. Rings in the top-right corner move 12 pixels right, except on the tip screen,
     * where the tip sprite sits at that spot.
     */
    private static void drawTimerRing(Graphics g, String label,
                                      int x, int y, int ringColor, int fillColor, int value, int maxValue) {
        if (GameLoop.screen != 29 && x > 180 && y < 80) {
            x += 12;
        }
        int angle = 360 * value / maxValue;
        g.setColor(angle == 360 ? fillColor : ringColor);
        g.fillRoundRect(x - iconHalf + 1, y - iconHalf + 1, iconSize - 2, iconSize - 2, iconSize - 2, iconSize - 2);
        if (angle > 0 && angle < 360) {
            g.setColor(fillColor);
            g.fillArc(x - iconHalf + 1, y - iconHalf + 1, iconSize - 2, iconSize - 2, 90, angle);
        }
        Drawing.drawSprite(34, x, y, 0, 0);
        if (label != null) {
            Drawing.drawText(g, 0, label, x, y, 1, 3, -1);
        }
    }

    /**
     * Afterwards the clip is reset to the full 240 by 300 screen, not to whatever clip was set
     * before.
     */
    private static void fillClipRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setClip(0, 0, 240, 300);
    }

    /**
     * Draws a rounded outline three pixels out, a darker top half and an even darker bottom half,
     * each clipped to its half. A final 14 pixel rounded band in the bottom colour is drawn across
     * the middle to soften the seam.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(3568599);
        g.fillRoundRect(x - 3, y - 3, w + 6, h + 6, 15, 15);
        g.setClip(x, y, w, h >> 1);
        g.setColor(794956);
        g.fillRoundRect(x, y, w, h, 15, 15);
        g.setClip(x, y + (h >> 1), w, h >> 1);
        g.setColor(333120);
        g.fillRoundRect(x, y, w, h, 15, 15);
        g.setClip(0, 0, 240, 300);
        g.fillRoundRect(x, y + (h >> 1) - 7, w, 14, w, 14);
    }

    /**
     * The number box outline takes the card's colour pair from Menu.colorSets, using the other
     * entry of the pair when the card is focused, and the card number is one more than its index.
     */
    private static void drawCard(Graphics g, int x, int y, int slot, boolean focused) {
        g.drawImage(cardImages[focused ? 1 : 0], x, y + 1, 0);
        g.setColor(Menu.colorSets[slot][!focused ? 1 : 0]);
        g.drawRect(x + 3, y + 4, rowHeight - 7, rowHeight - 9);
        g.drawRect(x + 4, y + 3, rowHeight - 9, rowHeight - 7);
        Drawing.drawText(g, 1, String.valueOf(slot + 1),
                x + (rowHeight >> 1) + 1,
                y + (rowHeight >> 1), 0, 3, -1);
        drawCardBand(g, x, y, 163, 1, 1653618, 3568599, 0);
        drawCardBand(g, x, y + rowHeight - 1, 163, 1, 3568599, 1653618, 1);
    }

    /**
     * flags is a bit mask of layers drawn in a fixed order: blue stripes (1), level colour (2),
     * moving dots (4), light beams (8), grid lines (32), header sprites (16), and a score box in
     * the centre (64) or on the right (128). Calls use 162 = 128 + 32 + 2, 17 = 16 + 1, 96 = 64 +
     * 32 and 13 = 8 + 4 + 1; the dots and beams ignore x.
     */
    private static void drawBackground(Graphics g, int x, int flags) {
        if ((flags & 1) != 0) {
            for (int i = 0; i < 21; i++ ) {
                // Each of the 21 stripes is 16 pixels tall and placed 15 apart, so they overlap by
                // one pixel, and the blue rises from 0 to 200.
                g.setColor(0, 0, 200 * i / 20);
                g.fillRect(x, i * 15, 240, 16);
            }
        }
        if ((flags & 2) != 0) {
            fillClipRect(g, x, 0, 240, 300, hudColors[currentColorSet][0]);
        }
        if ((flags & 4) != 0) {
            g.setColor(6710784);
            for (int i = 0; i < 2; i++ ) {
                for (int j = 0; j < 2; j++ ) {
                    g.fillRoundRect((127 * i + 30 * (j % 2) + GameLoop.frameCount) % 255,
                            (82 * j + GameLoop.frameCount) % 165, 15, 15, 15, 15);
                }
            }
        }
        if ((flags & 8) != 0) {
            g.setColor(8947746);
            int beamOffset;
            // The beam offset ping-pongs between 0 and 60 (and between 0 and 90 for the side
            // beams) as frameCount advances.
            if (GameLoop.frameCount * 2 % 120 < 60) {
                beamOffset = GameLoop.frameCount * 2 % 120;
            } else {
                beamOffset = 60 - GameLoop.frameCount * 2 % 60;
            }
            g.fillTriangle(60, -75, 60 + beamOffset, 150, 60 + beamOffset + 24, 150);
            int sideBeamOffset;
            if (GameLoop.frameCount * 2 % 180 < 90) {
                sideBeamOffset = GameLoop.frameCount * 2 % 180;
            } else {
                sideBeamOffset = 90 - GameLoop.frameCount * 2 % 90;
            }
            g.fillTriangle(-30, -75, 30 + sideBeamOffset, 225, 30 + sideBeamOffset + 17, 225);
            g.fillTriangle(210, -75, 210 - sideBeamOffset, 225, 210 - sideBeamOffset + 17, 225);
            g.setColor(264746);
            g.fillRect(0, 225, 240, 75);
        }
        if ((flags & 32) != 0) {
            g.setColor(2236962);
            g.fillRect(x + 80, 0, 3, 300);
            g.fillRect(x + 160, 0, 3, 300);
            g.fillRect(x, 87, 240, 3);
            g.fillRect(x, 175, 240, 3);
            g.fillRect(x, 0, 240, 18);
        }
        if ((flags & 16) != 0) {
            Drawing.drawSprite(19, (-Drawing.glyphMetrics[19][3] >> 1) + Drawing.glyphMetrics[18][5] + x, 0, 0, 0);
            Drawing.drawSprite(18, (Drawing.glyphMetrics[19][3] >> 1) + Drawing.glyphMetrics[18][3] - Drawing.glyphMetrics[18][5] + x, 0, 0, 2);
        }
        if ((flags & 64) != 0) {
            drawScoreBox(g, x + 120, rowTop + rowHeight * 2 - (cellH >> 1), true);
        }
        if ((flags & 128) != 0) {
            drawScoreBox(g, 202 + x, rowTop + rowHeight * 2 - (cellH >> 1), true);
        }
    }

    /**
     * Draws the portrait of the colour set in playerSlot on a ten-step gradient clipped to the
     * cell and, when asked, the score and name panel one cell below.
     */
    private static void drawScoreBox(Graphics g, int x, int y, boolean withPanel) {
        g.setClip(x - (cellW >> 1), y - (cellH >> 1), cellW, cellH);
        for (int i = 0; i < 10; i++ ) {
            g.setColor(Drawing.blendColor(3568599, 794956, 255 * i / 10));
            g.fillRect(x - (cellW >> 1), y - (cellH >> 1) + cellH * i / 10, cellW, cellH / 10 + 1);
        }
        Drawing.drawSprite(20 + playerSlot, x, y, 0, 0);
        g.setColor(3568599);
        g.drawRect(x - (cellW >> 1), y - (cellH >> 1), cellW - 1, cellH - 1);
        g.setClip(0, 0, 240, 300);
        if (withPanel) {
            drawScorePanel(g, x, y + cellH, false);
        }
    }

    private static void drawScorePanel(Graphics g, int x, int y, boolean withBackground) {
        // y is taken as the panel's centre and moved up to its top edge.
        y -= (scorePanelH >> 1);
        if (withBackground) {
            g.drawImage(scorePanelImage, x - (scorePanelW >> 1), y, 0);
        }
        g.setColor(794956);
        g.fillRect(x + scoreBoxX - 2, y + scoreBoxTop + bounceOffset - 1, scoreBoxW + 4, scoreBoxH + 2);
        g.fillRect(x + scoreBoxX - 2, y + nameBoxTop + bounceOffset - 1, scoreBoxW + 4, scoreBoxH + 2);
        g.setColor(16777215);
        g.drawRect(x + scoreBoxX - 1 - 2, y + scoreBoxTop + bounceOffset, scoreBoxW + 1 + 4, scoreBoxH);
        g.drawRect(x + scoreBoxX - 2, y + scoreBoxTop + bounceOffset - 1, scoreBoxW - 1 + 4, scoreBoxH + 2);
        g.drawRect(x + scoreBoxX - 1 - 2, y + nameBoxTop + bounceOffset, scoreBoxW + 1 + 4, scoreBoxH);
        g.drawRect(x + scoreBoxX - 2, y + nameBoxTop + bounceOffset - 1, scoreBoxW - 1 + 4, scoreBoxH + 2);
        Drawing.drawText(g, 0, String.valueOf(score), x + 1, y + scoreBoxTop + (scoreBoxH >> 1) + bounceOffset, 1, 3, -1);
        Drawing.drawText(g, 0, playerName, x + 1, y + nameBoxTop + (scoreBoxH >> 1) + bounceOffset, 1, 3, -1);
        if (GameLoop.screen == 13) {
            // The verdict sprite starts large (scale 555 on update 0) and shrinks to 256 over six
            // updates, then fades out between 2000 and 4000 ms on the verdict screen.
            long elapsed = System.currentTimeMillis() - lastStateTime - pausedTime;
            int alpha = 255;
            int scale = 256;
            if (elapsed > 2000) {
                alpha = (int) (255 - 255 * (elapsed - 2000) / 2000);
            }
            if (GameLoop.updateCount < 6) {
                scale = 255 + (6 - GameLoop.updateCount) * 50;
            }
            Drawing.drawSpriteScaled(pickCorrect ? 37 : 38, x + (cellW >> 1), y + Drawing.fontSizes[0], scale, scale, alpha, 0);
        }
        if (scoreAnimating) {
            int textFlag = GameLoop.frameCount % 4 < 2 ? 0 : 512;
            // The floating change box sits one box height above the score box and drops into it
            // from tick 18, half a box height per tick, then blinks its text on alternate pairs of
            // frames.
            int h = nameBoxTop - scoreBoxTop + 1;
            int y2 = y + scoreBoxTop - h + 2;
            if (animTick > 18) {
                y2 += h * (animTick - 18) / 2;
            }
            g.setColor(794956);
            g.fillRect(x + scoreBoxX, y2, scoreBoxW, scoreBoxH);
            g.setColor(16777215);
            g.drawRect(x + scoreBoxX - 1 - 2, y2, scoreBoxW + 1 + 4, scoreBoxH);
            g.drawRect(x + scoreBoxX - 2, y2 - 1, scoreBoxW - 1 + 4, scoreBoxH + 2);
            Drawing.drawText(g, 0, new StringBuffer().append(scoreDelta > 0 ? "+" : "").append(scoreDelta).toString(), x, y2 + (scoreBoxH >> 1), 1, 3 | textFlag, -1);
        }
    }

    /**
     * Fills the eight middle tenths of the band with a stepped blend, then cuts stepped corners at
     * both ends, growing from the bottom up when direction is 0 and from the top down otherwise.
     */
    private static void drawCardBand(Graphics g, int x, int y, int w, int h, int colorStart, int colorEnd, int direction) {
        int bandW = w / 10;
        for (int i = 1; i < 9; i++ ) {
            g.setColor(Drawing.blendColor(colorStart, colorEnd, 255 * i / 10));
            g.fillRect(x + w * i / 10, y, bandW + 1, h);
        }
        if (direction == 0) {
            for (int i = 0; i < h; i++ ) {
                g.setColor(colorStart);
                g.fillRect(x + i + 1, y + h - i - 1, bandW - i, 1);
                g.setColor(colorEnd);
                g.fillRect(x - bandW + w - 1, y + h - i - 1, bandW - i, 1);
            }
            return;
        }
        for (int i = 0; i < h; i++ ) {
            g.setColor(colorStart);
            g.fillRect(x + i + 1, y + i, bandW - i, 1);
            g.setColor(colorEnd);
            g.fillRect(x - bandW + w - 1, y + i, bandW - i, 1);
        }
    }

    /**
     * recordLevel saves what initScreen needs to resume a campaign. On the results screen with a
     * star, the saved level is already the next one. It sets newRecord when the level's first
     * threshold is met for the first time. recordTotal inserts the score into the level's top
     * three and updates its stars. score + scoreDelta is used, so a change still animating is
     * counted.
     */
    private static void commitResults(boolean recordLevel, boolean recordTotal) {
        if (recordLevel && mode == 0) {
            GameScreens.canSubmitValue = true;
            if (GameLoop.screen == 30 && score >= starThresholds[levelIndex][0]) {
                savedLevel = currentLevel + 1;
            } else {
                savedLevel = currentLevel;
            }
            if (currentLevel > levelOrder.length - 1) {
                GameScreens.canSubmitValue = false;
            }
            savedTotal = totalScore;
            savedPlayerSlot = playerSlot;
            playerNameBackup = playerName;
            newRecord = false;
            if (score >= starThresholds[levelIndex][0] && !GameScreens.labelsReached[currentLevel]) {
                newRecord = true;
                GameScreens.labelsReached[currentLevel] = true;
            }
        }
        if (recordTotal) {
            // insert the score into the level's top three
            insertSlot = 3;
            // Moves the slot up past every entry the score beats. With entries 900, 500 and 200
            // and a score of 600, it stops at slot 1; ties do not displace an entry, because the
            // test is a strict greater-than.
            for (int i = 0; i < 3; i++ ) {
                if (score + scoreDelta > GameScreens.counts2D[levelIndex][insertSlot - 1]) {
                    insertSlot--;
                } else {
                    break;
                }
            }
            if (insertSlot < 3) {
                // Entries from the insert slot down shift one place, and the old third entry is
                // dropped.
                for (int i = 2; i > insertSlot; i-- ) {
                    GameScreens.counts2D[levelIndex][i] = GameScreens.counts2D[levelIndex][i - 1];
                    GameScreens.choices2D[levelIndex][i] = GameScreens.choices2D[levelIndex][i - 1];
                    GameScreens.labels2D[levelIndex][i] = GameScreens.labels2D[levelIndex][i - 1];
                }
                GameScreens.counts2D[levelIndex][insertSlot] = score + scoreDelta;
                GameScreens.choices2D[levelIndex][insertSlot] = playerSlot;
                GameScreens.labels2D[levelIndex][insertSlot] = new String(playerName);
            }
            if (mode == 0) {
                // Keeps the highest threshold reached, so 1600 on level 1 stores 2 stars.
                for (int i = 0; i < 3; i++ ) {
                    if (score + scoreDelta >= starThresholds[levelIndex][i]) {
                        levelStars[currentLevel] = (byte) (1 + i);
                    }
                }
            }
        }
    }

    private static void drawHeader(int offset, int y) {
        Drawing.drawSprite(63, offset, y, 0, 0);
    }

    /**
     * Draws the level title at the top and then either statistic rows spaced height / (rows + 1)
     * apart (200 pixels and six rows give 28), revealed one per frame through rows, or the three
     * leaderboard rows spaced a quarter of the height apart. The page counter and blinking arrows
     * appear only after all rows are shown and only when the mode has more than one page.
     */
    private static void drawResultPage(Graphics g, int left, int top, int right, int bottom, int pageMode, int page, int rows) {
        int height = bottom - top;
        Drawing.drawText(g, 0, new StringBuffer().append(GameLoop.menuStrings[levelTitleKeys[levelIndex][0]]).append(" ").append(GameLoop.menuStrings[levelTitleKeys[levelIndex][1]]).toString(), 120, top, 1, 3, -1);
        if (pageLayouts[pageMode][page].length > 1) {
            int rowY = top + height / (pageLayouts[pageMode][page].length + 1);
            for (int i = 0; i < pageLayouts[pageMode][page].length && rows > i; i++) {
                switch (pageLayouts[pageMode][page][i]) {
                    case 1:
                        Drawing.drawText(g, 0, GameLoop.menuStrings[115], left, rowY, 1, 6, -1);
                        Drawing.drawText(g, 0, String.valueOf(score), right, rowY, 1, 10, -1);
                        break;
                    case 2: {
                        Drawing.drawText(g, 0, GameLoop.menuStrings[116], left, rowY, 1, 6, -1);
                        if (starRank == -1) {
                            Drawing.drawText(g, 0, "-", right, rowY, 1, 10, -1);
                            break;
                        }
                        g.setColor(starColors[starRank]);
                        byte r = Drawing.fontSpacings[0];
                        g.fillRoundRect(right - r, rowY - (r >> 1), r, r, r, r);
                        break;
                    }
                    case 3:
                        Drawing.drawText(g, 0, GameLoop.menuStrings[117], left, rowY, 1, 6, -1);
                        Drawing.drawText(g, 0, String.valueOf(score), right, rowY, 1, 10, -1);
                        break;
                    case 4:
                        Drawing.drawText(g, 0, GameLoop.menuStrings[118], left, rowY, 1, 6, -1);
                        Drawing.drawText(g, 0, String.valueOf(hitStreak), right, rowY, 1, 10, -1);
                        break;
                    case 5:
                        Drawing.drawText(g, 0, GameLoop.menuStrings[119], left, rowY, 1, 6, -1);
                        Drawing.drawText(g, 0, String.valueOf(missTotal), right, rowY, 1, 10, -1);
                        break;
                    case 6:
                        Drawing.drawText(g, 0, GameLoop.menuStrings[120], left, rowY, 1, 6, -1);
                        Drawing.drawText(g, 0, String.valueOf(bestStreak), right, rowY, 1, 10, -1);
                        break;
                    case 7:
                        Drawing.drawText(g, 0, GameLoop.menuStrings[121], left, rowY, 1, 6, -1);
                        Drawing.drawText(g, 0, String.valueOf(bestMissStreak), right, rowY, 1, 10, -1);
                        break;
                    default:
                        break;
                }
                rowY += height / (pageLayouts[pageMode][page].length + 1);
            }
        } else if (pageLayouts[pageMode][page][0] == 32) {
            // leaderboard page
            int rowY = top + height / 4;
            for (int i = 0; i < 3; i++) {
                Drawing.drawText(g, 0, new StringBuffer().append(i + 1).append(". ").append(GameScreens.labels2D[levelIndex][i]).toString(),
                        left, rowY, 1, 6, -1);
                Drawing.drawText(g, 0, String.valueOf(GameScreens.counts2D[levelIndex][i]), right, rowY, 1, 10, -1);
                rowY += height / 4;
            }
        }
        if (rows > pageLayouts[pageMode][page].length && pageLayouts[pageMode].length > 1) {
            String s1 = new StringBuffer().append(pageIndex + 1).append("/").append(pageLayouts[pageMode].length).toString();
            Drawing.drawText(g, 1, s1, 120, bottom, 1, 3, -1);
            if (GameLoop.frameCount % 20 < 10) {
                int w = Drawing.measureText(1, s1, 2);
                markerX = 120 - w;
                markerY = bottom;
                markerEndX = 120 + w;
                markerEndY = bottom;
                Drawing.drawSprite(16, 120 - w, bottom, 0, 0);
                Drawing.drawSprite(17, 120 + w, bottom, 0, 0);
            }
        }
    }

    /**
     * Draws a frame border pixels thick around the area, with dark outlines inside and outside it.
     */
    private static void drawBoard(Graphics g, int x, int y, int w, int h, int border) {
        g.setColor(8947848);
        g.fillRect(x - border, y - border, w + (border << 1), border);
        g.fillRect(x - border, y + h, w + (border << 1), border);
        g.fillRect(x - border, y, border, h);
        g.fillRect(x + w, y, border, h);
        g.setColor(5592405);
        g.drawRect(x - border, y - border, w + (border << 1) - 1, h + (border << 1) - 1);
        g.drawRect(x - 2, y - 2, w + 3, h + 3);
        g.setColor(2236962);
        g.drawRect(x - border - 1, y - border - 1, w + (border << 1) + 1, h + (border << 1) + 1);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
    }

    /**
     * Play screens stop the music and play sound 6 if an overlay is open; the intro and ending
     * screens stop the music and play sound 5, and the story screens sound 4, each only while that
     * entry of Audio.soundCache is still empty.
     */
    private static void syncSound() {
        switch (GameLoop.screen) {
            case 17:
            case 22:
            case 24:
            case 25:
            case 26:
            case 29:
                Audio.stopMusic();
                if (activeOverlay != 0) {
                    Audio.playSound((byte) 6, 0);
                }
                break;
            case 20:
            case 50:
                if (Audio.soundCache[5] == null) {
                    Audio.stopMusic();
                    Audio.playSound((byte) 5, 0);
                    return;
                }
                break;
            case 30:
            case 33:
                if (Audio.soundCache[4] == null) {
                    Audio.stopMusic();
                    Audio.playSound((byte) 4, 0);
                    return;
                }
                break;
            default:
                break;
        }
    }
}
