/*
 * Runs a five-stage multiple-choice quiz as one set of static fields driven by the state number in
 * GameCanvas.state. enterState prepares the fields for a state as it begins. update advances
 * input, clocks and score once per tick, and paint draws the current state from the same fields,
 * so all three share every timer, cursor and score variable. loadLevel deals a deck in which each
 * question is five consecutive text lines, the question then four answers with the first one
 * right, and shuffleSlots scatters the answers over four slots. Per-stage tables indexed by
 * stageIndex set each stage's rules, and an options or quit popup can cover any state through
 * menuState while menu time is kept out of the clocks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * No instance is ever made. init has to run before the game screens, because it builds the slot
 * images that drawSlot draws and loads the saved progress that state 19 reads.
 */
public final class GameScreen
{
    /**
     * Popup item groups for the options menu. update copies group 0 always, group 2 only when
     * sound is supported, then group 3, so the quit item's choice index is 1 or 2 depending on
     * sound support.
     */
    public static final byte[][] menuIconIds = new byte[][] {
        {
            22
        }, {
            11, 12, 13, 14
        }, {
            15, 16
        }, {
            21
        }
    };
    /**
     * Items of the quit-confirm popup (menu 2): choice 0 goes back to the options menu and choice
     * 1 moves to state 65.
     */
    public static final byte[][] pauseIconIds = new byte[][] {
        {
            8
        }, {
            7
        }
    };
    /**
     * Three items of the stage 3 round popup. A chosen index c gives requiredCount c + 2 and adds
     * 2000 * c ms to the 8000 ms base fuse deadline.
     */
    public static final byte[][] retryIconIds = new byte[][] {
        {
            45
        }, {
            46
        }, {
            47
        }
    };
    /**
     * Positions of the two page arrows as last drawn by drawStats. They are rewritten only on
     * frames where the arrows blink on, so they keep their old values between.
     */
    public static int labelLeftX;
    public static int labelY;
    public static int labelRightX;
    public static int labelRightY;
    /**
     * Screen bounds of the four answer slots, recomputed by paint on every gameplay frame from
     * slotOffsets and the row layout, so left and right follow the slide animation even while a
     * slot is off screen.
     */
    public static int[] slotLeft     = new int[4];
    public static int[] slotTop      = new int[4];
    public static int[] slotRight    = new int[4];
    public static int[] slotBottom   = new int[4];
    /**
     * Index into every per-stage table below. State 19 sets it from stageOrder[levelNumber].
     */
    public static byte stageIndex;
    /**
     * Maps levelNumber to a stage index. Once levelNumber passes the last entry, state 19 goes to
     * the ending (state 50) instead of a stage.
     */
    public static final byte[] stageOrder = new byte[] {
        0, 1, 2, 3, 4
    };
    /**
     * Stars earned per level, 1 to 3 for the highest starThresholds entry reached. saveProgress
     * writes them and init clears them for a new player.
     */
    public static byte[] stageStars  = new byte[] {
        0, 0, 0, 0, 0, 0
    };
    /**
     * animFrame counts frames inside the current animPhase of the results screen. update state 31
     * moves animPhase from 0 up to 4.
     */
    public static int animFrame;
    public static int animPhase;
    public static int highlightColor;
    public static int highlightColor2;
    /**
     * Y of the score line or medal on the results screen. It rises by 4 px a frame from 140 until
     * it stops at 26.
     */
    public static int resultTextY;
    /**
     * Highest medal won in the stage, 0 to 2, or -1 for none. Any value above -1 unlocks the level
     * and advances levelNumber when the results screen fades out.
     */
    public static int medalIndex = -1;
    /**
     * A first entry of 1 makes the stage show the round timer disc and narrows the message box to
     * make room for it. Only stage 2 has 0.
     */
    public static final byte[][] stageFlags = new byte[][] {
        {
            1
        }, {
            1
        }, {
            0
        }, {
            1
        }, {
            1
        }
    };
    /**
     * Title and subtitle string indices per stage, used for the title banner, the (top)
     * placeholder and the heading of the stats page.
     */
    public static final byte[][] stageLabelKeys = new byte[][] {
        {
            28, 29
        }, {
            30, 31
        }, {
            34, 35
        }, {
            36, 37
        }, {
            38, 39
        }
    };
    /**
     * Layer id that state 20 loads for each stage. stageIconIds gives the sprite drawn on that
     * stage's banner.
     */
    public static final byte[] stageSpriteIds = new byte[] {
        17, 18, 20, 22, 23
    };
    public static final byte[] stageIconIds = new byte[] {
        46, 47, 49, 51, 52
    };
    /**
     * String indices of the instruction pages for each stage, one page per entry, paged through in
     * state 21.
     */
    public static final int[][] stageMenuIds = new int[][] {
        {
            56
        }, {
            57, 58, 59
        }, {
            63, 64
        }, {
            66, 67
        }, {
            68, 69, 70
        }
    };
    /**
     * Three rising score thresholds per stage, for medals 0, 1 and 2. Stage 0 earns 1 point per
     * right answer, so its thresholds count answers, and its HUD draws each medal 7 px per answer
     * along the streak boxes.
     */
    public static final short[][] starThresholds = new short[][] {
        {
            5, 7, 9
        }, {
            500, 1500, 3000
        }, {
            600, 1200, 2400
        }, {
            400, 800, 1200
        }, {
            400, 800, 1200
        }
    };
    /**
     * Number of questions dealt per stage. The largest value, 32, sizes deckCodes, questionSolved
     * and lineIds in the static block.
     */
    public static final short[] stageItemCounts = new short[] {
        32, 32, 10, 32, 6
    };
    /**
     * Times in milliseconds. Stages with stageTimedFlags 1 use this as one pool for the whole
     * stage, drained by the time each question takes. The other stages use it as the limit for
     * each single question.
     */
    public static final int[] stageTimeLimits = new int[] {
        36000, 45000, 10000, 20000, 10000
    };
    public static final byte[] stageSpacings = new byte[] {
        1, 1, 5, 1, 1, 1, 1, 1
    };
    /**
     * Chooses how state 11 sets currentPoints. Mode 0 takes the fixed first table entry, mode 3
     * indexes the table by the current hit run, and modes 2 and 5 fall linearly with time. Mode 4
     * leaves it 0 and scores only when the run is banked. Modes 1 and 5 also turn the unused
     * question time into a bonus.
     */
    public static final byte[] stageScoreModes = new byte[] {
        0, 4, 5, 3, 0
    };
    /**
     * 1 makes the stage draw on the shared remainingMillis pool, so running out ends the whole
     * stage. 0 gives every question its own stageTimeLimits clock.
     */
    public static final byte[] stageTimedFlags = new byte[] {
        1, 1, 0, 1, 0
    };
    /**
     * Points per stage. Row 1 is a ladder indexed by the hit run, capped at its last entry, and is
     * drawn as the stage 1 HUD with one column per entry at scoreColumnX.
     */
    public static final int[][] stageScoreTable = new int[][] {
        {
            1
        }, {
            0, 100, 250, 500, 1000, 1500, 2500
        }, {
            400
        }, {
            0
        }, {
            0
        }
    };
    public static final short[] scoreColumnX = new short[] {
        16, 32, 48, 64, 80, 98, 116
    };
    /**
     * Stage 3 fuse state. finalPhase is 0 while the fuse burns and 1 after it burns out;
     * explodeVelocity, explodeDelta and explodeStep then drive the flash that paint draws.
     */
    public static int finalPhase;
    public static int explodeStep;
    public static int explodeVelocity;
    public static int explodeDelta;
    /**
     * Visible fuse length in pixels, scaled by the share of the deadline still left. imageWidth
     * and imageHeight are the fuse sprite's size, read in state 22.
     */
    public static int scaleWidth;
    public static int imageWidth;
    public static int imageHeight;
    /**
     * Right answers in a row that stage 3 needs for the next round, 2 to 4 as picked in the round
     * popup. shotCount counts how many times state 26 has been entered.
     */
    public static int requiredCount;
    public static int shotCount;
    /**
     * Stage 3 fuse deadline in ms. deadlineTotal keeps the value it had at the start of the round,
     * so the fuse can be scaled as a fraction of it.
     */
    public static long deadlineMillis;
    public static long deadlineTotal;
    /**
     * Bonus for finishing a stage 3 round, indexed by requiredCount: 2, 3 and 4 give 250, 500 and
     * 700.
     */
    public static final short[] streakBonuses = new short[] {
        0, 0, 250, 500, 700
    };
    public static final int[][] spriteRegions;
    /**
     * Palette per wheel button in state 24. Negative prizes use the player's palette and positive
     * ones take the following palettes in turn.
     */
    public static int[] slotPalettes;
    public static int[] scoreValues;
    /**
     * Centres of the six prize wheel buttons in state 24, in the order the selector steps through
     * them.
     */
    public static final int[][] buttonPositions;
    /**
     * Prize values put on the wheel. enterState case 24 rotates them by a random start, so the
     * order around the wheel stays the same.
     */
    public static final int[] scoreDeltas;
    /**
     * startMillis is when the wheel began, tickCounter counts updates after it stopped, and
     * hasFinished marks the stop. selectedButton is the button the selector is on.
     */
    public static long startMillis;
    public static int tickCounter;
    public static int selectedButton;
    public static boolean hasFinished;
    /**
     * Feed a negative popup in state 14. Both are cleared whenever state 5 or 13 moves on to the
     * next question.
     */
    public static boolean wasHit;
    public static int pendingPenalty;
    public static final int[][] hitBoxes;
    public static byte[] hitCounts;
    /**
     * Characters revealed so far by drawTextBlock in states 21 and 33. paint advances it every
     * frame, and a confirm key jumps it to the full length.
     */
    public static int textReveal;
    public static int revealCount;
    /**
     * statsShown counts frames since the stats box finished growing and limits how many rows
     * drawStats shows. statsPage picks the page of statsLayouts[0]; revealCount, barWidth and
     * barHeight size the growing box.
     */
    public static int statsShown;
    public static int statsPage;
    public static int barWidth;
    public static int barHeight;
    /**
     * One code per dealt question: the topic id shifted left 9 bits, ORed with the question number
     * within that topic.
     */
    public static short[] deckCodes;
    /**
     * 0 while the banner slides in, 1 while it rests at x 0, 2 while it slides out.
     */
    public static int slidePhase;
    public static int iconX;
    public static int iconY;
    public static int bannerKind;
    public static int bannerFrame;
    public static int bannerColorA;
    public static int bannerColorB;
    /**
     * Title offset, starting 256 px to the right. bannerSpeed grows by 2 every frame, so each
     * slide speeds up.
     */
    public static int bannerX;
    public static int bannerSpeed;
    /**
     * Slide position of the results screens, eased from 128 down to 0 in paint.
     */
    public static int slideOffset;
    /**
     * Half the small font's height. The question box, which spans y 0 to 53, is inset by this at
     * top and bottom.
     */
    public static final int halfSize;
    public static final int gridOriginY;
    public static final int gridHeight;
    /**
     * Line spacing of wrapped question text. setMessage also uses it to centre the block.
     */
    public static final int rowStep;
    /**
     * rowStartY is the top of the first answer slot, rowGap the gap between slots and rowPitch
     * each slot's height. rowEndY is used only to work out rowPitch.
     */
    public static int rowStartY;
    public static int rowGap;
    public static int rowEndY;
    public static int rowPitch;
    /**
     * String indices of the pages of the opening story (state 33), the results text (state 30) and
     * the ending (state 50).
     */
    public static final int[] introTextIds;
    public static final int[] resultTextIds;
    public static final int[] endingTextIds;
    /**
     * Used as the list of line indices when drawTextBlock reads GameCanvas.strings for the hint in
     * results phase 5.
     */
    public static final short[] hintTextIds;
    /**
     * Five text line indices per dealt question, in deck order, which loadLevel passes to
     * Effects.loadStrings.
     */
    public static short[] lineIds;
    /**
     * levelNumber is the position in stageOrder and attemptCount counts stage ends that reach
     * state 30. currentWorld picks the colour row of worldPalettes and worldBackColors.
     */
    public static int levelNumber;
    public static int attemptCount;
    public static int currentWorld;
    /**
     * slotOrder[i] is the index of the answer shown in slot i. Answer 0 is the right one, and the
     * hit test compares against it.
     */
    public static byte[] slotOrder;
    /**
     * questionOffset is the text line of the current question, with its four answers on the
     * following lines. questionIndex counts questions already dealt in the deck.
     */
    public static short questionOffset;
    public static short questionIndex;
    /**
     * Slot under the cursor, or -1 for none. isCommitted is set once the player confirms a slot in
     * state 11.
     */
    public static byte cursorSlot;
    public static boolean isCommitted;
    /**
     * frameStartMillis is when the current state began and pausedMillis is menu time to subtract
     * from it. pauseStartMillis is -1 unless a pause is being timed.
     */
    public static long frameStartMillis;
    public static long pausedMillis;
    public static long pauseStartMillis;
    /**
     * Time spent on the current question, less pauses. Timed stages charge it to remainingMillis
     * when the answer is judged or the player moves on.
     */
    public static long elapsedMillis;
    /**
     * Points a right answer would earn right now, recomputed on every update in state 11.
     */
    public static int currentPoints;
    public static boolean[] questionSolved;
    public static int score;
    /**
     * While the score popup is active, pendingScore lands on the score at popupFrame 20.
     * popupOffset nudges the score labels down and decays by 1 on every update.
     */
    public static boolean scorePopupActive;
    public static int pendingScore;
    public static int popupFrame;
    public static int popupOffset;
    /**
     * remainingMillis is what is left of the shared pool, and totalMillis is the pool's starting
     * size for the timer disc. bonusMillis is still draining into the pool, and bonusMaxMillis is
     * where it started.
     */
    public static long remainingMillis;
    public static long totalMillis;
    public static long bonusMillis;
    public static long bonusMaxMillis;
    /**
     * One-entry buffers shared by Renderer.wrapText and drawTextBlock. setMessage and
     * setFormattedText refill them, so only one wrapped text exists at a time.
     */
    public static short[] lineStarts;
    public static String[] textLines;
    public static byte textLineCount;
    public static int textX;
    public static int textY;
    public static int textHeight;
    public static int textWidth;
    public static int textScale;
    /**
     * Mascot position. mascotOffset starts at 192 in state 21 and shrinks to slide the mascot in
     * from the left.
     */
    public static int mascotX;
    public static int mascotY;
    public static int mascotOffset;
    public static final int mascotWidth;
    /**
     * Page within the text sequence now on screen. lastTextReached is set on the final page and
     * switches the left soft key.
     */
    public static byte textIndex;
    public static boolean lastTextReached;
    public static int commitTicks;
    /**
     * Whether each slot may still be committed. State 2 resets all four to true.
     */
    public static boolean[] slotUsable;
    /**
     * 0 is no popup, 1 the options menu and 2 the quit confirm. A change requested through
     * setPendingMenu is applied only at the start of the next update.
     */
    public static int menuState;
    public static int pendingMenu;
    public static boolean hasPendingMenu;
    /**
     * One bitset per topic of questions already dealt, 16 per int. usedQuestionCounts counts them
     * so that a topic's set can be cleared once all its questions have been used.
     */
    public static final int[][] usedQuestionBits;
    public static final int[] usedQuestionCounts;
    /**
     * Highest currentPoints won on one answer in the stage. bestTime holds the elapsedMillis of
     * that answer, and a tie goes to the faster time.
     */
    public static int bestCombo;
    public static long bestTime;
    /**
     * hitSuccess is the last judgement and hitStreak counts right answers, reset between stage 3
     * rounds. missCount counts every miss; currentHitRun and missRun are the runs in progress and
     * bestHitRun and bestMissRun their maximums.
     */
    public static boolean hitSuccess;
    public static byte hitStreak;
    public static byte missCount;
    public static byte currentHitRun;
    public static byte missRun;
    public static byte bestHitRun;
    public static byte bestMissRun;
    /**
     * Fastest answer time and running average time. 0 means no time has been recorded yet.
     */
    public static long minTime;
    public static long avgTime;
    public static String playerName;
    /**
     * Player palette 0 to 5, which selects sprite 20 + paletteIndex in drawPanel. The wheel screen
     * swaps it in and out temporarily for each button.
     */
    public static int paletteIndex;
    /**
     * Text style per frame, cycled by frameCount. -1 hides the text on that frame, so question
     * text blinks in state 1 and the chosen slot blinks in state 12 through selectBlinkFrames.
     */
    public static final short[] blinkFrames;
    public static final short[] selectBlinkFrames;
    /**
     * Horizontal offset of each slot: 0 in place, -128 or less off to the left, 149 off to the
     * right.
     */
    public static int[] slotOffsets;
    /**
     * True during the last quarter of the question limit or the shared pool.
     */
    public static boolean nearEnd;
    public static String titleText;
    public static String subtitleText;
    /**
     * Place reached in the stage's top-three table, 0 to 2, or 3 for none.
     */
    public static int rankIndex;
    /**
     * When false, paint hands -1 to setSoftKeys instead of the right soft key.
     */
    public static boolean rightKeyVisible;
    /**
     * Running score across all stages, kept in savedBest. Unlike score it carries over from stage
     * to stage.
     */
    public static int totalScore;
    public static int worldOffset;
    /**
     * Two slot backgrounds prerendered by init: index 0 for a normal slot and 1 for a selected
     * one.
     */
    public static Image[] cellImages;
    public static Graphics[] cellGraphics;
    /**
     * topicIds lists the topics in play, just one. currentTopic and questionTopics hold positions
     * in topicIds, not topic ids, and topicCount is its length.
     */
    public static int[] topicIds;
    public static int currentTopic;
    public static int[] questionTopics;
    public static int topicCount;
    /**
     * Diameter and radius of the timer disc. setMessage narrows the text by three radii when the
     * disc is shown.
     */
    public static final int timerSize;
    public static final int timerRadius;
    /**
     * Animated rectangle of the instruction panel in state 21. panelShrink is how much shrinking
     * is still to come.
     */
    public static int panelX;
    public static int panelTopY;
    public static int panelWidth;
    public static int panelHeight;
    public static int panelShrink;
    /**
     * Frames of the colour fade into the state 21 panel. paint increments it, and update checks it
     * to decide when keys take effect.
     */
    public static int introTicks;
    /**
     * Two colours per world, indexed by currentWorld. worldBackColors gives the background fill
     * for each world.
     */
    public static final int[][] worldPalettes;
    public static final int[][] worldBackColors;
    public static int introDuration;
    /**
     * Cell and score-label geometry used by drawPanel and drawScoreBox. The cell is
     * GameData.gridSize pixels square.
     */
    public static final int gridMarginX;
    public static final int cellW;
    public static final int cellH;
    public static final int cellWidthPx;
    public static final int cellHeightPx;
    public static final int labelWidth;
    public static final int labelHeight;
    public static final int labelOffsetX;
    public static final int labelY1;
    public static final int labelY2;
    /**
     * Progress copied to the save fields by saveProgress and read back by init when
     * GameData.hasSave is set.
     */
    public static int savedLevel;
    public static int savedBest;
    public static int savedPalette;
    public static String savedName;
    /**
     * Results pages. A page of ids 1 to 7 is drawn as label and value rows by drawStats, and a
     * single 32 shows the stage's top three. paint only draws group 0.
     */
    public static final byte[][][] statsLayouts;
    /**
     * Colour per medal index, set just before drawMedal draws that medal.
     */
    public static final int[] medalColors;

    /**
     * Works out the layout from Renderer font and sprite metrics and GameData.gridSize, and sizes
     * the buffers from the tables above. Those metrics must therefore be loaded before the class
     * is first used.
     */
    static 
    {
        spriteRegions = new int[][] {
            {
                18, 5
            }, {
                29, 2
            }, {
                38, 2
            }, {
                57, 9
            }, {
                65, 10
            }, {
                82, 7
            }
        };
        slotPalettes = new int[6];
        scoreValues = new int[6];
        buttonPositions = new int[][] {
            {
                42, 40
            }, {
                84, 40
            }, {
                107, 80
            }, {
                84, 120
            }, {
                42, 120
            }, {
                21, 80
            }
        };
        scoreDeltas = new int[] {
            -100, 100, -100, 300, -100, 200
        };
        hitBoxes = new int[][] {
            {
                46, 2
            }, {
                67, 7
            }, {
                84, 27
            }, {
                76, 55
            }, {
                46, 70
            }, {
                16, 55
            }, {
                7, 27
            }, {
                24, 7
            }
        };
        hitCounts = new byte[hitBoxes.length];
        // The question box spans y 0 to 53. The origin and height trim half a font height at each
        // end, so wrapped text has room above its first line and below its last.
        halfSize = Renderer.fontHeights[0] >> 1;
        gridOriginY = 0 + halfSize;
        gridHeight = 53 - halfSize * 2;
        rowStep = Renderer.fontHeights[0] + 1;
        // Slots start one font spacing below the box, and three pitches fit between a quarter
        // spacing and 53 minus a spacing. For example, with spacing 12: rowGap 3, rowEndY 41,
        // rowPitch (41 - 3) / 3 = 12.
        rowStartY = 53 + Renderer.fontSpacings[0];
        rowGap = Renderer.fontSpacings[0] >> 2;
        rowEndY = 53 - Renderer.fontSpacings[0];
        rowPitch = (rowEndY - rowGap) / 3;
        // rows must be at least as tall as the font, so the list grows around its centre
        if(rowPitch < Renderer.fontHeights[0] + 2)
        {
            // Example with a font 12 px high and rowPitch 12: the minimum is 14, so three rows
            // need 6 px more. The start moves up by 3, the end grows by 6 and rowPitch becomes 14.
            rowStartY -= (Renderer.fontHeights[0] + 2 - rowPitch) * 3 >> 1;
            rowEndY += (Renderer.fontHeights[0] + 2 - rowPitch) * 3;
            rowPitch = Renderer.fontHeights[0] + 2;
        }
        introTextIds = new int[] {
            22, 23, 24, 25
        };
        resultTextIds = new int[] {
            8
        };
        endingTextIds = new int[] {
            135, 136
        };
        hintTextIds = new short[] {
            91
        };
        slotOrder = new byte[4];
        // The deck buffers must fit the largest stage, since a stage's own count is only known
        // when loadLevel runs.
        short maxItems = 0;
        for(int i = 0; i < stageItemCounts.length; i++)
            if(stageItemCounts[i] > maxItems)
                maxItems = stageItemCounts[i];

        deckCodes = new short[maxItems];
        lineIds = new short[4 * maxItems * 5];
        questionSolved = new boolean[maxItems];
        lineStarts = new short[1];
        textLines = new String[1];
        mascotWidth = Renderer.spriteInfo[63][3];
        slotUsable = new boolean[4];
        // One bit per question, and five lines make one question. For example, 200 lines give 40
        // questions, which need 40 / 16 + 1 = 3 ints.
        usedQuestionBits = new int[6][];
        usedQuestionCounts = new int[6];
        for(int i = 0; i < 6; i++)
            usedQuestionBits[i] = new int[GameCanvas.textSizes[3 + i] / 5 / 16 + 1];

        blinkFrames = new short[] {
            -1, 256, 0, 0, 0, 256
        };
        selectBlinkFrames = new short[] {
            -1, 256, 512, 512, 512, 256
        };
        slotOffsets = new int[4];
        rankIndex = 3;
        cellImages = new Image[2];
        cellGraphics = new Graphics[2];
        topicIds = new int[1];
        timerSize = Renderer.spriteInfo[34][4] - 2;
        timerRadius = timerSize >> 1;
        introTicks = 0;
        worldPalettes = new int[][] {
            {
                8135372, 10433535
            }, {
                2260172, 3383295
            }, {
                2276130, 4513092
            }, {
                13356066, 16711475
            }, {
                13405730, 16757811
            }, {
                13378110, 16724820
            }
        };
        worldBackColors = new int[][] {
            {
                9395133, 11300580
            }, {
                6000573, 7253220
            }, {
                5878105, 7720309
            }, {
                12369243, 14935150
            }, {
                12425563, 14989678
            }, {
                12409707, 14970497
            }
        };
        introDuration = 20;
        // The subtraction binds before the shift, so this is (height - spacing) / 2.
        gridMarginX = Renderer.fontHeights[0] - Renderer.fontSpacings[0] >> 1;
        cellW = GameData.gridSize;
        cellH = GameData.gridSize;
        cellWidthPx = cellW;
        cellHeightPx = cellH;
        // The label keeps two margins on each side, and labelOffsetX puts its left edge at cx -
        // cellW / 2 + 2 margins, so the label is centred on the cell.
        labelWidth = cellWidthPx - (gridMarginX << 2);
        labelHeight = Renderer.fontHeights[0];
        labelOffsetX = -(cellWidthPx >> 1) + (gridMarginX << 1);
        // Stacks two labels in the cell with roughly equal gaps. For example, a 40 px cell with 10
        // px labels gives labelY1 = 20 / 3 + 1 = 7 and labelY2 = 10 + 14 - 2 = 22.
        labelY1 = (cellHeightPx - labelHeight * 2) / 3 + 1;
        labelY2 = labelHeight + labelY1 * 2 - 2;
        savedName = GameData.defaultName;
        statsLayouts = new byte[][][] {
            {
                {
                    1, 2, 4, 5, 6, 7
                }, {
                    32
                }
            }, {
                {
                    1, 9, 11, 10
                }
            }
        };
        medalColors = new int[] {
            14513954, 12175828, 16504598
        };
    }

    /**
     * Only records the request. update applies it at its start, so a popup that is being finished
     * in the same update is not replaced mid-handling.
     */
    public static void setPendingMenu(int menu)
    {
        pendingMenu = menu;
        hasPendingMenu = true;
    }

    /**
     * Resets the menus and the solved flags, either restores saved progress or starts a new
     * player, builds the two slot images, and picks the first state. It must run after the static
     * block, since image height depends on rowPitch.
     */
    public static void init()
    {
        hasPendingMenu = false;
        GameCanvas.loading = true;
        pendingMenu = 0;
        menuState = 0;
        GameCanvas.setFps(15);
        GameCanvas.loading = true;
        for(int i = 0; i < questionSolved.length; i++)
            questionSolved[i] = false;

        // A new player restarts level, stars and both scores. A saved game takes back the saved
        // level, running total, palette and name. score starts at 0 in either case.
        if(!GameData.hasSave)
        {
            levelNumber = 0;
            playerName = GameData.blankName;
            for(int i = 0; i < stageStars.length; i++)
                stageStars[i] = 0;

            score = 0;
            totalScore = 0;
        } else
        {
            levelNumber = savedLevel;
            totalScore = savedBest;
            paletteIndex = savedPalette;
            playerName = savedName;
        }
        score = 0;
        // Each image is 96 px wide and rowPitch - 2 high. It gets a border fill, an inner fill and
        // a gradient over the top half, then four corner pixels, then a rowPitch-wide square on
        // the left with a dark inner square where drawSlot prints the slot number.
        for(int i = 0; i < 2; i++)
        {
            cellImages[i] = Image.createImage(96, rowPitch - 2);
            cellGraphics[i] = cellImages[i].getGraphics();
            int borderColor = i != 0 ? 3568599 : 1653618;
            int gradientEnd = i != 0 ? 1189458 : 794956;
            int gradientStart = i != 0 ? 662085 : 333120;
            cellGraphics[i].setColor(borderColor);
            cellGraphics[i].fillRect(0, 0, 96, rowPitch - 2);
            cellGraphics[i].setColor(gradientStart);
            cellGraphics[i].fillRect(2, 2, 92, rowPitch - 6);
            for(int row = 2; row < rowPitch >> 1; row++)
            {
                // Row r of the top half blends at 255 * r / (rowPitch / 2). With rowPitch 14, row
                // 2 is at 72 of 255 and row 6 at 218.
                cellGraphics[i].setColor(Renderer.blend(gradientStart, gradientEnd, 255 * row / (rowPitch >> 1)));
                cellGraphics[i].fillRect(2, row, 92, 1);
            }

            cellGraphics[i].setColor(borderColor);
            cellGraphics[i].fillRect(93, 2, 1, 1);
            cellGraphics[i].fillRect(93, rowPitch - 5, 1, 1);
            cellGraphics[i].fillRect(rowPitch, 2, 1, 1);
            cellGraphics[i].fillRect(rowPitch, rowPitch - 5, 1, 1);
            cellGraphics[i].fillRect(0, 0, rowPitch, rowPitch - 2);
            cellGraphics[i].setColor(0);
            cellGraphics[i].fillRect(2, 1, rowPitch - 4, rowPitch - 4);
        }

        // A new player sees the opening story in state 33, while a saved game goes straight to
        // stage setup in state 19.
        if(!GameData.hasSave)
        {
            GameCanvas.setNextState(33);
            return;
        }
        GameCanvas.setNextState(19);
    }

    /**
     * Deals stageItemCounts[stageIndex] questions from one randomly drawn topic, avoiding repeats
     * until the topic is used up, then asks Effects to load their text lines. It resets
     * questionIndex to 0, so every call starts a fresh deck; state 26 relies on this between stage
     * 3 rounds.
     */
    private static void loadLevel()
    {
        int lineCount = 0;
        topicCount = 1;
        for(int i = 0; i < 1; i++)
        {
            topicIds[0] = Input.random(4);
        }

        // Only the drawn topic keeps a text array. Its length is textSizes[3 + topic] lines, five
        // per question, so the question count is that size divided by 5.
        for(int i = 0; i < 6; i++)
            GameCanvas.questionTexts[i] = null;

        for(int i = 0; i < 1; i++)
            GameCanvas.questionTexts[topicIds[0]] = new String[GameCanvas.textSizes[3 + topicIds[0]]];

        questionIndex = 0;
        questionTopics = new int[stageItemCounts[stageIndex]];
        deckCodes = new short[stageItemCounts[stageIndex]];
        for(int i = 0; i < stageItemCounts[stageIndex]; i++)
        {
            // The do-while retries until it lands on a question whose bit is clear. The loop ends
            // because the set is cleared before every question of the topic has its bit set.
            int topic = Input.random(topicCount);
            questionTopics[i] = topic;
            int question;
            // pick a question that has not been used since the topic was last exhausted
            do
                question = Input.random(GameCanvas.textSizes[3 + topicIds[topic]] / 5);
            while((usedQuestionBits[topicIds[topic]][question / 16] & 1 << question % 16) != 0);
            // Question q lives in word q / 16 at bit q % 16, so question 37 is bit 5 of word 2.
            // When the count reaches the topic's question total, the whole set and the count are
            // cleared instead of marking this question, so it can come up again in the next cycle.
            usedQuestionCounts[topicIds[topic]]++;
            if(usedQuestionCounts[topicIds[topic]] >= GameCanvas.textSizes[3 + topicIds[topic]] / 5)
            {
                usedQuestionCounts[topicIds[topic]] = 0;
                for(int j = 0; j < usedQuestionBits[topicIds[topic]].length; j++)
                    usedQuestionBits[topicIds[topic]][j] = 0;

            } else
            {
                usedQuestionBits[topicIds[topic]][question / 16] |= 1 << question % 16;
            }
            // A 9-bit shift leaves room for question numbers up to 511 below the topic id.
            deckCodes[i] = (short)(topicIds[topic] << 9 | question);
        }

        for(int i = 0; i < stageItemCounts[stageIndex]; i++)
        {
            questionOffset = (short)((deckCodes[i] & 0xff) * 5);
            for(int j = 0; j < 5; j++)
            {
                lineIds[lineCount] = (short)(questionOffset + j);
                lineCount++;
            }

        }

        // loadStrings receives the text set 3 + topic, the array to fill and the line list built
        // above, five entries per dealt question.
        for(int i = 0; i < topicCount; i++)
            Effects.loadStrings(3 + topicIds[i], GameCanvas.questionTexts[topicIds[i]], lineIds);

        for(int i = 0; i < 10; i++)
            questionSolved[i] = false;

        // The deck's first question sets the topic that paint reads answer texts from.
        currentTopic = questionTopics[questionIndex];
    }

    /**
     * Prepares GameCanvas.state as it begins. It clears pausedMillis, fades and soft keys, sets
     * the state's own fields, and then restarts frameStartMillis at the end, so every state's
     * clock begins at zero. Case 22 returns early and restarts frameStartMillis in each of its own
     * branches.
     */
    public static void enterState()
    {
        pausedMillis = 0L;
        rightKeyVisible = false;
        lastTextReached = false;
        GameCanvas.leftSoftKey = -1;
        GameCanvas.rightSoftKey = 13;
        GameCanvas.fadeInActive = false;
        GameCanvas.fadeOutActive = false;
        GameCanvas.fadeDone = false;
        switch(GameCanvas.state)
        {
        // Between questions. The message is cleared while the slots slide out to the left, and
        // update shows the question number once slotOffsets[3] reaches -128. For the first
        // question the offsets start at -128, so there is nothing to slide.
        case 1:
            rightKeyVisible = true;
            cursorSlot = -1;
            nearEnd = false;
            currentPoints = stageScoreTable[stageIndex][0];
            // Untimed stages restart the question clock here. Timed stages keep elapsedMillis so
            // that update can charge the pause between questions to the pool.
            if(stageTimedFlags[stageIndex] == 0)
                elapsedMillis = 0L;
            for(int i = 0; i < 4; i++)
                if(questionIndex == 0)
                    slotOffsets[i] = -128;
                else
                    slotOffsets[i] = 0;

            setMessage("", false);
            break;

        // Shows the next question. It reads the question's first line, reshuffles the answers and
        // parks every slot at -128, so paint can halve them back into place.
        case 2:
            rightKeyVisible = true;
            cursorSlot = -1;
            questionOffset = (short)((deckCodes[questionIndex] & 0xff) * 5);
            shuffleSlots();
            currentTopic = questionTopics[questionIndex];
            setMessage(GameCanvas.questionTexts[topicIds[currentTopic]][questionOffset], stageFlags[stageIndex][0] == 1);
            for(int i = 0; i < 4; i++)
            {
                slotUsable[i] = true;
                slotOffsets[i] = -128;
            }

            break;

        // Entered after a time-out. Pointing the cursor at the slot that holds answer 0 makes
        // paint highlight the right answer.
        case 5:
            rightKeyVisible = true;
            setMessage(GameCanvas.strings[21], stageTimedFlags[stageIndex] == 1 && stageFlags[stageIndex][0] == 1);
            for(int i = 0; i < 4; i++)
                if(slotOrder[i] == 0)
                    cursorSlot = (byte)i;

            break;

        // Answering begins with the cursor on slot 0. A pauseStartMillis of -1 means no pause is
        // being timed yet.
        case 11:
            pauseStartMillis = -1L;
            rightKeyVisible = true;
            cursorSlot = 0;
            commitTicks = 0;
            isCommitted = false;
            currentTopic = questionTopics[questionIndex];
            setMessage(GameCanvas.questionTexts[topicIds[currentTopic]][questionOffset], stageFlags[stageIndex][0] == 1);
            break;

        // The chosen slot blinks while a message built from two strings around the player name is
        // shown.
        case 12:
            rightKeyVisible = true;
            setMessage((new StringBuffer()).append(GameCanvas.strings[17]).append(playerName).append(GameCanvas.strings[18]).toString(), stageTimedFlags[stageIndex] == 1 && stageFlags[stageIndex][0] == 1);
            break;

        // Judges the answer under cursorSlot, updates the runs and times, queues the points and
        // settles the clocks.
        case 13:
            rightKeyVisible = true;
            setMessage("", false);
            hitSuccess = slotOrder[cursorSlot] == 0;
            if(hitSuccess)
            {
                missRun = 0;
                currentHitRun++;
                hitStreak++;
                if(currentHitRun > bestHitRun)
                    bestHitRun = currentHitRun;
                // minTime keeps the fastest right answer. avgTime moves halfway toward each new
                // time, so 4000 then 2000 gives 3000 and recent answers weigh most.
                if(minTime == 0L)
                    minTime = elapsedMillis;
                else
                if(elapsedMillis < minTime)
                    minTime = elapsedMillis;
                if(avgTime == 0L)
                    avgTime = elapsedMillis;
                else
                    avgTime = (avgTime + elapsedMillis) / 2L;
                Renderer.measureText(2, GameCanvas.strings[2], 2);
                questionSolved[questionIndex] = true;
                // In stage 3 a right answer gives back 5001 ms by lowering elapsed time, floored
                // at 0. A miss costs 1001 ms there, capped at the pool, and a stage 0 miss also
                // costs 1001 ms.
                if(stageIndex == 3)
                {
                    elapsedMillis -= 5001L;
                    if(elapsedMillis < 0L)
                        elapsedMillis = 0L;
                }
            } else
            {
                currentHitRun = 0;
                missRun++;
                missCount++;
                if(missRun > bestMissRun)
                    bestMissRun = missRun;
                if(avgTime == 0L)
                    avgTime = elapsedMillis;
                else
                    avgTime = (avgTime + elapsedMillis) / 2L;
                Renderer.measureText(2, GameCanvas.strings[3], 2);
                if(stageIndex == 3)
                {
                    elapsedMillis += 1001L;
                    if(elapsedMillis >= remainingMillis)
                        elapsedMillis = remainingMillis;
                }
                if(stageIndex == 0)
                    elapsedMillis += 1001L;
            }
            // Only positive points start a popup. They reach score and totalScore when popupFrame
            // gets to 20.
            if(hitSuccess)
            {
                if(currentPoints > 0)
                {
                    scorePopupActive = true;
                    pendingScore = currentPoints;
                    popupFrame = 0;
                }
                if(currentPoints > bestCombo)
                {
                    bestCombo = currentPoints;
                    bestTime = elapsedMillis;
                } else
                if(currentPoints == bestCombo && elapsedMillis < bestTime)
                {
                    bestCombo = currentPoints;
                    bestTime = elapsedMillis;
                }
                // The time left under the stage limit becomes a bonus that update drains into
                // remainingMillis.
                if(stageScoreModes[stageIndex] == 1 || stageScoreModes[stageIndex] == 5)
                {
                    bonusMaxMillis = (long)stageTimeLimits[stageIndex] - elapsedMillis;
                    bonusMillis = bonusMaxMillis;
                }
            }
            // The fuse deadline is counted from the current question's start, so the time just
            // spent comes off it before the question clock is reset below.
            if(stageIndex == 3)
                deadlineMillis -= elapsedMillis;
            // Timed stages charge this question's time to the shared pool and restart the question
            // clock.
            if(stageTimedFlags[stageIndex] == 1)
            {
                remainingMillis -= elapsedMillis;
                elapsedMillis = 0L;
            }
            break;

        // Time ran out on the question. It counts as a miss but leaves currentHitRun alone, and
        // any pending penalty is shown as a negative popup.
        case 14:
            rightKeyVisible = true;
            setMessage(GameCanvas.strings[6], stageTimedFlags[stageIndex] == 1 && stageFlags[stageIndex][0] == 1);
            hitSuccess = false;
            missRun++;
            missCount++;
            if(missRun > bestMissRun)
                bestMissRun = missRun;
            if(wasHit)
            {
                scorePopupActive = true;
                pendingScore = -pendingPenalty;
                popupFrame = 0;
                pendingPenalty = 0;
            }
            break;

        // Clears the per-stage statistics, picks the next stage or the ending, and saves progress
        // using the newly chosen stageIndex.
        case 19:
            score = 0;
            for(int i = 0; i < hitBoxes.length; i++)
                hitCounts[i] = 0;

            scorePopupActive = false;
            pendingScore = 0;
            popupFrame = 0;
            popupOffset = 0;
            missRun = 0;
            missCount = 0;
            currentHitRun = 0;
            hitStreak = 0;
            bestHitRun = 0;
            bestMissRun = 0;
            minTime = 0L;
            avgTime = 0L;
            // A levelNumber past the last stageOrder entry means every stage has been played.
            if(levelNumber > stageOrder.length - 1)
            {
                GameCanvas.setNextState(50);
            } else
            {
                stageIndex = stageOrder[levelNumber];
                GameCanvas.setNextState(20);
            }
            saveProgress(true, false);
            Effects.start(0);
            break;

        // Loads the stage's graphics and sets up the title banner, which starts 256 px to the
        // right and slides in.
        case 20:
            rightKeyVisible = true;
            attemptCount = 0;
            currentWorld = levelNumber;
            Renderer.spritesDirty = true;
            short restoreSlots[] = {
                5, 6, 12, 7, 8, 9, 2, 13
            };
            Renderer.loadSprites(restoreSlots);
            Renderer.loadLayer(stageSpriteIds[stageIndex]);
            Renderer.flush();
            GameCanvas.fadeInActive = true;
            titleText = GameCanvas.strings[stageLabelKeys[stageIndex][0]].trim();
            subtitleText = GameCanvas.strings[stageLabelKeys[stageIndex][1]].trim();
            bannerX = 256;
            bannerSpeed = 0;
            iconX = 64;
            iconY = 80;
            // bannerKind picks the colour effect that paint runs. Kind 3 would also tie the icon's
            // x to the banner.
            bannerKind = Input.random(3);
            switch(bannerKind)
            {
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
                iconX = bannerX;
                break;
            }
            switch(stageIndex)
            {
            case 0:
                totalMillis = stageTimeLimits[stageIndex] * stageItemCounts[stageIndex];
                break;
            }
            // The panel starts larger than the screen. State 21 shrinks it by 40 px on every side.
            panelWidth = 160;
            panelHeight = 200;
            panelX = -16;
            panelTopY = -20;
            panelShrink = 40;
            introTicks = 0;
            slidePhase = 0;
            bannerFrame = 0;
            currentPoints = stageScoreTable[stageIndex][0];
            elapsedMillis = 0L;
            break;

        // Sets up the instruction pages. A stage with only one page is already on its last page,
        // and the mascot starts 192 px left of its place.
        case 21:
            rightKeyVisible = true;
            setFormattedText(GameCanvas.strings[stageMenuIds[stageIndex][0]]);
            if(stageMenuIds[stageIndex].length == 1)
                lastTextReached = true;
            mascotOffset = 192;
            mascotX = 128 - (mascotWidth >> 1);
            textIndex = 0;
            textReveal = 0;
            break;

        // Loads the play sprites and deals the deck, then sets the stage clocks. The slots wait
        // 149 px to the right and the best combo starts empty.
        case 22:
            Renderer.spritesDirty = true;
            short reloadSlots[] = {
                5, 6, 9, 2, 11
            };
            Renderer.loadSprites(reloadSlots);
            if(stageIndex == 3)
                Renderer.loadLayer(15);
            else
            if(stageIndex == 4)
            {
                Renderer.loadLayer(16);
                Renderer.loadLayer(26);
            }
            Renderer.flush();
            loadLevel();
            GameCanvas.fadeInActive = true;
            cursorSlot = -1;
            setMessage("", false);
            bestCombo = 0;
            bestTime = 6000L;
            for(int i = 0; i < 4; i++)
                slotOffsets[i] = 149;

            // Stages 0 and 1 fill the shared pool from stageTimeLimits. Stage 3 also resets the
            // fuse and reads the fuse sprite's size, and the other stages only restart the state
            // clock.
            switch(stageIndex)
            {
            case 0:
            case 1:
                remainingMillis = stageTimeLimits[stageIndex];
                totalMillis = remainingMillis;
                frameStartMillis = System.currentTimeMillis();
                return;

            case 3:
                explodeDelta = 0;
                explodeVelocity = 0;
                explodeStep = 0;
                shotCount = 0;
                finalPhase = 0;
                remainingMillis = stageTimeLimits[stageIndex];
                totalMillis = remainingMillis;
                imageWidth = ((Image)Renderer.spriteImages[15][0]).getWidth();
                imageHeight = ((Image)Renderer.spriteImages[15][0]).getHeight();
                frameStartMillis = System.currentTimeMillis();
                return;

            default:
                frameStartMillis = System.currentTimeMillis();
                return;
            }

        case 23:
            setMessage("", false);
            break;

        // Sets up the prize wheel shown after a right answer in stage 4. pausedMillis is -1 here
        // and is added back into the countdown, so it is never a paused span.
        case 24:
        {
            rightKeyVisible = true;
            pausedMillis = -1L;
            selectedButton = 0;
            hasFinished = false;
            tickCounter = 0;
            startMillis = System.currentTimeMillis();
            // Rotation example: start 3 gives 300, -100, 200, -100, 100, -100.
            int idx = Input.randomInt(scoreValues.length);
            scoreValues[0] = scoreDeltas[idx];
            if(scoreValues[0] < 0)
                slotPalettes[0] = paletteIndex;
            for(int i = 1; i < scoreValues.length; i++)
            {
                idx = (idx + 1) % scoreValues.length;
                scoreValues[i] = scoreDeltas[idx];
            }

            // With player palette 4, the positive buttons take palettes 5, 0 and 1 in wheel order.
            int nextPal = (paletteIndex + 1) % 6;
            for(int i = 0; i < scoreValues.length; i++)
                if(scoreValues[i] < 0)
                {
                    slotPalettes[i] = paletteIndex;
                } else
                {
                    slotPalettes[i] = nextPal;
                    nextPal = (nextPal + 1) % 6;
                }

            break;
        }

        // Between stage 3 rounds. Shows the round popup, charges the elapsed time to the pool and
        // deals a fresh deck from question 0.
        case 26:
            pauseStartMillis = -1L;
            rightKeyVisible = true;
            shotCount++;
            Popup.show(retryIconIds, (short)64, (short)40, 0, retryIconIds.length, 3, 1, 0, GameData.popupTheme);
            remainingMillis -= elapsedMillis;
            elapsedMillis = 0L;
            loadLevel();
            break;

        // Ends the stage. It frees memory, loads the result graphics and works out the medal
        // before saveProgress, so the saved level and stars use the medal.
        case 30:
            System.gc();
            Renderer.spritesDirty = true;
            short rewardSlots[] = {
                5, 6, 9, 2, 13, 11, 27
            };
            Renderer.loadSprites(rewardSlots);
            Renderer.flush();
            rightKeyVisible = true;
            setFormattedText(GameCanvas.strings[resultTextIds[0]]);
            if(resultTextIds.length == 1)
                lastTextReached = true;
            textIndex = 0;
            slideOffset = 128;
            medalIndex = -1;
            // The thresholds rise, so each later test overwrites the earlier one and medalIndex
            // ends up as the highest medal reached, or -1 for none.
            if(score >= starThresholds[stageIndex][0])
                medalIndex = 0;
            if(score >= starThresholds[stageIndex][1])
                medalIndex = 1;
            if(score >= starThresholds[stageIndex][2])
                medalIndex = 2;
            saveProgress(true, true);
            Effects.start(0);
            Effects.start(1);
            break;

        // Resets the results animation so the score line starts at y 140, and slides the screen in
        // from 128.
        case 31:
            statsPage = 0;
            statsShown = 0;
            revealCount = 0;
            barHeight = 0;
            barWidth = 0;
            rightKeyVisible = true;
            worldOffset = levelNumber;
            worldOffset *= 2;
            resultTextY = 140;
            animFrame = 0;
            animPhase = 0;
            slideOffset = 128;
            break;

        // Opening story pages, paged by textIndex with the mascot below. Case 50 does the same for
        // the ending pages.
        case 33:
            setFormattedText(GameCanvas.strings[introTextIds[0]]);
            rightKeyVisible = true;
            GameCanvas.fadeInActive = true;
            textIndex = 0;
            mascotX = 64;
            mascotY = 144;
            textReveal = 0;
            break;

        case 50:
            textIndex = 0;
            mascotX = 64;
            setFormattedText(GameCanvas.strings[endingTextIds[textIndex]]);
            GameCanvas.fadeInActive = true;
            break;
        }
        frameStartMillis = System.currentTimeMillis();
    }

    /**
     * Resets slotOrder to the identity. Unless the application property Cheat is "true", it then
     * drops answers 0 to 3 into random free slots, so each slot ends up with exactly one answer.
     */
    private static void shuffleSlots()
    {
        boolean taken[] = new boolean[4];
        for(byte s = 0; s < 4; s++)
        {
            slotOrder[s] = s;
            taken[s] = false;
        }

        String cheat = Buzz.instance.getAppProperty("Cheat");
        boolean isCheat = false;
        if(cheat != null && cheat.compareTo("true") == 0)
            isCheat = true;
        if(!isCheat)
        {
            for(byte s = 0; s < 4; s++)
            {
                byte pos;
                do
                    pos = (byte)Input.random(4);
                while(taken[pos]);
                taken[pos] = true;
                slotOrder[pos] = s;
            }

        }
    }

    /**
     * Wraps s into the shared buffer at 112 px, or 112 minus three timer radii when the timer disc
     * is shown, and centres the block in the question box. With radius 8 the width is 88 and textX
     * is 64 - 12 = 52, so the text sits left of the disc. textHeight spans the first to last line,
     * (lines - 1) * rowStep.
     */
    private static void setMessage(String s, boolean withBox)
    {
        lineStarts[0] = 0;
        textLines[0] = s;
        textWidth = 112;
        textScale = 1;
        if(withBox)
            textWidth = 112 - timerRadius * 3;
        textLineCount = Renderer.wrapText(lineStarts, textLines, null, textWidth, 0, textScale);
        textHeight = (textLineCount - 1) * rowStep;
        textX = 64 - (112 - textWidth >> 1);
        textY = gridOriginY + (gridHeight - textHeight >> 1);
    }

    /**
     * Copies s while expanding placeholders, then wraps at 96 px centred on x 64, with 9 px per
     * line for centring. Only the two characters after '(' are compared; on a match the whole
     * five-character token is skipped.
     */
    private static void setFormattedText(String s)
    {
        lineStarts[0] = 0;
        String text = "";
        // "(nik)" is replaced by the player name, "(top)" by the stage title
        for(int i = 0; i < s.length(); i++)
            if(s.charAt(i) == '(')
            {
                if(s.charAt(i + 1) == "(nik)".charAt(1) && s.charAt(i + 2) == "(nik)".charAt(2))
                {
                    i += "(nik)".length() - 1;
                    text = (new StringBuffer()).append(text).append(playerName).toString();
                } else
                if(s.charAt(i + 1) == "(top)".charAt(1) && s.charAt(i + 2) == "(top)".charAt(2))
                {
                    i += "(top)".length() - 1;
                    text = (new StringBuffer()).append(text).append(GameCanvas.strings[stageLabelKeys[stageIndex][0]]).append(" ").append(GameCanvas.strings[stageLabelKeys[stageIndex][1]]).toString();
                } else
                {
                    text = (new StringBuffer()).append(text).append(s.substring(i, i + 1)).toString();
                }
            } else
            {
                text = (new StringBuffer()).append(text).append(s.substring(i, i + 1)).toString();
            }

        textLines[0] = text;
        textWidth = 96;
        textScale = 1;
        textLineCount = Renderer.wrapText(lineStarts, textLines, null, textWidth, 0, textScale);
        textHeight = textLineCount * 9;
        textX = 64;
        textY = gridOriginY + (gridHeight - textHeight >> 1);
    }

    /**
     * One tick. It applies any pending menu, then runs the popup and returns while a menu is open,
     * which freezes the game. Otherwise it runs the current state, then the stage 3 fuse, the
     * score popup and the menu key, in that order.
     */
    public static void update()
    {
        if(hasPendingMenu)
        {
            hasPendingMenu = false;
            menuState = pendingMenu;
            // Builds the options list from the groups that apply and opens it. keyHandled stops
            // the key that opened the menu from also choosing an item.
            if(menuState == 1)
            {
                GameData.menuOptions = new byte[menuIconIds.length][];
                int count = 0;
                GameData.menuOptions[0] = menuIconIds[0];
                count++;
                if(Input.soundSupported)
                {
                    GameData.menuOptions[1] = menuIconIds[2];
                    count++;
                }
                GameData.menuOptions[count] = menuIconIds[3];
                count++;
                Popup.show(GameData.menuOptions, (short)64, (short)106, 0, count, 3, 1, 0, GameData.popupTheme);
                Popup.keyHandled = true;
                // Sets the sound item's initial sub-choice to show whether sound is on or off.
                if(Input.soundSupported)
                    Popup.setChoice(1, Input.soundOn ? 0 : 1);
            } else
            if(menuState == 2)
            {
                Popup.show(pauseIconIds, (short)64, (short)106, 0, pauseIconIds.length, 3, 1, 0, GameData.popupTheme);
                Popup.keyHandled = false;
            } else
            if(menuState == 0)
            {
                // Closing the menu adds the time since the pause began to pausedMillis, which
                // every state clock subtracts.
                if(pauseStartMillis != -1L)
                {
                    pausedMillis += System.currentTimeMillis() - pauseStartMillis;
                }
                pauseStartMillis = -1L;
            }
        }
        if(menuState != 0)
        {
            Popup.update();
            if(Popup.done)
            {
                switch(menuState)
                {
                case 1:
                    // Choice 0 resumes play and the last item opens the quit confirm. Confirming
                    // the sound item clears done so the popup stays open; the sound itself toggles
                    // on touch below.
                    if(Popup.choice == 0)
                    {
                        setPendingMenu(0);
                        // Popup's state is static and was taken over by the options menu, so the
                        // round popup has to be shown again.
                        if(GameCanvas.state == 26)
                            Popup.show(retryIconIds, (short)64, (short)40, 0, retryIconIds.length, 3, 1, 0, GameData.popupTheme);
                    } else
                    if(Popup.choice == 1 + (Input.soundSupported ? 1 : 0))
                    {
                        setPendingMenu(2);
                    } else
                    {
                        Popup.done = false;
                    }
                    break;

                case 2:
                    switch(Popup.choice)
                    {
                    case 0:
                        setPendingMenu(1);
                        break;

                    case 1:
                        GameCanvas.setNextState(65);
                        break;
                    }
                    break;
                }
            } else
            if(Popup.touched && Input.soundSupported && Popup.choice == 1)
            {
                Input.soundOn = !Input.soundOn;
                Effects.start(2);
            }
            return;
        }
        switch(GameCanvas.state)
        {
        // Confirm keys start the question only once the last slot is fully out. For timed stages,
        // the time spent on this screen comes off the pool.
        case 1:
            if((Input.isKeyPressed((byte)4, true) || Input.isKeyPressed((byte)5, true) || Input.isKeyPressed((byte)14, true)) && slotOffsets[3] <= -128)
            {
                GameCanvas.setNextState(2);
                remainingMillis -= elapsedMillis;
                elapsedMillis = 0L;
            }
            if(slotOffsets[3] <= -128)
                setMessage((new StringBuffer()).append(GameCanvas.strings[0]).append(questionIndex + 1).toString(), stageTimedFlags[stageIndex] == 1 && stageFlags[stageIndex][0] == 1);
            break;

        // The question becomes answerable once the last slot has come to rest at 0.
        case 2:
            if(slotOffsets[3] == 0)
                GameCanvas.setNextState(11);
            break;

        // Shared by the result screen (13) and the time-out answer screen (5). It leaves after 4 s
        // less pauses, or on a confirm key.
        case 5:
        case 13:
            if(GameCanvas.state == 13 && hitSuccess && (stageScoreModes[stageIndex] == 1 || stageScoreModes[stageIndex] == 5))
            {
                // the time bonus drains into the remaining time a tenth at a time
                if(bonusMillis < 10L)
                {
                    remainingMillis += bonusMillis;
                    bonusMillis = 0L;
                } else
                {
                    // Each tick moves a tenth of the bonus into the pool: 3000 adds 300, then 270,
                    // and so on, and under 10 ms the remainder goes in at once.
                    remainingMillis += bonusMillis / 10L;
                    bonusMillis -= bonusMillis / 10L;
                }
            }
            if(System.currentTimeMillis() - frameStartMillis - pausedMillis > 4000L || Input.isKeyPressed((byte)4, true) || Input.isKeyPressed((byte)5, true) || Input.isKeyPressed((byte)14, true))
            {
                // Later setNextState calls override earlier ones. The base choice is the next
                // question or the stage end (23), but a stage 4 hit goes to the wheel instead and
                // a completed stage 3 streak to the round popup with its bonus.
                boolean advanced = true;
                questionIndex++;
                if(questionIndex >= stageItemCounts[stageIndex])
                    advanced = false;
                if(advanced)
                    GameCanvas.setNextState(1);
                else
                    GameCanvas.setNextState(23);
                if(stageIndex == 4 && hitSuccess)
                    GameCanvas.setNextState(24);
                if(stageIndex == 3 && hitStreak == requiredCount)
                {
                    GameCanvas.setNextState(26);
                    hitStreak = 0;
                    pendingScore = streakBonuses[requiredCount];
                    scorePopupActive = true;
                    popupFrame = 0;
                }
                wasHit = false;
                pendingPenalty = 0;
            }
            break;

        case 11:
            if(!isCommitted)
            {
                // Each iteration consults Input.isTapped: a tap on the slot already under the
                // cursor commits it if usable, otherwise it moves the cursor.
                for(int i = 0; i < slotLeft.length; i++)
                    if(Input.isTapped())
                    {
                        if(i == cursorSlot)
                        {
                            if(slotUsable[cursorSlot])
                                isCommitted = true;
                        } else
                        {
                            cursorSlot = (byte)i;
                        }
                    }

                // Keys 10 to 13 pick and commit slots 0 to 3 directly. Keys 0 and 1 step the
                // cursor with wraparound, (c + 3) & 3 going back so 0 becomes 3.
                if(Input.isKeyPressed((byte)10, true) && slotUsable[0])
                {
                    cursorSlot = 0;
                    isCommitted = true;
                } else
                if(Input.isKeyPressed((byte)11, true) && slotUsable[1])
                {
                    cursorSlot = 1;
                    isCommitted = true;
                } else
                if(Input.isKeyPressed((byte)12, true) && slotUsable[2])
                {
                    cursorSlot = 2;
                    isCommitted = true;
                } else
                if(Input.isKeyPressed((byte)13, true) && slotUsable[3])
                {
                    cursorSlot = 3;
                    isCommitted = true;
                } else
                if(Input.isKeyPressed((byte)0, true))
                    cursorSlot = (byte)(cursorSlot + 3 & 3);
                else
                if(Input.isKeyPressed((byte)1, true))
                    cursorSlot = (byte)(cursorSlot + 1 & 3);
                else
                if(!Input.isKeyPressed((byte)4, true) && !Input.isKeyPressed((byte)5, true) && !Input.isKeyPressed((byte)14, true) || !slotUsable[cursorSlot])
                {
                    // Reached when no confirm key is pressed or the cursor slot is unusable. Key 9
                    // or a tap banks the stage 1 run worth stageScoreTable[1][min(run, 6)], so a
                    // run of 3 banks 500, or ends a stage 3 game once the streak is met.
                    if(Input.isKeyPressed((byte)9, true) || Input.isTapped())
                        if(stageIndex == 1 && currentHitRun > 0)
                        {
                            scorePopupActive = true;
                            pendingScore = stageScoreTable[stageIndex][Math.min(currentHitRun, stageScoreTable[stageIndex].length - 1)];
                            popupFrame = 0;
                            currentHitRun = 0;
                        } else
                        if(stageIndex == 3 && hitStreak >= requiredCount)
                        {
                            slotOffsets[3] = -128;
                            GameCanvas.setNextState(23);
                        }
                } else
                {
                    // A confirm key on a usable slot commits it.
                    isCommitted = true;
                }
            }
            // Once committed, the state moves to 12 as soon as any time has passed, and the clocks
            // below are not advanced.
            if(isCommitted)
            {
                commitTicks++;
                if(System.currentTimeMillis() - frameStartMillis + pausedMillis > 0L)
                    GameCanvas.setNextState(12);
                break;
            }
            // Pauses are subtracted so menu time never counts against the player.
            elapsedMillis = System.currentTimeMillis() - frameStartMillis - pausedMillis;
            switch(stageIndex)
            {
            case 0:
            case 1:
            case 3:
                // Running past the pool jumps questionIndex to the end, so the stage finishes
                // after states 14 and 5. With a 36000 ms pool, nearEnd turns on once less than
                // 9000 ms is left.
                if(elapsedMillis >= remainingMillis)
                {
                    elapsedMillis = remainingMillis;
                    questionIndex = stageItemCounts[stageIndex];
                    GameCanvas.setNextState(14);
                }
                nearEnd = remainingMillis - elapsedMillis < remainingMillis >> 2;
                break;

            default:
                // Untimed stages measure against the per-question limit, and a time-out moves to
                // state 14 for that question only.
                if(elapsedMillis >= (long)stageTimeLimits[stageIndex])
                {
                    elapsedMillis = stageTimeLimits[stageIndex];
                    GameCanvas.setNextState(14);
                }
                nearEnd = (long)stageTimeLimits[stageIndex] - elapsedMillis < (long)(stageTimeLimits[stageIndex] >> 2);
                break;
            }
            // Points are recomputed every tick. Mode 4, stage 1, stays 0 and is paid only when the
            // run is banked.
            currentPoints = 0;
            if(stageScoreModes[stageIndex] == 0)
                currentPoints = stageScoreTable[stageIndex][0];
            else
            if(stageScoreModes[stageIndex] == 3)
                currentPoints = stageScoreTable[stageIndex][Math.min(currentHitRun, stageScoreTable[stageIndex].length - 1)];
            else
            if(stageScoreModes[stageIndex] == 2 || stageScoreModes[stageIndex] == 5)
            {
                // Linear decay rounded down to tens. 400 points, a 10000 ms limit and 2600 ms
                // elapsed give 400 - 104 = 296, stored as 290.
                currentPoints = (int)((long)stageScoreTable[stageIndex][0] - ((long)stageScoreTable[stageIndex][0] * elapsedMillis) / (long)stageTimeLimits[stageIndex]);
                currentPoints = currentPoints / 10 * 10;
                if(currentPoints < 0)
                    currentPoints = 0;
            }
            break;

        case 12:
            // The selection blinks for 1.8 s before the answer is judged in state 13.
            if(System.currentTimeMillis() - frameStartMillis - pausedMillis > 1800L)
                GameCanvas.setNextState(13);
            break;

        case 14:
            // The time-out message shows for 1 s, then state 5 reveals the right answer.
            if(System.currentTimeMillis() - frameStartMillis - pausedMillis > 1000L)
                GameCanvas.setNextState(5);
            break;

        case 20:
            // Leaves on a key, or once the banner has slid 128 px off to the left.
            if(Input.isKeyPressed((byte)4, true) || Input.isKeyPressed((byte)5, true) || Input.isKeyPressed((byte)14, true) || bannerX < -128)
                GameCanvas.setNextState(21);
            break;

        case 21:
            // Restarts the page reveal at the moment the panel fade ends.
            if(introTicks == introDuration)
                textReveal = 0;
            // Keys count only after the fade. A press first completes the page, then turns to the
            // next, and on the last page starts the fade-out; the move to 22 waits for fadeDone.
            if(introTicks > introDuration && (Input.isKeyPressed((byte)4, true) || Input.isKeyPressed((byte)5, true) || Input.isKeyPressed((byte)14, true)))
                if(textReveal < textLines[0].length())
                {
                    textReveal = textLines[0].length();
                } else
                if(textIndex < stageMenuIds[stageIndex].length - 1)
                {
                    textReveal = 0;
                    textIndex++;
                    if(textIndex == stageMenuIds[stageIndex].length - 1)
                        lastTextReached = true;
                    setFormattedText(GameCanvas.strings[stageMenuIds[stageIndex][textIndex]]);
                } else
                {
                    GameCanvas.fadeOutActive = true;
                }
            if(GameCanvas.fadeDone)
            {
                medalIndex = -1;
                GameCanvas.setNextState(22);
            }
            break;

        case 22:
            // Play starts once the fade-in ends. Stage 3 first goes to the round popup to pick
            // requiredCount.
            if(!GameCanvas.fadeInActive)
            {
                GameCanvas.setNextState(1);
                if(stageIndex == 3)
                    GameCanvas.setNextState(26);
            }
            break;

        case 23:
            // The results follow once the slots and box have slid out and no fade is running.
            if(slotOffsets[3] <= -128 && !GameCanvas.fadeOutActive)
            {
                attemptCount++;
                GameCanvas.setNextState(30);
            }
            if(GameCanvas.fadeDone)
                GameCanvas.setNextState(22);
            break;

        case 24:
            // After the stop, 60 ticks of prize animation play, then the game moves on to the next
            // question or to the stage end.
            if(hasFinished)
            {
                tickCounter++;
                if(Input.isKeyPressed((byte)5, true))
                    Input.clearKeys();
                if(tickCounter > 60)
                    if(questionIndex >= stageItemCounts[stageIndex])
                    {
                        GameCanvas.setNextState(23);
                    } else
                    {
                        cursorSlot = -1;
                        bestCombo = 0;
                        GameCanvas.setNextState(1);
                    }
            } else
            if(Input.isKeyPressed((byte)4, true) || Input.isKeyPressed((byte)5, true) || Input.isKeyPressed((byte)14, true) || System.currentTimeMillis() - (startMillis + pausedMillis) > 5000L && stageIndex == 4)
            {
                // A confirm key or 5 s in stage 4 stops the selector. The value under it is added
                // to both scores, each clamped at 0.
                score += scoreValues[selectedButton];
                if(score < 0)
                    score = 0;
                totalScore += scoreValues[selectedButton];
                if(totalScore < 0)
                    totalScore = 0;
                hasFinished = true;
            }
            break;

        case 26:
            // The popup runs only when it is not busy. Choice c sets requiredCount c + 2 and a
            // deadline of 8000 + 2000c ms plus the time already spent in the popup.
            if(Popup.busy == 0)
            {
                Popup.update();
                if(Popup.done)
                {
                    GameCanvas.setNextState(1);
                    requiredCount = Popup.choice + 2;
                    deadlineMillis = 8000 + 2000 * Popup.choice + elapsedMillis;
                    deadlineTotal = deadlineMillis;
                }
            }
            // The pool keeps draining while the popup is up, and if it runs out the slots are
            // marked out and the stage ends.
            elapsedMillis = System.currentTimeMillis() - frameStartMillis - pausedMillis;
            if(elapsedMillis >= remainingMillis)
            {
                elapsedMillis = remainingMillis;
                slotOffsets[3] = -128;
                GameCanvas.setNextState(23);
            }
            break;

        case 30:
            // Text reveal is driven by GameCanvas.updateCount here. Confirm completes the page,
            // then pages on, and moves to the stats only when the slide-in has finished.
            if(Input.isKeyPressed((byte)4, true) || Input.isKeyPressed((byte)5, true) || Input.isKeyPressed((byte)14, true))
                if(GameCanvas.updateCount < textLines[0].length())
                {
                    GameCanvas.updateCount = textLines[0].length();
                } else
                if(textIndex < resultTextIds.length - 1)
                {
                    GameCanvas.updateCount = 0;
                    textIndex++;
                    if(textIndex == resultTextIds.length - 1)
                        lastTextReached = true;
                    setFormattedText(GameCanvas.strings[resultTextIds[textIndex]]);
                } else
                if(slideOffset == 0)
                {
                    GameCanvas.setNextState(31);
                }
            break;

        case 31:
            // Results animation. Phases 0 and 2 raise a line and phases 1 and 3 hold it for 40
            // frames, with phase 3 also fading the colours; phase 4 shows the stats.
            animFrame++;
            highlightColor = worldPalettes[currentWorld][0];
            highlightColor2 = worldPalettes[currentWorld][1];
            boolean hasReward = false;
            if(medalIndex > -1)
                hasReward = true;
            // The line rises 4 px a frame from 140 to 26, which takes 29 frames.
            if(animPhase == 0 || animPhase == 2)
            {
                resultTextY -= 4;
                if(resultTextY < 26)
                {
                    resultTextY = 26;
                    animFrame = 0;
                    animPhase++;
                }
            } else
            if((animPhase == 1 || animPhase == 3) && animFrame < 40)
            {
                // Over phase 3's 40 frames, a medal fades the colours from white into the world
                // pair, and no medal fades them from the world pair to 0x333333.
                if(animPhase == 3)
                    if(hasReward)
                    {
                        highlightColor = Renderer.blend(0xffffff, worldPalettes[currentWorld][0], 255 * animFrame / 40);
                        highlightColor2 = Renderer.blend(0xffffff, worldPalettes[currentWorld][1], 255 * animFrame / 40);
                    } else
                    {
                        highlightColor = Renderer.blend(worldPalettes[currentWorld][0], 0x333333, 255 * animFrame / 40);
                        highlightColor2 = Renderer.blend(worldPalettes[currentWorld][1], 0x333333, 255 * animFrame / 40);
                    }
            } else
            if((animPhase == 1 || animPhase == 3) && animFrame >= 40)
            {
                // The end of phase 1 brings the line back to 140 for the medal in phase 2. Phase 3
                // ends at frame 41.
                if(animPhase == 1)
                {
                    resultTextY = 140;
                    animFrame = 0;
                    animPhase++;
                }
                if(animPhase == 3 && !hasReward)
                {
                    highlightColor = 0x333333;
                    highlightColor2 = 0x333333;
                }
                // The strict test moves phase 3 on one frame after the 40-frame fade.
                if(animPhase == 3 && animFrame > 40)
                {
                    animFrame = 0;
                    animPhase = 4;
                }
            }
            // Without a medal the colours stay at 0x333333 from then on.
            if(animPhase > 3 && !hasReward)
            {
                highlightColor = 0x333333;
                highlightColor2 = 0x333333;
            }
            // After 10 frames, keys turn pages or start the fade-out. The stats box grows over 6
            // frames to 96 by 120, and statsShown then counts up so drawStats adds rows.
            if(!GameCanvas.fadeOutActive && animPhase == 4)
            {
                if(animFrame > 10)
                {
                    if(Input.isKeyPressed((byte)4, true) || Input.isKeyPressed((byte)5, true) || Input.isKeyPressed((byte)14, true))
                        GameCanvas.fadeOutActive = true;
                    // Paging wraps over the pages of statsLayouts[0]: with two pages, back from
                    // page 0 is (0 - 1 + 2) % 2 = 1.
                    if(Input.isKeyPressed((byte)2, true) || Input.isKeyPressed((byte)13, true) || Input.isTapped())
                        statsPage = (statsPage - 1 + statsLayouts[0].length) % statsLayouts[0].length;
                    else
                    if(Input.isKeyPressed((byte)3, true) || Input.isKeyPressed((byte)15, true) || Input.isTapped())
                        statsPage = (statsPage + 1) % statsLayouts[0].length;
                }
                revealCount = Math.min(animFrame, 6);
                if(revealCount == 6)
                    statsShown++;
                barWidth = (96 * revealCount) / 6;
                barHeight = (120 * revealCount) / 6;
            }
            if(!GameCanvas.fadeOutActive && animPhase == 5 && animFrame > 10 && (Input.isKeyPressed((byte)4, true) || Input.isKeyPressed((byte)5, true) || Input.isKeyPressed((byte)14, true)))
                GameCanvas.fadeOutActive = true;
            // On fade done a medal unlocks the level and goes on to the next one through state 19.
            // Without a medal the game goes to state 65.
            if(GameCanvas.fadeDone)
            {
                if(medalIndex > -1)
                    GameData.levelUnlocked[levelNumber] = true;
                if(GameCanvas.state == 31)
                {
                    if(medalIndex > -1)
                    {
                        GameCanvas.setNextState(19);
                        levelNumber++;
                    } else
                    {
                        GameCanvas.setNextState(65);
                    }
                }
            }
            break;

        case 33:
            // Paged like state 21 but without the fade wait. After the last page the fade-out
            // leads to stage setup.
            if(Input.isKeyPressed((byte)4, true) || Input.isKeyPressed((byte)5, true) || Input.isKeyPressed((byte)14, true))
                if(textReveal < textLines[0].length())
                {
                    textReveal = textLines[0].length();
                } else
                if(textIndex < introTextIds.length - 1)
                {
                    textReveal = 0;
                    textIndex++;
                    if(textIndex == introTextIds.length - 1)
                        lastTextReached = true;
                    setFormattedText(GameCanvas.strings[introTextIds[textIndex]]);
                } else
                {
                    GameCanvas.fadeOutActive = true;
                }
            if(GameCanvas.fadeDone)
                GameCanvas.setNextState(19);
            break;

        // After the last page, each confirm moves the mascot 1 px right. Once it is past 64 it
        // speeds up by a third of its distance each tick, and it leaves at 144 for state 65.
        case 50:
            if(Input.isKeyPressed((byte)4, true) || Input.isKeyPressed((byte)5, true) || Input.isKeyPressed((byte)14, true))
                if(GameCanvas.updateCount < textLines[0].length())
                {
                    GameCanvas.updateCount = textLines[0].length();
                } else
                if(textIndex < endingTextIds.length - 1)
                {
                    GameCanvas.updateCount = 0;
                    textIndex++;
                    if(textIndex == endingTextIds.length - 1)
                        lastTextReached = true;
                    setFormattedText(GameCanvas.strings[endingTextIds[textIndex]]);
                } else
                {
                    mascotX++;
                }
            if(mascotX > 64)
            {
                mascotX += (mascotX - 64) / 3 + 1;
                if(mascotX > 144)
                    GameCanvas.setNextState(65);
            }
            break;
        }
        // The stage 3 fuse runs after the state switch on every tick. In state 11 its length
        // follows the time left before the deadline, and when it reaches 0 it bursts for -200 and
        // empties the pool.
        if(stageIndex == 3)
            if(finalPhase == 0)
            {
                if(GameCanvas.state == 11)
                {
                    // A 100 by 20 fuse sprite with a 10000 ms deadline and 2500 ms elapsed gives
                    // 80 * 7500 / 10000 = 60 px.
                    scaleWidth = (int)((long)(imageWidth - imageHeight) * (deadlineMillis - elapsedMillis) / deadlineTotal);
                    if(scaleWidth <= 0)
                    {
                        explodeStep = 0;
                        explodeVelocity = 10;
                        explodeDelta = 10;
                        finalPhase = 1;
                        pendingScore = -200;
                        scorePopupActive = true;
                        popupFrame = 0;
                        if(stageIndex == 3)
                            remainingMillis = 0L;
                    }
                }
            } else
            if(finalPhase == 1)
            {
                // The velocity rises by a shrinking step, 20, 29, 37 and so on, then falls. It
                // stays positive for 21 steps, and paint flashes only while it is positive.
                explodeVelocity += explodeDelta;
                explodeDelta--;
                explodeStep++;
            }
        // A popup lasts 21 frames. The points land at frame 20 and each of the last two frames
        // bumps the labels down a quarter label height.
        if(scorePopupActive)
        {
            popupFrame++;
            if(popupFrame == 1)
                popupOffset = 0;
            if(popupFrame == 20)
            {
                score += pendingScore;
                totalScore += pendingScore;
                popupOffset += labelHeight >> 2;
                pendingScore = 0;
                if(score < 0)
                    score = 0;
                if(totalScore < 0)
                    totalScore = 0;
            } else
            if(popupFrame == 21)
            {
                popupOffset += labelHeight >> 2;
                scorePopupActive = false;
            }
        }
        // The bump decays by 1 px a tick, so the score labels settle back.
        if(popupOffset > 0)
            popupOffset--;
        // Key 6 opens the options menu when the right key is shown and no fade is running. In
        // states 11, 26 and 24, whose clocks run, the pause start is recorded.
        if(Input.isKeyPressed((byte)6, true) && rightKeyVisible && !GameCanvas.fadeInActive && !GameCanvas.fadeOutActive && !GameCanvas.fadeDone)
        {
            setPendingMenu(1);
            if(GameCanvas.state == 11 || GameCanvas.state == 26 || GameCanvas.state == 24)
                pauseStartMillis = System.currentTimeMillis();
        }
    }

    /**
     * Draws the current state from the shared fields and ends by setting the soft keys its branch
     * picked. Menus replace the whole scene. Several branches also advance animation counters,
     * such as the banner, panel, slide offsets and wheel selector, so those move once per paint.
     */
    public static void paint(Graphics g)
    {
        if(menuState != 0)
        {
            GameData.drawBackdrop(g, 45);
            if(menuState == 1)
                Renderer.drawText(g, 1, GameCanvas.strings[103], 64, 79, 0, 3, -1);
            else
            if(menuState == 2)
                Renderer.drawText(g, 1, GameCanvas.menuStrings[50], 64, 79, 0, 3, -1);
            Popup.paint(g);
        } else
        if(GameCanvas.state == 20)
        {
            fillArea(g, panelX, panelTopY, panelWidth, panelHeight, worldPalettes[currentWorld][0]);
            // Per-kind colour effect. For kind 0, after frame 15 A ramps by 86 a frame while B is
            // 82, then both move a fifth toward each other and swap each frame, and frame 32 snaps
            // both to 255.
            switch(bannerKind)
            {
            case 0:
                if(bannerFrame > 15 && bannerFrame <= 20)
                {
                    bannerColorA = (bannerFrame - 15) * 86;
                    bannerColorB = 82;
                } else
                if(bannerFrame > 20)
                {
                    int aNow = bannerColorA;
                    int bNow = bannerColorB;
                    if(bannerColorA != bannerColorB)
                    {
                        int delta = (bannerColorA - bannerColorB) / 5;
                        bannerColorA = bNow + delta;
                        bannerColorB = aNow - delta;
                        if(bannerFrame == 32)
                        {
                            bannerColorB = 255;
                            bannerColorA = 255;
                        }
                    }
                }
                break;

            case 1:
                if(bannerFrame > 10 && bannerColorA < 255)
                    bannerColorA += (255 - bannerColorA) / 4 + 1;
                bannerColorB = bannerColorA;
                break;

            case 2:
                if(GameCanvas.frameCount % 40 < 20)
                    bannerColorA = 215 + GameCanvas.frameCount % 20 * 2;
                else
                    bannerColorA = 255 - GameCanvas.frameCount % 20 * 2;
                bannerColorB = bannerColorA;
                break;

            case 3:
                iconX = bannerSpeed;
                break;
            }
            // The banner slides in, rests from the time it passes 0 until frame 42, then slides
            // out, speeding up by 2 px per frame each frame.
            bannerSpeed += 2;
            if(slidePhase == 0 || slidePhase == 2)
                bannerX -= bannerSpeed;
            if(slidePhase == 0 && bannerX < 0)
            {
                bannerX = 0;
                slidePhase = 1;
            }
            if(slidePhase == 1 && bannerFrame > 42)
            {
                slidePhase = 2;
                bannerSpeed = 0;
            }
            Renderer.drawSprite(stageIconIds[stageIndex], iconX, iconY, 0, 0);
            // The title comes in from the right while the subtitle mirrors it from the left.
            Renderer.drawText(g, 3, titleText, 64 + bannerX, 16, 0, 3, -1);
            Renderer.drawText(g, 3, subtitleText, 64 - bannerX, 144, 0, 3, -1);
            bannerFrame++;
            GameCanvas.leftSoftKey = 9;
            GameCanvas.rightSoftKey = 13;
        } else
        if(GameCanvas.state == 21)
        {
            GameData.drawBackdrop(g, 5);
            // The frame width scales with the panel: 200 px high gives 10, and 120 gives 6.
            int frameWidth = (panelHeight * 8) / 160;
            drawFrame(g, panelX, panelTopY, panelWidth, panelHeight, frameWidth);
            // During the fade the panel blends from the world colour to 0x333333 over
            // introDuration frames. After it, the text reveals one character a frame.
            if(introTicks++ < introDuration)
            {
                int c = Renderer.blend(worldPalettes[currentWorld][0], 0x333333, 255 * introTicks / introDuration);
                fillArea(g, panelX, panelTopY, panelWidth, panelHeight, c);
                drawMascot(mascotX - mascotOffset, 160);
            } else
            {
                g.setColor(0x333333);
                g.fillRect(panelX, panelTopY, panelWidth, panelHeight);
                Renderer.drawTextBlock(g, lineStarts, textLines, null, panelX + 6, panelTopY + 6, panelWidth - 12, 0, 1, 9, 20, textReveal++, false, true);
                textLines[0].length();
                drawMascot(mascotX, 160);
            }
            // The mascot closes a quarter of its offset plus 1 px each frame, so it eases in.
            if(mascotOffset > 0)
                mascotOffset -= mascotOffset / 4 + 1;
            // Each frame takes a sixth of what is left plus 1: 40 goes to 33, then 27, and so on.
            // Each edge moves 40 px in all, ending at 24, 20 with an 80 by 120 panel.
            if(panelShrink > 0)
            {
                int shrink = panelShrink / 6 + 1;
                panelX += shrink;
                panelTopY += shrink;
                panelWidth -= shrink * 2;
                panelHeight -= shrink * 2;
                panelShrink -= shrink;
            }
            // The left key appears only after the fade: 12 while pages remain, 9 on the last.
            GameCanvas.leftSoftKey = -1;
            if(introTicks > introDuration)
                if(!lastTextReached)
                    GameCanvas.leftSoftKey = 12;
                else
                    GameCanvas.leftSoftKey = 9;
            GameCanvas.rightSoftKey = 13;
        } else
        if(GameCanvas.state == 33)
        {
            GameData.drawBackdrop(g, 21);
            textLines[0].length();
            drawMascot(mascotX, mascotY);
            Renderer.drawTextBlock(g, lineStarts, textLines, null, 64, 10, 96, 0, 1, 9, 3, textReveal++, true, false);
            if(lastTextReached)
            {
                GameCanvas.leftSoftKey = 9;
                GameCanvas.rightSoftKey = 13;
            } else
            {
                GameCanvas.leftSoftKey = 12;
                GameCanvas.rightSoftKey = 13;
            }
        } else
        if(GameCanvas.state == 30)
        {
            // The slide speeds up until 64 and then slows. Below 64, 60 steps to 39, 25, 16, 10,
            // 6, 3, 1 and 0.
            if(slideOffset > 0)
            {
                if(slideOffset > 64)
                    slideOffset -= (128 - slideOffset) / 3 + 1;
                else
                    slideOffset -= slideOffset / 3 + 1;
                // While sliding, the previous screen's layers still show to the right of the
                // incoming one.
                drawBackground(g, 128 - slideOffset, 162);
            } else
            {
                slideOffset = 0;
            }
            drawBackground(g, -slideOffset, 17);
            g.setColor(153);
            // The bar marks the seam between the two screens.
            g.fillRect(128 - slideOffset - 4, 0, 5, 150);
            int xPos = 64 - slideOffset;
            textLines[0].length();
            drawMascot(xPos, 144);
            Renderer.drawTextBlock(g, lineStarts, textLines, null, 64, 20, 96, 0, 1, 9, 3, GameCanvas.updateCount, true, false);
            if(lastTextReached)
            {
                GameCanvas.leftSoftKey = 9;
                GameCanvas.rightSoftKey = 13;
            } else
            {
                GameCanvas.leftSoftKey = 12;
                GameCanvas.rightSoftKey = 13;
            }
        } else
        if(GameCanvas.state == 31)
        {
            // The stats screen slides in from the left, pushing the previous layers and the mascot
            // out.
            if(slideOffset > 0)
            {
                if(slideOffset > 64)
                    slideOffset -= (128 - slideOffset) / 3 + 1;
                else
                    slideOffset -= slideOffset / 3 + 1;
                drawBackground(g, slideOffset - 128, 17);
                drawMascot(slideOffset - 128 + 64, 144);
            } else
            {
                slideOffset = 0;
            }
            g.setColor(153);
            g.fillRect(slideOffset - 4, 0, 5, 150);
            fillArea(g, slideOffset, 0, 128, 160, highlightColor);
            // Phases 0 and 1 show the label and score. Later phases show medal sprite 60 +
            // medalIndex, or a failure string when there is no medal.
            if(animPhase == 0 || animPhase == 1)
            {
                Renderer.drawText(g, 1, GameCanvas.strings[9], slideOffset + 64, resultTextY - 1, 0, 65, -1);
                Renderer.drawText(g, 1, String.valueOf(score), slideOffset + 64, resultTextY + 1, 0, 17, -1);
            } else
            if(medalIndex > -1)
                Renderer.drawSprite(60 + medalIndex, slideOffset + 64, resultTextY, 0, 0);
            else
                Renderer.drawText(g, 2, GameCanvas.strings[5], slideOffset + 64, resultTextY, 0, 3, -1);
            Input.clearKeys();
            drawBackground(g, slideOffset, 96);
            // The stats box grows with revealCount, and its contents appear once it is full size.
            if(animPhase == 4 && revealCount > 0)
            {
                drawTube(g, 16, 20, barWidth, barHeight);
                if(revealCount == 6)
                    drawStats(g, 24, 20 + (Renderer.fontSpacings[0] << 1), 104, 140 - (Renderer.fontSpacings[0] << 1), 0, statsPage, statsShown);
            }
            if(animPhase == 5)
            {
                int ph = 53 + (Renderer.fontSpacings[1] << 1);
                int py = 80 - (ph >> 1);
                if(animFrame < 6)
                {
                    drawTube(g, 3, py, (122 * animFrame) / 6, (ph * animFrame) / 6);
                } else
                {
                    drawTube(g, 3, py, 122, ph);
                    Renderer.drawText(g, 1, GameCanvas.strings[122], 64, 53 + Renderer.fontHeights[0] / 2, 0, 3, -1);
                    Renderer.drawTextBlock(g, hintTextIds, GameCanvas.strings, null, 64, 80, 96, 0, 1, 9, 3, -1, false, true);
                }
            }
            if((animPhase == 4 || animPhase == 5) && animFrame >= 6)
                GameCanvas.leftSoftKey = 9;
            GameCanvas.rightSoftKey = 13;
        } else
        if(GameCanvas.state == 50)
        {
            drawBackground(g, 0, 13);
            GameCanvas.leftSoftKey = 9;
            GameCanvas.rightSoftKey = -1;
            textLines[0].length();
            drawMascot(mascotX, 160);
            if(mascotX == 64)
                Renderer.drawTextBlock(g, lineStarts, textLines, null, 64, 20, 96, 0, 1, 9, 3, GameCanvas.updateCount, true, false);
        } else
        if(GameCanvas.state == 24)
        {
            fillArea(g, 0, 0, 128, 160, worldPalettes[currentWorld][0]);
            // paletteIndex is borrowed to colour each button and restored afterwards, since
            // drawPanel reads it.
            int keepPalette = paletteIndex;
            for(int i = 0; i < buttonPositions.length; i++)
            {
                paletteIndex = slotPalettes[i];
                drawPanel(g, buttonPositions[i][0], buttonPositions[i][1], false);
                if(!hasFinished)
                {
                    drawTube(g, buttonPositions[i][0] - (GameData.gridSize >> 1), buttonPositions[i][1] + 13 - (Renderer.fontSpacings[1] >> 1), GameData.gridSize, Renderer.fontSpacings[1]);
                    Renderer.drawText(g, 1, String.valueOf(scoreValues[i]), buttonPositions[i][0], buttonPositions[i][1] + 13, 0, 3, -1);
                }
            }

            paletteIndex = keepPalette;
            if(!hasFinished)
            {
                // With 3456 ms left this gives "03:45". Each character is drawn w apart so the
                // digits do not shift as they change, and the countdown floors at "00:00".
                long left = (5000L - (System.currentTimeMillis() - startMillis)) + pausedMillis;
                String secText = left > 0L ? (new StringBuffer()).append("0").append(left / 1000L).toString() : "00";
                int cs = (int)(left > 0L ? (left % 1000L) / 10L : 0L);
                String csText = cs < 10 ? (new StringBuffer()).append("0").append(cs).toString() : String.valueOf(cs);
                String result = (new StringBuffer()).append(secText).append(":").append(csText).toString();
                int w = Renderer.measureText(1, "0", 0);
                drawTube(g, 32, 147, 64, Renderer.fontHeights[1]);
                for(int i = 0; i < result.length(); i++)
                    Renderer.drawText(g, 1, result.substring(i, i + 1), 64 - w * 2 + w * i, 147 + (Renderer.fontHeights[1] >> 1), 0, 3, -1);

            }
            if(!hasFinished)
            {
                // The selector steps every third frame, so one lap of six buttons takes 18 frames.
                if(GameCanvas.frameCount % 3 == 0)
                    selectedButton = (selectedButton + 1) % buttonPositions.length;
                Renderer.drawSprite(45, buttonPositions[selectedButton][0] + (GameData.gridSize >> 1), buttonPositions[selectedButton][1] + (GameData.gridSize >> 1), 0, 0);
                GameCanvas.leftSoftKey = 9;
                GameCanvas.rightSoftKey = 13;
            } else
            {
                int prizeX = buttonPositions[selectedButton][0];
                int prizeY = buttonPositions[selectedButton][1];
                // Before tick 5 the closed prize shows, tick 5 flashes white, and then the opened
                // prize shows. The value rises half a pixel a tick while a part drops by (tick -
                // 2) / 2.
                if(tickCounter < 5)
                    Renderer.drawSprite(43, prizeX, prizeY, 0, 0);
                else
                if(tickCounter == 5)
                {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 128, 160);
                } else
                {
                    Renderer.drawSprite(41, prizeX, prizeY, 0, 0);
                    if(GameCanvas.frameCount % 30 < 20)
                        Renderer.drawSprite(44, prizeX, prizeY, 0, 0);
                    int drop = 0;
                    if(tickCounter > 2)
                        drop = 0 + (tickCounter - 2 >> 1);
                    Renderer.drawSprite(42, prizeX, prizeY + drop, 0, 0);
                    Renderer.drawText(g, 2, String.valueOf(scoreValues[selectedButton]), prizeX, prizeY - 10 - (tickCounter >> 1), 0, 3, -1);
                }
                GameCanvas.leftSoftKey = -1;
                GameCanvas.rightSoftKey = 13;
            }
        } else
        if(GameCanvas.state != 19)
        {
            // Gameplay screens: question box, timer, result text, answer slots and the stage HUD.
            // After the last question, the box and HUD slide with slot 0's offset.
            boolean stageDone = false;
            if(questionIndex >= stageItemCounts[stageIndex])
                stageDone = true;
            System.currentTimeMillis();
            drawBackground(g, 0, 162);
            drawTube(g, 4, gridOriginY + (stageDone ? slotOffsets[0] : 0), 120, gridHeight);
            if(Renderer.fontImages[0] != null)
            {
                short style;
                // State 1 blinks the text through blinkFrames, and states 2 and 11 draw it plain.
                // Other states hide it for the first two updates, and a negative style skips the
                // draw.
                if(GameCanvas.state == 1)
                    style = blinkFrames[GameCanvas.frameCount % blinkFrames.length];
                else
                if(GameCanvas.state != 2 && GameCanvas.state != 11)
                {
                    if(GameCanvas.updateCount <= 1)
                        style = -1;
                    else
                    if(GameCanvas.updateCount != 2 && (GameCanvas.state == GameCanvas.nextState || GameCanvas.state == 2))
                    {
                        if(GameCanvas.state != 3 && GameCanvas.state != 2)
                            style = 0;
                        else
                            style = 512;
                    } else
                    {
                        style = 256;
                    }
                } else
                {
                    style = 0;
                }
                if(style >= 0)
                    Renderer.drawTextBlock(g, lineStarts, textLines, null, textX, textY, textWidth, 0, textScale, rowStep, 3 | style, -1, false, false);
            }
            // Timed stages show the pool left against totalMillis. Untimed stages show whole
            // seconds left on the question only in states 2 and 11, so 10000 limit with 3400
            // elapsed shows "6".
            if(stageFlags[stageIndex][0] == 1)
                if(stageTimedFlags[stageIndex] == 1)
                    drawTimer(g, "", 116, 26 + (stageDone ? slotOffsets[0] : 0), 1653618, 4621287, (int)(remainingMillis - elapsedMillis), (int)totalMillis);
                else
                if(GameCanvas.state == 2 || GameCanvas.state == 11)
                    drawTimer(g, String.valueOf(((long)stageTimeLimits[stageIndex] - elapsedMillis) / 1000L), 116, 26, 1653618, 4621287, (int)((long)stageTimeLimits[stageIndex] - elapsedMillis), stageTimeLimits[stageIndex]);
            // From frame 5, the result word shows on 4 of every 6 frames. It is drawn left of
            // centre when the timer disc is up.
            if(GameCanvas.state == 13 && GameCanvas.frameCount > 4 && GameCanvas.frameCount % 6 > 1)
                if(stageFlags[stageIndex][0] == 1 && stageTimedFlags[stageIndex] == 1)
                    Renderer.drawText(g, 1, GameCanvas.strings[hitSuccess ? 2 : 3], 64 - (timerRadius * 3 >> 1), gridOriginY + (gridHeight >> 1), 2, 3, -1);
                else
                    Renderer.drawText(g, 2, GameCanvas.strings[hitSuccess ? 2 : 3], 64, gridOriginY + (gridHeight >> 1), 2, 3, -1);
            if(GameCanvas.state != 22)
            {
                int rowY = rowStartY;
                for(int i = 0; i < 4; i++)
                {
                    // Slot i starts moving once updateCount passes 4i, staggering the slide. State
                    // 2 divides by 16 a frame: -128, -8, 0. States 1 and 23 turn 0 into -1, then
                    // multiply by 16: -16, then -256, out in three frames.
                    if((GameCanvas.state == 2 || GameCanvas.state == 1 || GameCanvas.state == 23) && GameCanvas.updateCount > i * 4)
                        if(GameCanvas.state == 2)
                        {
                            for(int j = 0; j < 4; j++)
                                slotOffsets[i] /= 2;

                        } else
                        if(questionIndex > 0)
                        {
                            if(slotOffsets[i] == 0)
                                slotOffsets[i] = -1;
                            else
                            if(slotOffsets[i] > -128)
                            {
                                for(int j = 0; j < 4; j++)
                                    slotOffsets[i] <<= 1;

                            }
                        }
                    short style = 256;
                    boolean selected = false;
                    // In state 12 the chosen slot blinks. In state 13 the right slot is plain and
                    // selected, and the chosen slot is highlighted, on alternate frames only if it
                    // is also the right one; elsewhere the cursor slot is highlighted.
                    if(GameCanvas.state == 12)
                    {
                        if(cursorSlot == i)
                            style = selectBlinkFrames[GameCanvas.frameCount % selectBlinkFrames.length];
                        selected = true;
                    } else
                    if(GameCanvas.state == 13)
                    {
                        if(slotOrder[i] == 0)
                        {
                            style = 0;
                            selected = true;
                        }
                        if(cursorSlot == i && (!selected || selected && GameCanvas.frameCount % 2 == 0))
                            style = 512;
                    } else
                    {
                        style = cursorSlot == i ? (short)512 : (short)0;
                        selected = cursorSlot == i;
                    }
                    // Bounds are recorded even for slots off screen or skipped below, so they
                    // always match slotOffsets.
                    slotLeft[i] = slotOffsets[i];
                    slotTop[i] = rowY;
                    slotRight[i] = slotOffsets[i] + 96;
                    slotBottom[i] = rowY + rowPitch;
                    // In state 26 the popup occupies the area, so the slots are neither drawn nor
                    // advanced down the rows.
                    if(GameCanvas.state != 26)
                    {
                        drawSlot(g, slotOffsets[i], rowY, i, selected);
                        // Slot i shows answer line questionOffset + slotOrder[i] + 1.
                        if(style >= 0)
                            Renderer.drawText(g, 0, GameCanvas.questionTexts[topicIds[currentTopic]][questionOffset + slotOrder[i] + 1], rowPitch + slotOffsets[i] + 2, rowY + (rowPitch + rowGap >> 1), 1, 6 | style, -1);
                        rowY += rowPitch + rowGap;
                    }
                }

            }
            int hudY = 140 - (stageDone ? slotOffsets[0] : 0);
            if(stageIndex == 0)
            {
                hudY -= 10;
                g.setColor(3568599);
                g.fillRect(3, hudY, 72, 10);
                // Stage 0 draws ten boxes, each 7 px apart, lit for each right answer counted in
                // hitStreak. Medals sit at threshold * 7 + 1, so 7 answers puts one at x 50.
                for(int i = 0; i < 10; i++)
                {
                    g.setColor(3568599);
                    g.fillRect(4 + i * 7, hudY, 7, 10);
                    g.setColor(i < hitStreak ? 6724095 : 794956);
                    g.fillRect(5 + i * 7, hudY + 2, 5, 6);
                }

                drawGradientBar(g, 3, hudY - 2, 72, 2, 3568599, 794956, 0);
                drawGradientBar(g, 3, hudY + 10, 72, 2, 794956, 3568599, 1);
                Renderer.drawMedal(g, starThresholds[stageIndex][0] * 7 + 1, hudY - 3, 0);
                Renderer.drawMedal(g, starThresholds[stageIndex][1] * 7 + 1, hudY - 3, 1);
                Renderer.drawMedal(g, starThresholds[stageIndex][2] * 7 + 1, hudY - 3, 2);
            } else
            if(stageIndex == 2)
            {
                // Stage 2's bar shrinks from 44 to 2 px over the limit: halfway, its end is at
                // start + 23. During a bonus, a light fill shows bonusMillis's share of the part
                // still left.
                int hudStartX = 16 + (Renderer.fontHeights[0] >> 2);
                short hudH = Renderer.spriteInfo[36][4];
                int hudEndX = (int)((long)(hudStartX + 42) - (42L * elapsedMillis) / (long)stageTimeLimits[stageIndex] + 2L);
                g.setColor(1653618);
                g.fillRect(hudStartX, hudY - (hudH >> 1) + 3, 44, hudH - 5);
                if(GameCanvas.state == 13 && hitSuccess)
                {
                    int fillW = (int)((long)(hudEndX - hudStartX) * bonusMillis / bonusMaxMillis);
                    g.setColor(0xccccff);
                    g.fillRect(hudStartX, hudY - (hudH >> 1) + 3, fillW, hudH - 5);
                }
                drawTimer(g, String.valueOf(currentPoints), 16, hudY, 1653618, 4621287, (int)((long)stageTimeLimits[stageIndex] - elapsedMillis), stageTimeLimits[stageIndex]);
                if((GameCanvas.state == 11 || GameCanvas.state == 12 || GameCanvas.state == 13) && elapsedMillis != 0L)
                {
                    // A marker rides the bar's end. Each row is 1 px lower and 2 px narrower,
                    // which forms a down-pointing triangle.
                    int markLeft = hudEndX - 8;
                    int markTop = hudY - 8 - (hudH >> 2);
                    int markRight = hudEndX + 8;
                    g.setColor(3568599);
                    for(int i = 0; i < markRight - markLeft; i++)
                        g.fillRect(markLeft + i, markTop + i, markRight - markLeft - i * 2, 1);

                }
            } else
            if(stageIndex == 1)
            {
                g.setColor(4621287);
                g.fillRect(0, hudY - (Renderer.fontHeights[0] >> 1), 128, Renderer.fontHeights[0] + 1);
                g.setColor(794956);
                g.fillRect(0, hudY - (Renderer.fontHeights[0] >> 1) - 1, 128, 1);
                g.fillRect(0, hudY + (Renderer.fontHeights[0] >> 1) + 1, 128, 1);
                // Stage 1 draws one column per ladder step and boxes the step for currentHitRun,
                // or the last step when the run has gone past the ladder.
                for(int i = 0; i < stageScoreTable[stageIndex].length; i++)
                {
                    Renderer.drawText(g, 0, String.valueOf(stageScoreTable[stageIndex][i]), scoreColumnX[i], hudY, 1, 3, -1);
                    if(i == currentHitRun)
                    {
                        g.setColor(0xffffff);
                        g.drawRect(scoreColumnX[i] - 8, hudY - (Renderer.fontHeights[0] >> 1), 16, Renderer.fontHeights[0]);
                    } else
                    if(currentHitRun >= stageScoreTable[stageIndex].length)
                    {
                        g.setColor(0xffffff);
                        g.drawRect(scoreColumnX[stageScoreTable[stageIndex].length - 1] - 8, hudY - (Renderer.fontHeights[0] >> 1), 16, Renderer.fontHeights[0]);
                    }
                }

                if(GameCanvas.state == 11 && currentHitRun > 0)
                    Renderer.drawText(g, 1, (new StringBuffer()).append("0 - ").append(GameCanvas.strings[107]).toString(), 64, 159, 0, 65, -1);
            } else
            if(stageIndex == 3)
            {
                if(GameCanvas.state == 26)
                {
                    Popup.paint(g);
                    Renderer.drawText(g, 1, GameCanvas.strings[112], 64 - (timerRadius * 3 >> 1), gridOriginY + (gridHeight >> 1), 0, 3, -1);
                } else
                {
                    if(finalPhase == 0)
                    {
                        if(GameCanvas.state != 22)
                        {
                            // The clip reveals scaleWidth + imageHeight pixels of the fuse sprite,
                            // so the shortened fuse keeps its head.
                            g.setClip(9, 127, scaleWidth + imageHeight, imageHeight);
                            Renderer.drawSprite(66, 9, 127, 0, 0);
                            g.setClip(0, 0, 128, 160);
                        }
                        if(GameCanvas.state == 11)
                            explodeVelocity = 10 + GameCanvas.frameCount % 10;
                    } else
                    if(finalPhase == 1 && explodeVelocity > 0)
                    {
                        // Step 1 draws a white disc twice the sprite height around the fuse start,
                        // and steps 2 and 4 flash the whole screen.
                        g.setColor(0xffffff);
                        if(explodeStep == 1)
                            g.fillRoundRect(9 - (imageHeight >> 1), 127 - (imageHeight >> 1), imageHeight << 1, imageHeight << 1, imageHeight << 1, imageHeight << 1);
                        if(explodeStep == 2 || explodeStep == 4)
                            g.fillRect(0, 0, 128, 160);
                    }
                    if(stageIndex == 3)
                    {
                        drawTube(g, 52, 157 - Renderer.fontHeights[0], 25, Renderer.fontHeights[0]);
                        Renderer.drawText(g, 0, (new StringBuffer()).append(hitStreak).append("/").append(requiredCount).toString(), 64, 160 - (Renderer.fontHeights[0] >> 1) - 3, 1, 3, -1);
                    }
                }
            }
            // Screens that take input get both soft keys, and the others only the right key.
            if(GameCanvas.state == 11 || GameCanvas.state == 13 || GameCanvas.state == 26 || GameCanvas.state == 1 && slotOffsets[3] <= -128)
            {
                GameCanvas.leftSoftKey = 9;
                GameCanvas.rightSoftKey = 13;
            } else
            {
                GameCanvas.leftSoftKey = -1;
                GameCanvas.rightSoftKey = 13;
            }
        }
        // Without a menu, the right key is dropped when rightKeyVisible is false. With a menu,
        // only key 9 is offered.
        if(menuState == 0)
        {
            GameCanvas.setSoftKeys(GameCanvas.leftSoftKey, rightKeyVisible ? GameCanvas.rightSoftKey : -1);
            return;
        }
        GameCanvas.setSoftKeys(9, -1);
    }

    /**
     * Draws a disc timerSize - 2 px across centred on cx, cy, in baseColor with a fillColor sector
     * for cur / max. The sector starts at 90 degrees, the top, and turns counterclockwise as lcdui
     * angles do, so 7500 of 30000 gives 90 degrees. A full share paints the whole disc in
     * fillColor.
     */
    private static void drawTimer(Graphics g, String s, int cx, int cy, int baseColor, int fillColor, int cur, int max)
    {
        int arc = (360 * cur) / max;
        g.setColor(arc != 360 ? baseColor : fillColor);
        g.fillRoundRect(cx - timerRadius + 1, cy - timerRadius + 1, timerSize - 2, timerSize - 2, timerSize - 2, timerSize - 2);
        if(arc > 0 && arc < 360)
        {
            g.setColor(fillColor);
            g.fillArc(cx - timerRadius + 1, cy - timerRadius + 1, timerSize - 2, timerSize - 2, 90, arc);
        }
        if(s != null)
            Renderer.drawText(g, 0, s, cx, cy, 1, 3, -1);
    }

    /**
     * Fills a rectangle through a matching clip and then restores the full 128 by 160 clip that
     * the other drawing code expects.
     */
    private static void fillArea(Graphics g, int x, int y, int w, int h, int color)
    {
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Draws a rounded box h + 5 tall inside a 3 px border. Clipping paints its upper and lower
     * halves in two colours, and a rounded band is laid over the join; the clip is left at full
     * screen.
     */
    public static void drawTube(Graphics g, int x, int y, int w, int h)
    {
        int dh = h + 5;
        g.setColor(3568599);
        g.fillRoundRect(x - 3, y - 3, w + 6, dh + 6, 8, 8);
        g.setClip(x, y, w, dh >> 1);
        g.setColor(794956);
        g.fillRoundRect(x, y, w, dh, 8, 8);
        g.setClip(x, y + (dh >> 1), w, dh >> 1);
        g.setColor(333120);
        g.fillRoundRect(x, y, w, dh, 8, 8);
        g.setClip(0, 0, 128, 160);
        g.fillRoundRect(x, y + (dh >> 1) - 4, w, 8, w, 8);
    }

    /**
     * Draws the prerendered background 1 px down, leaving room for the top gradient line. The slot
     * number is centred in the left square, and gradient lines run along the top and bottom edges.
     */
    private static void drawSlot(Graphics g, int x, int y, int slot, boolean selected)
    {
        g.drawImage(cellImages[selected ? 1 : 0], x, y + 1, 0);
        Renderer.drawText(g, 0, String.valueOf(slot + 1), x + (rowPitch >> 1) + 1, y + (rowPitch >> 1), 0, 3, -1);
        drawGradientBar(g, x, y, 96, 1, 1653618, 3568599, 0);
        drawGradientBar(g, x, y + rowPitch - 1, 96, 1, 3568599, 1653618, 1);
    }

    /**
     * Flag bits pick layers, drawn in a fixed order and mostly shifted by offX. For example, 162 =
     * 0x80 | 0x20 | 0x02 draws the world fill, the grid lines and a score panel at 112 + offX.
     */
    private static void drawBackground(Graphics g, int offX, int flags)
    {
        if((flags & 1) != 0)
        {
            for(int i = 0; i < 21; i++)
            {
                // 21 bands 8 px apart and 9 px tall so they overlap, with blue rising from 0 to
                // 200.
                g.setColor(0, 0, 200 * i / 20);
                g.fillRect(offX, i * 8, 128, 9);
            }

        }
        if((flags & 2) != 0)
            fillArea(g, offX, 0, 128, 160, worldBackColors[currentWorld][0]);
        if((flags & 4) != 0)
        {
            g.setColor(6710784);
            for(int i = 0; i < 2; i++)
            {
                for(int j = 0; j < 2; j++)
                    g.fillRoundRect((68 * i + 16 * (j % 2) + GameCanvas.frameCount) % 136, (44 * j + GameCanvas.frameCount) % 88, 8, 8, 8, 8);

            }

        }
        if((flags & 0x20) != 0)
        {
            g.setColor(0x222222);
            g.fillRect(offX + 42, 0, 1, 160);
            g.fillRect(offX + 85, 0, 1, 160);
            g.fillRect(offX, 46, 128, 1);
            g.fillRect(offX, 93, 128, 1);
            g.fillRect(offX, 0, 128, 10);
        }
        if((flags & 0x10) != 0)
        {
            Renderer.drawSprite(19, (-Renderer.spriteInfo[19][3] >> 1) + Renderer.spriteInfo[18][5] + offX, 0, 0, 0);
            Renderer.drawSprite(18, (Renderer.spriteInfo[19][3] >> 1) + Renderer.spriteInfo[18][3] - Renderer.spriteInfo[18][5] + offX, 0, 0, 0);
        }
        if((flags & 0x40) != 0)
            drawPanel(g, offX + 64, rowStartY + rowPitch * 2 - (cellH >> 1), true);
        if((flags & 0x80) != 0)
            drawPanel(g, 112 + offX, rowStartY + rowPitch * 2 - (cellH >> 1), true);
    }

    /**
     * Draws a cell-sized square at cx, cy with a 10-band gradient, the player's palette sprite and
     * a border. With withScore, the score box is added, centred one cell height lower.
     */
    private static void drawPanel(Graphics g, int cx, int cy, boolean withScore)
    {
        g.setClip(cx - (cellW >> 1), cy - (cellH >> 1), cellW, cellH);
        for(int i = 0; i < 10; i++)
        {
            g.setColor(Renderer.blend(3568599, 794956, 255 * i / 10));
            g.fillRect(cx - (cellW >> 1), cy - (cellH >> 1) + cellH * i / 10, cellW, cellH / 10 + 1);
        }

        Renderer.drawSprite(20 + paletteIndex, cx, cy, 0, 0);
        g.setColor(3568599);
        g.drawRect(cx - (cellW >> 1), cy - (cellH >> 1), cellW - 1, cellH - 1);
        g.setClip(0, 0, 128, 160);
        int ly = cy + cellH;
        if(withScore)
            drawScoreBox(g, cx, ly);
    }

    private static void drawScoreBox(Graphics g, int cx, int cy)
    {
        // cy becomes the cell's top, and both labels and the popup are placed from it. Everything
        // shifts down by popupOffset during the bump.
        cy -= cellHeightPx >> 1;
        g.setColor(794956);
        g.fillRect(cx + labelOffsetX - 3, cy + labelY1 + popupOffset - 1, labelWidth + 6, labelHeight + 2);
        g.fillRect(cx + labelOffsetX - 3, cy + labelY2 + popupOffset - 1, labelWidth + 6, labelHeight + 2);
        g.setColor(0xffffff);
        g.drawRect(cx + labelOffsetX - 3 - 1, cy + labelY1 + popupOffset, labelWidth + 1 + 6, labelHeight);
        g.drawRect(cx + labelOffsetX - 3, cy + labelY1 + popupOffset - 1, labelWidth - 1 + 6, labelHeight + 2);
        g.drawRect(cx + labelOffsetX - 3 - 1, cy + labelY2 + popupOffset, labelWidth + 1 + 6, labelHeight);
        g.drawRect(cx + labelOffsetX - 3, cy + labelY2 + popupOffset - 1, labelWidth - 1 + 6, labelHeight + 2);
        Renderer.drawText(g, 0, String.valueOf(score), cx, cy + labelY1 + (labelHeight >> 1) + popupOffset, 1, 3, -1);
        Renderer.drawText(g, 0, playerName, cx, cy + labelY2 + (labelHeight >> 1) + popupOffset, 1, 3, -1);
        // The popup box sits one label spacing above the score and flashes its style every two
        // frames. Gains get a "+" prefix.
        if(scorePopupActive)
        {
            int flags = GameCanvas.frameCount % 4 < 2 ? 0 : 512;
            // After frame 18 the box slides down: at frame 19 it is halfway, and at frame 20, when
            // the points land, it covers the score.
            int travel = labelY2 - labelY1 + 1;
            int py = cy + labelY1 - travel + 2;
            // the popup slides down into the score field during its last frames
            if(popupFrame > 18)
                py += travel * (popupFrame - 18) / 2;
            g.setColor(794956);
            g.fillRect(cx + labelOffsetX - 3, py, labelWidth + 6, labelHeight);
            g.setColor(0xffffff);
            g.drawRect(cx + labelOffsetX - 3 - 1, py, labelWidth + 1 + 6, labelHeight);
            g.drawRect(cx + labelOffsetX - 3, py - 1, labelWidth - 1 + 6, labelHeight + 2);
            Renderer.drawText(g, 0, (new StringBuffer()).append(pendingScore > 0 ? "+" : "").append(pendingScore).toString(), cx, py + (labelHeight >> 1), 1, 3 | flags, -1);
        }
    }

    /**
     * Fills the middle eight tenths with a stepped blend from color1 to color2 and trims the two
     * ends into stairs one pixel per row. Direction 0 aligns the stairs to the bottom and any
     * other value to the top; a width of 72 gives 7 px steps.
     */
    private static void drawGradientBar(Graphics g, int x, int y, int w, int h, int color1, int color2, int direction)
    {
        int step = w / 10;
        for(int i = 1; i < 9; i++)
        {
            g.setColor(Renderer.blend(color1, color2, 255 * i / 10));
            g.fillRect(x + w * i / 10, y, step + 1, h);
        }

        if(direction == 0)
        {
            for(int i = 0; i < h; i++)
            {
                g.setColor(color1);
                g.fillRect(x + i + 1, y + h - i - 1, step - i, 1);
                g.setColor(color2);
                g.fillRect(x - step + w - 1, y + h - i - 1, step - i, 1);
            }

            return;
        }
        for(int i = 0; i < h; i++)
        {
            g.setColor(color1);
            g.fillRect(x + i + 1, y + i, step - i, 1);
            g.setColor(color2);
            g.fillRect(x - step + w - 1, y + i, step - i, 1);
        }

    }

    /**
     * levelProgress copies the level, total, palette and name to the save fields and unlocks the
     * level once the first threshold is met. rewardsChanged inserts the stage score into the top
     * three and records stars, counting any points still in a popup.
     */
    private static void saveProgress(boolean levelProgress, boolean rewardsChanged)
    {
        if(levelProgress)
        {
            GameData.saveEnabled = true;
            // In state 30 with a medal, the saved level is the next one, so loading resumes after
            // this stage.
            if(GameCanvas.state == 30 && medalIndex > -1)
                savedLevel = levelNumber + 1;
            else
                savedLevel = levelNumber;
            // Past the last stage there is nothing left to resume, so saving is switched off.
            if(levelNumber > stageOrder.length - 1)
                GameData.saveEnabled = false;
            savedBest = totalScore;
            savedPalette = paletteIndex;
            savedName = playerName;
            if(score >= starThresholds[stageIndex][0] && !GameData.levelUnlocked[levelNumber])
                GameData.levelUnlocked[levelNumber] = true;
        }
        if(rewardsChanged)
        {
            rankIndex = 3;
            // Starting below the table, each pass moves up one place while the score beats the
            // entry above. With {900, 500, 200} and 600, the rank is 1. The i < 3 test comes
            // first, so index rankIndex - 1 never drops below 0.
            for(int i = 0; i < 3 && score + pendingScore > GameData.highScores[stageIndex][rankIndex - 1]; i++)
                rankIndex--;

            if(rankIndex < 3)
            {
                // Entries below the new rank move down one place, and the third is dropped.
                for(int i = 2; i > rankIndex; i--)
                {
                    GameData.highScores[stageIndex][i] = GameData.highScores[stageIndex][i - 1];
                    GameData.highScorePalettes[stageIndex][i] = GameData.highScorePalettes[stageIndex][i - 1];
                    GameData.highScoreNames[stageIndex][i] = GameData.highScoreNames[stageIndex][i - 1];
                }

                GameData.highScores[stageIndex][rankIndex] = score + pendingScore;
                GameData.highScorePalettes[stageIndex][rankIndex] = paletteIndex;
                GameData.highScoreNames[stageIndex][rankIndex] = new String(playerName);
            }
            // Later thresholds overwrite earlier ones, so the level keeps the star count of the
            // highest threshold reached.
            for(int i = 0; i < 3; i++)
                if(score + pendingScore >= starThresholds[stageIndex][i])
                    stageStars[levelNumber] = (byte)(1 + i);

        }
    }

    private static void drawMascot(int x, int y)
    {
        Renderer.drawSprite(63, x, y, 0, 0);
    }

    /**
     * Draws the stage title and then page `page` of statsLayouts[group]. A multi-entry page shows
     * label and value rows, at most `rows` of them. A single entry of 32 shows the top three. A
     * page counter with blinking arrows appears once `rows` exceeds the page length and there is
     * more than one page.
     */
    private static void drawStats(Graphics g, int left, int top, int right, int bottom, int group, int page, int rows)
    {
        int height = bottom - top;
        Renderer.drawText(g, 0, (new StringBuffer()).append(GameCanvas.strings[stageLabelKeys[stageIndex][0]]).append(" ").append(GameCanvas.strings[stageLabelKeys[stageIndex][1]]).toString(), 64, top, 1, 3, -1);
        if(statsLayouts[group][page].length > 1)
        {
            // Rows are spread evenly: a 100 px area with six rows gives a 14 px step, starting at
            // top + 14.
            int rowY = top + height / (statsLayouts[group][page].length + 1);
            for(int i = 0; i < statsLayouts[group][page].length && rows > i; i++)
            {
                switch(statsLayouts[group][page][i])
                {
                case 1:
                    Renderer.drawText(g, 0, GameCanvas.strings[115], left, rowY, 1, 6, -1);
                    Renderer.drawText(g, 0, String.valueOf(score), right, rowY, 1, 10, -1);
                    break;

                case 2:
                    Renderer.drawText(g, 0, GameCanvas.strings[116], left, rowY, 1, 6, -1);
                    // Without a medal the value column shows a dash; with one it shows the medal
                    // in its colour, nudged left and up by the font spacing.
                    if(medalIndex == -1)
                    {
                        Renderer.drawText(g, 0, "-", right, rowY, 1, 10, -1);
                    } else
                    {
                        g.setColor(medalColors[medalIndex]);
                        byte spacing = Renderer.fontSpacings[0];
                        Renderer.drawMedal(g, right - spacing, rowY - (spacing >> 1), medalIndex);
                    }
                    break;

                case 3:
                    Renderer.drawText(g, 0, GameCanvas.strings[117], left, rowY, 1, 6, -1);
                    Renderer.drawText(g, 0, String.valueOf(score), right, rowY, 1, 10, -1);
                    break;

                case 4:
                    Renderer.drawText(g, 0, GameCanvas.strings[118], left, rowY, 1, 6, -1);
                    Renderer.drawText(g, 0, String.valueOf(hitStreak), right, rowY, 1, 10, -1);
                    break;

                case 5:
                    Renderer.drawText(g, 0, GameCanvas.strings[119], left, rowY, 1, 6, -1);
                    Renderer.drawText(g, 0, String.valueOf(missCount), right, rowY, 1, 10, -1);
                    break;

                case 6:
                    Renderer.drawText(g, 0, GameCanvas.strings[120], left, rowY, 1, 6, -1);
                    Renderer.drawText(g, 0, String.valueOf(bestHitRun), right, rowY, 1, 10, -1);
                    break;

                case 7:
                    Renderer.drawText(g, 0, GameCanvas.strings[121], left, rowY, 1, 6, -1);
                    Renderer.drawText(g, 0, String.valueOf(bestMissRun), right, rowY, 1, 10, -1);
                    break;
                }
                rowY += height / (statsLayouts[group][page].length + 1);
            }

        } else
        if(statsLayouts[group][page][0] == 32)
        {
            // The high-score page splits the area into quarters, one line per place.
            int rowY = top + height / 4;
            for(int i = 0; i < 3; i++)
            {
                Renderer.drawText(g, 0, (new StringBuffer()).append(i + 1).append(". ").append(GameData.highScoreNames[stageIndex][i]).toString(), left, rowY, 1, 6, -1);
                Renderer.drawText(g, 0, String.valueOf(GameData.highScores[stageIndex][i]), right, rowY, 1, 10, -1);
                rowY += height / 4;
            }

        }
        if(rows > statsLayouts[group][page].length && statsLayouts[group].length > 1)
        {
            String s = (new StringBuffer()).append(statsPage + 1).append("/").append(statsLayouts[group].length).toString();
            Renderer.drawText(g, 1, s, 64, bottom, 1, 3, -1);
            if(GameCanvas.frameCount % 20 < 10)
            {
                // The arrows sit either side of the counter, the measured text offset away from
                // the centre. Their positions are kept in the label fields.
                int arrowOffset = Renderer.measureText(1, s, 2);
                labelLeftX = 64 - arrowOffset;
                labelY = bottom;
                labelRightX = 64 + arrowOffset;
                labelRightY = bottom;
                Renderer.drawSprite(16, 64 - arrowOffset, bottom, 0, 0);
                Renderer.drawSprite(17, 64 + arrowOffset, bottom, 0, 0);
            }
        }
    }

    /**
     * Draws a bevelled border mar px wide around the rectangle, filled first, then edged with
     * darker outlines inside and outside.
     */
    private static void drawFrame(Graphics g, int x, int y, int w, int h, int mar)
    {
        g.setColor(0x888888);
        g.fillRect(x - mar, y - mar, w + (mar << 1), mar);
        g.fillRect(x - mar, y + h, w + (mar << 1), mar);
        g.fillRect(x - mar, y, mar, h);
        g.fillRect(x + w, y, mar, h);
        g.setColor(0x555555);
        g.drawRect(x - mar, y - mar, (w + (mar << 1)) - 1, (h + (mar << 1)) - 1);
        g.drawRect(x - 2, y - 2, w + 3, h + 3);
        g.setColor(0x222222);
        g.drawRect(x - mar - 1, y - mar - 1, w + (mar << 1) + 1, h + (mar << 1) + 1);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
    }
}
