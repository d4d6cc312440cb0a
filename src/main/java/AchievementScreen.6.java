/*
 * Paints one frame of the game's screens from static state. drawScreen first checks pendingAction,
 * then picks a branch by GameLoop.state, and reads the per-category tables below through
 * categoryIndex and gameMode. Painting also advances counters (enterTicks, slideSpeed, slidePos,
 * iconY, shrinkSteps, drawCount, charIndex, pointerSlot and others), so each call moves an
 * animation one step and calling it twice in a frame doubles the speed. Every branch leaves
 * soft-key choices in GameLoop.spareIndex and spareIndex2, which the shared tail passes to
 * GameLoop.drawSoftKeys. The generic branch also writes per-row geometry into slotX, slotY,
 * slotEndX and slotEndY for other code to read.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Holds only static members, so all screens share one set of fields, and values left by one state
 * carry over into the next state that reads them.
 */
public final class AchievementScreen {
    public static boolean enabled;
    /**
     * Set only in state 25 with dialogState 2, on frames where the low two bits of
     * GameLoop.frameCounter are not both zero, so they keep the last arrow positions drawn beside
     * the stakeAmount value.
     */
    public static int cursorX;
    public static int cursorY;
    public static int nextArrowX;
    public static int nextArrowY;
    /**
     * Filled once per answer row by the generic branch: slotX takes the row's rowOffsets
     * entry, slotY its top, slotEndX the offset plus 148, and slotEndY the top plus midY. For
     * offset 0, top 100 and midY 30 the row spans x up to 148 and y 100 to 130.
     */
    public static int slotX[] = new int[4];
    public static int slotY[] = new int[4];
    public static int slotEndX[] = new int[4];
    public static int slotEndY[] = new int[4];
    /**
     * First index into layoutTable. Mode 0 has five columns holding 3, 1, 2, 1 and 2 entries, and
     * modes 1 and 2 have one column of eight. State 31 also uses it: mode 0 shows a score or
     * medal, other modes show one icon per column.
     */
    public static int gameMode;
    /**
     * Reassigned on every state 18 paint from layoutTable at rowIndex and colIndex, so later
     * states use the category last under the grid cursor. It indexes the sixteen-row tables such
     * as flagTable, timeLimits and entryTimerFlags.
     */
    public static byte categoryIndex;

    /**
     * Indexed as [gameMode][column][entry] and yields a category number that is both the
     * categoryIndex value and an offset from sprite 152. For example, mode 0, column 2, entry 1
     * gives category 5, drawn as sprite 157.
     */
    public static final byte layoutTable[][][] = {
        {
            {
                1, 2, 4
            }, {
                0
            }, {
                3, 5
            }, {
                0
            }, {
                6, 7
            }
        }, {
            {
                0, 1, 2, 3, 4, 5, 6, 7
            }
        }, {
            {
                8, 9, 13, 11, 10, 12, 14, 15
            }
        }
    };
    /**
     * Shaped like the mode 0 layout, [column][entry]. Any value above zero draws badge sprite 168
     * plus that value, shifted 11 px right and 11 px up from the category icon.
     */
    public static byte achievementLevels[][] = {
        {
            0, 0, 0
        }, {
            0
        }, {
            0, 0
        }, {
            0
        }, {
            0, 0
        }
    };
    /**
     * Counts ticks of the result popup in states 31 stage 4 and 6. Below 6 the panel is drawn at
     * popupTicks/6 of full size (3 gives 117 by half height); from 6 on the content appears and
     * soft key 9 is offered.
     */
    public static int popupTicks;
    /**
     * State 31 reads it: in mode 0, stages 0 and 1 show the score text and later stages the medal;
     * stage 4 opens the prize popup and stage 6 the text popup.
     */
    public static int resultStage;
    /**
     * Top and bottom colours of the band that slides in behind the results in state 31.
     */
    public static int waveColorTop;
    public static int waveColorBottom;
    public static int resultY;
    /**
     * Negative values draw colorCodes[5] as text in place of medal sprite 163 plus medalIndex.
     */
    public static int medalIndex;
    /**
     * Per-column offsets from sprite 166 for the result icons outside mode 0; only the first
     * columnWidth entries are read.
     */
    public static int iconIds[] = new int[4];

    /**
     * One flag per category. A value of 1 lets the generic branch draw the progress ring in the
     * top-right corner and selects the offset verdict text in state 13.
     */
    public static final byte flagTable[][] = {
        {
            1
        }, {
            1
        }, {
            1
        }, {
            0
        }, {
            1
        }, {
            1
        }, {
            1
        }, {
            1
        }, {
            1
        }, {
            0
        }, {
            1
        }, {
            0
        }, {
            1
        }, {
            1
        }, {
            1
        }, {
            0
        }
    };
    /**
     * Two GameLoop.colorCodes indexes per category, joined with a space to form the title shown
     * under the state 18 grid.
     */
    public static final byte titleTextIds[][] = {
        {
            28, 29
        }, {
            30, 31
        }, {
            32, 33
        }, {
            34, 35
        }, {
            36, 37
        }, {
            38, 39
        }, {
            40, 41
        }, {
            42, 43
        }, {
            44, 45
        }, {
            46, 47
        }, {
            48, 49
        }, {
            50, 51
        }, {
            52, 53
        }, {
            42, 43
        }, {
            54, 55
        }, {
            56, 57
        }
    };
    /**
     * Per-category sprite ids drawn at drawX and cameraX in state 20. These are separate from
     * GameLoop.colorCodes, which holds strings.
     */
    public static final byte categorySpriteIds[] = {
        64, 65, 66, 67, 68, 69, 70, 71, 66, 67, 68, 69, 70, 71, 72, 73
    };
    public static final int rowPalette[][] = {
        {
            59, 60
        }, {
            61, 62
        }, {
            63, 64
        }, {
            66, 67
        }, {
            68, 67
        }, {
            69, 70
        }, {
            71, 72, 73
        }, {
            74
        }, {
            75
        }, {
            76, 77
        }, {
            78, 79
        }, {
            80, 81
        }, {
            82, 83, 84
        }, {
            74
        }, {
            82, 85, 86
        }, {
            87, 88, 89, 90
        }
    };
    /**
     * Three values per row, indexed by categoryIndex. State 18 lists them beside sprites 169 to
     * 171. For category 0 they also place those sprites along the ten-cell meter at value*13+1, so
     * {5, 7, 9} lands at x 66, 92 and 118.
     */
    public static final short tierThresholds[][] = {
        {
            5, 7, 9
        }, {
            500, 1500, 3000
        }, {
            600, 900, 1200
        }, {
            600, 1200, 2400
        }, {
            600, 1200, 2400
        }, {
            400, 800, 1200
        }, {
            400, 800, 1200
        }, {
            400, 800, 1200
        }
    };
    /**
     * Per-category threshold for questionNumber. Once reached, the generic branch shifts the top
     * panel and corner ring by rowOffsets[0] and raises the bottom widgets by the same amount.
     */
    public static final short deckSizes[] = {
        80, 80, 2, 10, 10, 32, 6, 6, 2, 8, 6, 10, 10, 8, 6, 32
    };
    /**
     * Per-category limits in milliseconds, compared with elapsedMillis. The ring label divides the
     * remainder by 1000, so 36000 with 6000 elapsed shows "30".
     */
    public static final int timeLimits[] = {
        36000, 50000, 10000, 10000, 30000, 20000, 10000, 20000, 9000, 50000, 10000, 20000, 30000, 30000, 15000, 30000
    };
    /**
     * Used with flagTable: 1 draws a ring from the current entry's deadline at all times, and 0
     * draws a ring from timeLimits only in states 2 and 11.
     */
    public static final byte entryTimerFlags[] = {
        1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1
    };

    /**
     * Numbers written along sprite 51 for category 1. The seven entries in row 1 pair with the
     * seven x positions in offsets.
     */
    public static final int rewardValues[][] = {
        {
            1
        }, {
            0, 100, 250, 500, 1000, 1500, 2500
        }, {
            100
        }, {
            400
        }, {
            400
        }, {
            0
        }, {
            0
        }, {
            100, 150, 200, 250, 350, 500
        }, {
            200
        }, {
            400
        }, {
            400
        }, {
            500
        }, {
            100
        }, {
            300
        }, {
            0
        }, {
            0
        }
    };
    /**
     * X positions, 29 px apart, added to the centred start of sprite 51 for each category 1 label.
     */
    public static final short offsets[] = {
        31, 60, 89, 118, 147, 176, 205
    };
    /**
     * Selects the category 5 and 11 drawing: 0 draws the fuse and its spark, 1 draws the burst
     * with flashes timed by bossCounter.
     */
    public static int fusePhase;
    public static int bossTimer;
    public static int bossCounter;
    public static int bossHeight;
    public static int sparkOffset;
    public static int effectHeight;
    public static int shots;
    public static long baseTime;
    /**
     * Rows of {x, y offset} points; the category 5 spark finds the segment whose next row's x
     * exceeds sparkOffset and interpolates its height between that segment's two rows.
     */
    public static final int bounds[][];
    public static int cardUnitTypes[];
    public static int counts[];
    /**
     * Rows of {x, y} card centres for category 6 in state 24; pointerSlot cycles through their
     * indexes.
     */
    public static final int cardTable[][];
    public static long startMillis;
    public static int revealStep;
    public static int pointerSlot;
    public static boolean dirty;
    public static int hitCounts[];
    public static int strokeCount;
    public static boolean drawCurve;
    /**
     * Indexed [questionNumber][stroke] with {x1, y1, x2, y2} given in hundredths of the box drawn
     * for categories 4 and 10.
     */
    public static final byte curveShapes[][][];
    public static short colors[];
    public static boolean visited[];
    public static short enteredColors[];
    public static int counter;
    public static int dialogState;
    public static boolean stakeShown;
    public static int stakeAmount;
    public static int dragPhase;
    public static int dragTicks;
    public static int dragTarget;
    public static int delta;
    public static long durations[];
    public static int durationIndex;
    public static int bossEndValue;
    public static int drawCount;
    public static final int barSizes[];
    /**
     * Outline points of the state 17 triangle fan, relative to sprite 55's origin; barSizes holds
     * the shared centre point and palette the colour choices for each segment.
     */
    public static final int animFrames[][];
    public static final int palette[][];
    public static boolean animRunning;
    public static byte spinPlayer;
    public static byte colorIndices[];
    public static int charIndex;
    public static int titleColor;
    public static int sceneIndex;
    public static boolean firstRound;
    public static final short WELCOME_INTRO_TEXT_INDEX[];
    public static int dialogStep;
    public static int statPage;
    public static int bossY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int scrollOffset;
    public static int drawX;
    public static int cameraX;
    public static int animState;
    public static int enterTicks;
    public static int alphaA;
    public static int alphaB;
    public static int endgameFlag;
    public static int slideSpeed;
    public static int slidePos;
    /**
     * Top and height of the question panel in the generic and state 27 screens; the verdict and
     * dialog texts are centred on wipeAreaX plus half of wipeAreaWidth.
     */
    public static final int wipeAreaX;
    public static final int wipeAreaWidth;
    public static final int baseY;
    public static int rowTop;
    public static int quarterH;
    public static int midY;
    public static final short resultTextIds[];
    public static int rowIndex;
    public static int colIndex;
    public static int backdropIndex;
    public static int lastRow;
    public static byte answerOrder[];
    public static short answerOffset;
    public static short questionNumber;
    public static byte focusIndex;
    public static long bonusMillis;
    public static long elapsedMillis;
    public static int currentCount;
    public static boolean playerOut[];
    public static int scores[];
    public static long deadlines[];
    public static long lastSpawnTimes[];
    public static long fillProgress;
    public static long fillTotal;
    /**
     * cache and labels are always handed together to DrawUtil.drawWrappedText; labels[0].length()
     * is also compared with reveal counters to decide whether the prompt is still shown.
     */
    public static short cache[];
    public static String labels[];

    /**
     * Paints the current frame. pendingAction takes precedence over every state. State 19 draws
     * nothing here but still reaches the soft-key tail with whatever choices were left in
     * GameLoop.
     */
    public static void drawScreen(Graphics g) {
        // A nonzero pendingAction draws effect 45, one of two messages and the ReelPicker overlay
        // on top. The tail then flushes the canvas and forces soft keys 9 and none.
        if (pendingAction != 0) {
            DrawScreens.drawEffects(g, 45);
            if (pendingAction == 1) {
                DrawUtil.drawString(g, 1, GameLoop.colorCodes[105], 120, 159, 0, 3, -1);
            } else if (pendingAction == 2) {
                DrawUtil.drawString(g, 1, GameLoop.langSecondary[50], 120, 159, 0, 3, -1);
            }
            ReelPicker.paint(g);
        } else if (GameLoop.state == 18) {
            DrawScreens.drawEffects(g, 5);
            int x = 0, y = 0, w = 0;

            drawPanel(g, 10, 10, 220, 32);
            DrawUtil.drawString(g, 1, GameLoop.colorCodes[20], 20, 26, 0, 6, -1);

            // Field 4 of sprite 152's frame entry plus 2 gives the row pitch of the grid; the grid
            // box is three pitches tall.
            int rowPitch = DrawUtil.frames[152][4] + 2;
            y = 10 + rowPitch + 10;
            // Each column gets 240/(columns+1) px and the middle column sits at x 120. Mode 0 has
            // five columns, so w is 40, x starts at 40, and icons sit at 40, 80, 120, 160 and 200.
            w = 240 / (layoutTable[gameMode].length + 1);
            x = 120 - w * (layoutTable[gameMode].length - 1) / 2;
            int columnY = 0;
            // locked rows first, then the shade over them, then the reachable rows on top
            for (int i = 0; i < layoutTable[gameMode].length; i++) {
                // Centres each column in the three-row box. With rowPitch 20, a single-entry column
                // sits at y+30, and a three-entry column starts at y+10, giving rows at y+10, y+30
                // and y+50.
                columnY = y + (rowPitch >> 1) * 3 - (layoutTable[gameMode][i].length - 1) * rowPitch / 2;
                for (int j = 0; j < layoutTable[gameMode][i].length; j++) {
                    // lastRow is compared with the column index i, so whole columns past it are
                    // drawn under the overlay.
                    if (i > lastRow) {
                        DrawUtil.drawSprite(152 + layoutTable[gameMode][i][j], x + i * w, columnY + j * rowPitch, 0, 0);
                    }
                }
            }
            DrawUtil.drawOverlay(g, 10, y, 220, rowPitch * 3 + 2);
            for (int i = 0; i < layoutTable[gameMode].length; i++) {
                columnY = y + (rowPitch >> 1) * 3 - (layoutTable[gameMode][i].length - 1) * rowPitch / 2;
                for (int j = 0; j < layoutTable[gameMode][i].length; j++) {
                    // The highlight sprite 162 goes where the column equals rowIndex and the entry
                    // equals colIndex. It shows on 3 of every 5 frames and never while firstRound
                    // is set.
                    if (i <= lastRow) {
                        DrawUtil.drawSprite(152 + layoutTable[gameMode][i][j], x + i * w, columnY + j * rowPitch, 0, 0);
                        if (colIndex == j && rowIndex == i) {
                            if (GameLoop.frameCounter % 5 < 3 && !firstRound) {
                                DrawUtil.drawSprite(162, x + i * w, columnY + j * rowPitch, 0, 0);
                            }
                        }
                    }
                }
            }
            for (int i = 0; i < layoutTable[gameMode].length; i++) {
                columnY = y + (rowPitch >> 1) * 3 - (layoutTable[gameMode][i].length - 1) * rowPitch / 2;
                for (int j = 0; j < layoutTable[gameMode][i].length; j++) {
                    // Badges are drawn for every column after the overlay, whether or not the
                    // column is past lastRow.
                    if (achievementLevels[i][j] > 0) {
                        DrawUtil.drawSprite(168 + achievementLevels[i][j], x + i * w + 11, columnY + j * rowPitch - 11, 0, 0);
                    }
                }
            }
            categoryIndex = layoutTable[gameMode][rowIndex][colIndex];
            int yPos = y + rowPitch * 3 + 20;
            int hIcon = 45;
            drawPanel(g, 10, yPos, 220, hIcon);
            if (!firstRound) {
                // The title and the first rowScores value of the highlighted category appear only
                // outside the intro round.
                DrawUtil.drawString(g, 0, GameLoop.colorCodes[titleTextIds[categoryIndex][0]] + " " + GameLoop.colorCodes[titleTextIds[categoryIndex][1]], 20, yPos + 11 + 1, 2, 6, titleColor);
                DrawUtil.drawString(g, 0, GameLoop.colorCodes[58] + DrawScreens.rowScores[categoryIndex][0], 20, yPos + hIcon - 11 - 1, 1, 6, -1);
            }

            boolean stillTyping = false;
            // The intro text reveals charIndex*2 characters, so it is still typing while charIndex
            // is below half the text length. stillTyping passes that to drawPrompt.
            if (firstRound && charIndex < GameLoop.colorCodes[WELCOME_INTRO_TEXT_INDEX[sceneIndex]].length() >> 1) {
                stillTyping = true;
            }
            drawPrompt(210, 320, 2, 256, stillTyping);

            if (!firstRound) {
                yPos = yPos + hIcon + DrawUtil.lineHeights[0];
                byte lineStep = DrawUtil.lineHeights[0];
                // Lists each tier threshold of the category, one line apart, with sprites 169
                // onward in the left margin.
                for (int i = 0; i < tierThresholds[categoryIndex].length; i++) {
                    DrawUtil.drawSprite(169 + i, 25, yPos - 1, 0, 0);
                    DrawUtil.drawString(g, 0, String.valueOf(tierThresholds[categoryIndex][i]), 10 + DrawUtil.stringWidth(0, "00", 2) + 15, yPos + 1, 1, 6, -1);
                    yPos += lineStep;
                }
                // Browsing offers soft key 9; the intro round offers key 12 instead.
                GameLoop.spareIndex = 9;
            } else {
                DrawUtil.drawWrappedText(g, cache, labels, null, 120, 40, 180, 0, 2, 15, 3, charIndex * 2, true, false);
                GameLoop.spareIndex = 12;
            }
            GameLoop.spareIndex2 = 13;
        } else if (GameLoop.state == 20) {
            // State 20 shows the category's sprite with an entry animation selected by animState,
            // while the title and subtitle texts slide horizontally.
            drawWaveBand(g, viewLeft, viewTop, viewRight, viewBottom, 2, themeLight[backdropIndex][0], themeLight[backdropIndex][1]);
            switch (animState) {
                case 0: {
                    // Case 0 waits 15 ticks, then for 5 ticks sets alphaA to 86 per tick (86 to
                    // 430) with alphaB at 82. After that the two values cross toward each other
                    // each tick: 430 and 82 become 151 and 361, then 319 and 193, and at tick 32
                    // both are set to 255.
                    if (enterTicks > 15 && enterTicks <= 15 + 5) {
                        alphaA = 86 * (enterTicks - 15);
                        alphaB = 82;
                    } else if (enterTicks > 15 + 5) {
                        int oldAlphaA = alphaA;
                        int oldAlphaB = alphaB;
                        if (alphaA != alphaB) {
                            int diff = (alphaA - alphaB) / 5;
                            alphaA = oldAlphaB + diff;
                            alphaB = oldAlphaA - diff;
                            if (enterTicks == 15 + 5 + 12) {
                                alphaB = alphaA = 255;
                            }
                        }
                    }
                    break;
                }
                case 1: {
                    // After 10 ticks alphaA closes a quarter of its gap to 255 plus one: 0, 64,
                    // 112, 148, and so on. The step never exceeds the gap, so it stops exactly at
                    // 255.
                    if (enterTicks > 10) {
                        if (alphaA < 255) {
                            alphaA += (255 - alphaA) / 4 + 1;
                        }
                    }
                    alphaB = alphaA;
                    break;
                }
                case 2: {
                    // A 40-frame pulse: rising from 215 to 253 over 20 frames, then falling from
                    // 255 to 217.
                    if (GameLoop.frameCounter % 40 < 20) {
                        alphaA = 215 + GameLoop.frameCounter % 20 * 2;
                    } else {
                        alphaA = 255 - GameLoop.frameCounter % 20 * 2;
                    }
                    alphaB = alphaA;
                    break;
                }
                case 3: {
                    drawX = slideSpeed;
                    break;
                }
                default: {
                    break;
                }
            }
            // slideSpeed grows by 2 per paint, so the titles accelerate. Phase 0 slides
            // endgameFlag down to 0 and clamps it there, phase 1 holds until enterTicks passes 42,
            // and phase 2 restarts from speed 0 and keeps sliding. Because title and subtitle use
            // +endgameFlag and -endgameFlag, they move in opposite directions.
            slideSpeed += 2;
            if (scrollOffset == 0 || scrollOffset == 2) {
                endgameFlag -= slideSpeed;
            }
            if (scrollOffset == 0 && endgameFlag < 0) {
                endgameFlag = 0;
                scrollOffset = 1;
            }
            if (scrollOffset == 1 && enterTicks > 15 + 5 + 17 + 5) {
                scrollOffset = 2;
                slideSpeed = 0;
            }

            // The plain sprite call is used only when both drawX and cameraX equal 256; any other
            // position goes through the scaled call with alphaA and alphaB.
            if (drawX == 256) {
                if (cameraX == 256) {
                    DrawUtil.drawSprite(categorySpriteIds[categoryIndex], drawX, cameraX, 0, 0);
                } else {
                    DrawUtil.drawSpriteScaled(categorySpriteIds[categoryIndex], drawX, cameraX, alphaA, alphaB, 0xFF, 0);
                }
            } else {
                DrawUtil.drawSpriteScaled(categorySpriteIds[categoryIndex], drawX, cameraX, alphaA, alphaB, 0xFF, 0);
            }
            DrawUtil.drawString(g, 3, titleText, 120 + endgameFlag, 32, 0, 3, -1);
            DrawUtil.drawString(g, 3, subtitleText, 120 - endgameFlag, 288, 0, 3, -1);
            enterTicks++;
            GameLoop.spareIndex = 9;
            GameLoop.spareIndex2 = 13;
        } else if (GameLoop.state == 21) {
            drawBackgroundLayers(g, 0, 13);
            // Scales a 15 px frame border to the current viewport height: 320 gives 15 and 160
            // gives 7.
            int border = viewBottom * 15 / 320;
            drawFrame(g, viewLeft, viewTop, viewRight, viewBottom, border);

            // focusX is compared before it is incremented. While it is below focusY, the wave
            // colours blend toward 3355443 by weight 255*focusX/focusY; with focusY 10, a focusX
            // of 5 gives weight 127. The paint after weight 255 switches to the filled text view.
            if (focusX++ < focusY) {

                int colorTop = DrawUtil.blendColor(themeLight[backdropIndex][0], 3355443, 255 * focusX / focusY);
                int colorBottom = DrawUtil.blendColor(themeLight[backdropIndex][1], 3355443, 255 * focusX / focusY);

                drawWaveBand(g, viewLeft, viewTop, viewRight, viewBottom, 2, colorTop, colorBottom);
                drawPrompt(iconX - iconY + 12, 320, 0, 256, false);
            } else {
                // Once the fade ends, the panel is filled and the text reveals one more character
                // per paint. The prompt stays while characters remain and no wipe is active.
                g.setColor(3355443);
                g.fillRect(viewLeft, viewTop, viewRight, viewBottom);

                DrawUtil.drawWrappedText(g, cache, labels, null, viewLeft + 12, viewTop + 12, viewRight - 24, 0, 2, 15, 20, charIndex++, false, true);
                drawPrompt(iconX + 12, 320, 0, 256, charIndex < labels[0].length() && !GameLoop.wipeOutActive);
            }

            // Eases iconY toward 0 by a quarter plus one per paint: 40, 29, 21, 15, and so on. The
            // step never exceeds the value, so it ends at exactly 0.
            if (iconY > 0) {
                iconY -= iconY / 4 + 1;
            }

            // Shrinks the viewport while shrinkSteps remain, quickly at first: 30 steps give a
            // step of 6, moving the left edge by 6 and the top by 5 and cutting both sizes by 12,
            // leaving 24 steps.
            if (shrinkSteps > 0) {
                int wDiff = shrinkSteps / 6 + 1;

                viewLeft += wDiff;
                viewTop += wDiff - 1;
                viewRight -= wDiff * 2;
                viewBottom -= wDiff * 2;
                shrinkSteps -= wDiff;
            }

            // No primary soft key is offered until the fade is over; then key 12 while text
            // remains, and 9 after lastTextReached.
            GameLoop.spareIndex = -1;
            if (focusX > focusY) {
                if (!lastTextReached) {
                    GameLoop.spareIndex = 12;
                } else {
                    GameLoop.spareIndex = 9;
                }
            }
            GameLoop.spareIndex2 = 13;
        } else if (GameLoop.state == 33 || GameLoop.state == 34) {
            drawBackgroundLayers(g, 0, 16);
            // The prompt stays visible while GameLoop.stateUpdates is below the text length; the
            // text itself reveals one more character per paint through charIndex.
            drawPrompt(iconX, promptY, 1, iconSize, GameLoop.stateUpdates < labels[0].length());
            DrawUtil.drawWrappedText(g, cache, labels, null, 120, 53, 180, 0, 2, 15, 3, charIndex++, true, false);
            if (lastTextReached) {
                GameLoop.spareIndex = 9;
                GameLoop.spareIndex2 = 13;
            } else {
                GameLoop.spareIndex = 12;
                GameLoop.spareIndex2 = 13;
            }
        } else if (GameLoop.state == 30) {
            // Moves slidePos from 240 toward 0. Above 120 the step is (240-slidePos)/3+1, which
            // grows as it leaves 240; below 120 it is slidePos/3+1, which shrinks near 0. At 1 the
            // step is 1, so it lands on 0 without going negative.
            if (slidePos > 0) {
                if (slidePos > 120) {
                    slidePos -= (240 - slidePos) / 3 + 1;
                } else {
                    slidePos -= slidePos / 3 + 1;
                }
                drawBackgroundLayers(g, 240 - slidePos, 162);
            } else {
                slidePos = 0;
            }
            // Layer 16 enters from the left at -slidePos while layer 162 leaves to the right at
            // 240-slidePos. The 5 px bar covers the seam between them.
            drawBackgroundLayers(g, -slidePos, 16);
            g.setColor(153);
            g.fillRect(240 - slidePos - 4, 0, 5, 300);
            drawPrompt(120 - slidePos, 288, 1, 256, GameLoop.stateUpdates < labels[0].length());
            DrawUtil.drawWrappedText(g, cache, labels, null, 120, 40, 180, 0, 2, 15, 3, GameLoop.stateUpdates, true, false);
            if (lastTextReached) {
                GameLoop.spareIndex = 9;
                GameLoop.spareIndex2 = 13;
            } else {
                GameLoop.spareIndex = 12;
                GameLoop.spareIndex2 = 13;
            }
        } else if (GameLoop.state == 31) {
            // The reverse slide: layer 16 and its prompt leave to the left at slidePos-240 while
            // the result band enters from the right at slidePos, using the same easing as state
            // 30.
            if (slidePos > 0) {
                if (slidePos > 120) {
                    slidePos -= (240 - slidePos) / 3 + 1;
                } else {
                    slidePos -= slidePos / 3 + 1;
                }
                drawBackgroundLayers(g, slidePos - 240, 16);
                drawPrompt(slidePos - 240 + 120, 288, 1, 256, false);
            } else {
                slidePos = 0;
            }
            g.setColor(153);
            g.fillRect(slidePos - 4, 0, 5, 300);
            drawWaveBand(g, slidePos, 0, 240, 320, 2, waveColorTop, waveColorBottom);
            // Mode 0 shows the score at stages 0 and 1 and the medal afterwards. Other modes show
            // one icon per column from stage 2 on, spaced 240/(columnWidth+1) apart.
            if (gameMode == 0) {
                if (resultStage != 0 && resultStage != 1) {
                    if (medalIndex > -1) {
                        DrawUtil.drawSprite(163 + medalIndex, slidePos + 120, resultY, 0, 0);
                    } else {
                        DrawUtil.drawString(g, 2, GameLoop.colorCodes[5], slidePos + 120, resultY, 0, 3, -1);
                    }
                } else {
                    DrawUtil.drawString(g, 1, GameLoop.colorCodes[9], slidePos + 120, resultY - 1, 0, 65, -1);
                    DrawUtil.drawString(g, 1, String.valueOf(scores[playerIndex]), slidePos + 120, resultY + 4, 0, 17, -1);
                }
            } else if (resultStage > 1) {
                for (int i = 0; i < columnWidth; i++) {
                    DrawUtil.drawSprite(166 + iconIds[i], slidePos + 240 / (columnWidth + 1) * (i + 1), resultY, 0, 0);
                }
            }
            drawBackgroundLayers(g, slidePos, 96);
            // A dialog panel of dialogWidth by dialogHeight opens once dialogStep is positive, and
            // its stat lines for statPage appear only at step 6.
            if (GameLoop.state == 31 && dialogStep > 0) {
                drawPanel(g, 30, 40, dialogWidth, dialogHeight);
                if (dialogStep == 6) {
                    drawStatLines(g, 45, 40 + (DrawUtil.fontHeights[0] << 1), 195, 280 - (DrawUtil.fontHeights[0] << 1), gameMode, bossY, statPage);
                }
            }
            if (resultStage == 4) {
                // The popup is 106 px plus two font-1 heights tall, centred on y 160. It grows
                // from its top-left corner at (3, boxY) over six ticks before any content is
                // drawn.
                int boxH = 106 + (DrawUtil.fontHeights[1] << 1);
                int boxY = 160 - (boxH >> 1);
                if (popupTicks < 6) {
                    drawPanel(g, 3, boxY, 234 * popupTicks / 6, boxH * popupTicks / 6);
                } else {
                    drawPanel(g, 3, boxY, 234, boxH);
                    // Prize indexes below 8 use sprites 186 onward. Indexes 8 and 9 use sprites
                    // 163 and 165, lifted by half the height of frame 163. The prize name comes
                    // from langSecondary at 51 plus the index.
                    if (DrawScreens.prizeIndex < 8) {
                        DrawUtil.drawSprite(186 + DrawScreens.prizeIndex, 120, 160 + DrawUtil.lineHeights[0], 0, 0);
                    } else if (DrawScreens.prizeIndex == 8) {
                        DrawUtil.drawSprite(163, 120, 160 + DrawUtil.lineHeights[0] - (DrawUtil.frames[163][4] >> 1), 0, 0);
                    } else if (DrawScreens.prizeIndex == 9) {
                        DrawUtil.drawSprite(165, 120, 160 + DrawUtil.lineHeights[0] - (DrawUtil.frames[163][4] >> 1), 0, 0);
                    }
                    DrawUtil.drawString(g, 1, GameLoop.colorCodes[122], 120, 106 + DrawUtil.lineHeights[0] / 2, 0, 3, -1);
                    DrawUtil.drawString(g, 0, GameLoop.colorCodes[123], 120, 160 + DrawUtil.lineHeights[0] / 2 * 3, 2, 3, -1);
                    DrawUtil.drawString(g, 0, GameLoop.langSecondary[51 + DrawScreens.prizeIndex], 120, 160 + DrawUtil.lineHeights[0] / 2 * 5, 2, 3, -1);
                }
            }
            if (resultStage == 6) {
                int boxH = 106 + (DrawUtil.fontHeights[1] << 1);
                int boxY = 160 - (boxH >> 1);
                if (popupTicks < 6) {
                    drawPanel(g, 3, boxY, 234 * popupTicks / 6, boxH * popupTicks / 6);
                } else {
                    // Stage 6 draws a panel 4 px taller than stage 4 and fills it with wrapped
                    // text from resultTextIds in place of a prize sprite.
                    drawPanel(g, 3, boxY, 234, boxH + 4);
                    DrawUtil.drawString(g, 1, GameLoop.colorCodes[122], 120, 106 + DrawUtil.lineHeights[0] / 2, 0, 3, -1);
                    DrawUtil.drawWrappedText(g, resultTextIds, GameLoop.colorCodes, null, 120, 160, 180, 0, 2, 15, 3, -1, false, true);
                }
            }
            // Soft key 9 appears only once a stage 4 or 6 popup is fully grown, or at stage 5 once
            // popupTicks reaches 6.
            if ((resultStage == 5 || resultStage == 4 || resultStage == 6) && popupTicks >= 6) {
                GameLoop.spareIndex = 9;
            }
            GameLoop.spareIndex2 = 13;
        } else if (GameLoop.state == 50 || GameLoop.state == 51) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            drawBackgroundLayers(g, 0, 13);
            DrawUtil.drawString(g, 1, GameLoop.colorCodes[92], 120, 20, 0, 3, -1);

            g.setColor(3355443);
            g.fillRect(23, 80, 194, 160);
            drawFrame(g, 23, 80, 194, 160, 7);

            // State 51 shows stat lines paged by GameLoop.stateUpdates. State 50 shows the prompt,
            // and its wrapped text only after iconX reaches 120.
            if (GameLoop.state == 51) {
                drawStatLines(g, 37, 87 + DrawUtil.fontHeights[0], 203, 233 - DrawUtil.fontHeights[0], 1, bossY, GameLoop.stateUpdates);
            }

            DrawUtil.drawSprite(44, 120, 73, 0, 0);
            DrawUtil.drawSprite(45, 120, 247, 0, 0);
            GameLoop.spareIndex = 9;
            // These states never offer a secondary soft key.
            GameLoop.spareIndex2 = -1;
            if (GameLoop.state == 50) {
                drawPrompt(iconX, 320, 0, 256, GameLoop.stateUpdates < labels[0].length() && !GameLoop.wipeOutActive);
                if (iconX == 120) {
                    DrawUtil.drawWrappedText(g, cache, labels, null, 120, 53, 180, 0, 2, 15, 3, GameLoop.stateUpdates, true, false);
                }
            }
        } else if (GameLoop.state == 17) {

            DrawScreens.drawEffects(g, 17);

            // The fan is offset by fields 5 and 6 of sprite 55's frame so that it lines up under
            // that sprite, drawn afterwards at (120, 150).
            int x = 120 - (DrawUtil.frames[55][5]), y = 150 - (DrawUtil.frames[55][6]);
            // Each segment joins the centre to point i and point i+1, with the modulo closing the
            // last segment back to point 0. Segment pickedKinds[0] is highlighted steadily while
            // animRunning and on even frames otherwise.
            for (int i = 0; i < animFrames.length; i++) {
                g.setColor(palette[i][colorIndices[i]]);
                if (i == pickedKinds[0] && (animRunning || (!animRunning && GameLoop.frameCounter % 2 == 0))) {
                    g.setColor(15396420);
                }
                g.fillTriangle(x + barSizes[0], y + barSizes[1], x + animFrames[i][0], y + animFrames[i][1], x + animFrames[(i + 1) % animFrames.length][0], y + animFrames[(i + 1) % animFrames.length][1]);
            }

            DrawUtil.drawSprite(55, 120, 150, 0, 0);

            drawPanel(g, 3, 10, 233, 32);
            DrawUtil.drawString(g, 0, names[spinPlayer] + GameLoop.colorCodes[16], 5, 10 + 32 / 2, 2, 6, -1);

            drawPanel(g, 10, 260, 220, 32);
            // The bottom message is colorCodes[94+pickedKinds[0]], the same lookup used by
            // categories 2 and 8 in the generic branch.
            DrawUtil.drawString(g, 1, GameLoop.colorCodes[94 + pickedKinds[0]], 20, 260 + 32 / 2 + 1, 0, 6, -1);
            GameLoop.spareIndex = 9;
            GameLoop.spareIndex2 = 13;
        } else if (GameLoop.state == 24) {
            drawWaveBand(g, 0, 0, 240, 320, 2, themeLight[backdropIndex][0], themeLight[backdropIndex][1]);

            // Category 6 draws every card from cardTable. hitTimes[1] is set to the card's unit
            // type right before each drawUnitSlot call; while not dirty, each card also shows its
            // count.
            if (categoryIndex == 6) {
                for (int i = 0; i < cardTable.length; i++) {
                    hitTimes[1] = cardUnitTypes[i];
                    drawUnitSlot(g, 1, 1, cardTable[i][0], cardTable[i][1], false);
                    if (!dirty) {
                        drawPanel(g, cardTable[i][0] - (DrawScreens.gridSize >> 1), cardTable[i][1] + 26 - (DrawUtil.fontHeights[1] >> 1), DrawScreens.gridSize, DrawUtil.fontHeights[1]);
                        DrawUtil.drawString(g, 1, String.valueOf(counts[i]), cardTable[i][0], cardTable[i][1] + 26, 0, 3, -1);
                    }
                }
                if (!dirty) {
                    // countdown shown as seconds:hundredths
                    long remainingTime = 5000L - (System.currentTimeMillis() - startMillis) + bonusMillis;
                    String timeStr = "";
                    timeStr = remainingTime > 0L ? "0" + remainingTime / 1000L : "00";
                    int value = (int) (remainingTime > 0L ? (remainingTime % 1000L) / 10L : 0L);
                    timeStr += ":" + (value < 10 ? ("0" + value) : String.valueOf(value));
                    value = DrawUtil.stringWidth(1, "0", 0);

                    drawPanel(g, 60, 294, 120, DrawUtil.lineHeights[1]);
                    // Characters are drawn one by one at a fixed pitch equal to the width of "0",
                    // starting two pitches left of 120, so the digits stay in place as they
                    // change.
                    for (int i = 0; i < timeStr.length(); i++) {
                        DrawUtil.drawString(g, 1, timeStr.substring(i, i + 1), 120 - value * 2 + value * i, 294 + (DrawUtil.lineHeights[1] >> 1), 0, 3, -1);
                    }
                }
            } else {
                // One slot per column at y 160. Each column's hitCounts are shown as 10 px markers
                // 15 px apart, starting 15 px left of the column centre.
                for (int i = 0; i < columnWidth; i++) {

                    drawUnitSlot(g, 0, i, 240 / (columnWidth + 1) * (i + 1), 160, false);
                    g.setColor(16711680);
                    for (int j = 0; j < hitCounts[i]; j++) {
                        g.fillRoundRect(240 / (columnWidth + 1) * (i + 1) + 15 * j - 15, 160 + hitMarkerY, 10, 10, 10, 10);
                    }
                }
                if (!dirty) {
                    drawPanel(g, 10, 13, 220, DrawUtil.lineHeights[0]);
                    DrawUtil.drawString(g, 0, names[dialogW] + " " + GameLoop.colorCodes[106], 120, 13 + (DrawUtil.lineHeights[0] >> 1), 2, 3, -1);
                }
                // This header replaces the one above with the first column not yet cleared; if all
                // are cleared it falls back to column 0.
                if (rowHeight <= 1) {
                    drawPanel(g, 10, 13, 220, DrawUtil.lineHeights[0]);
                    int firstLeft = 0;
                    for (int i = 0; i < columnWidth; i++) {
                        if (!playerOut[i]) {
                            firstLeft = i;
                            break;
                        }
                    }
                    DrawUtil.drawString(g, 0, names[firstLeft] + GameLoop.colorCodes[91], 120, 13 + (DrawUtil.lineHeights[0] >> 1), 2, 3, -1);
                }
            }
            if (!dirty) {
                // While not dirty, the pointer sprite 61 steps every 3rd frame across the cards,
                // or every 4th frame across the columns, skipping cleared ones.
                if (categoryIndex == 6) {
                    if (GameLoop.frameCounter % 3 == 0) {
                        pointerSlot = (pointerSlot + 1) % cardTable.length;
                    }
                    DrawUtil.drawSprite(61, cardTable[pointerSlot][0], cardTable[pointerSlot][1], 0, 0);
                } else {
                    if (GameLoop.frameCounter % 4 == 0) {
                        pointerSlot = (pointerSlot + 1) % columnWidth;
                        while (playerOut[pointerSlot]) {
                            pointerSlot = (pointerSlot + 1) % columnWidth;
                        }
                    }
                    DrawUtil.drawSprite(61, 240 / (columnWidth + 1) * (pointerSlot + 1), 160, 0, 0);
                }
                GameLoop.spareIndex = 9;
                GameLoop.spareIndex2 = 13;
            } else {
                int x = 0, y = 0;
                if (categoryIndex == 6) {
                    x = cardTable[pointerSlot][0];
                    y = cardTable[pointerSlot][1];
                } else {
                    x = 240 / (columnWidth + 1) * (pointerSlot + 1);
                    y = 160;
                }

                // While dirty, revealStep drives a reveal at the chosen slot. For revealStep 0 to 4
                // sprite 59 is drawn with both scales at 256+1000/revealStep (1256 at 0 and 1 down
                // to 506), at 5 the screen is filled white, and later sprites 57, 58 and a blinking
                // 60 are drawn.
                if (revealStep < 5) {
                    DrawUtil.drawSpriteScaled(59, x, y, 256 + 1000 / Math.max(1, revealStep), 256 + 1000 / Math.max(1, revealStep), 255, 0);
                } else if (revealStep == 5) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, 240, 320);
                } else {
                    DrawUtil.drawSprite(57, x, y, 0, 0);
                    if (GameLoop.frameCounter % 30 < 20) {
                        DrawUtil.drawSprite(60, x, y, 0, 0);
                    }
                    int sinkY = 0;
                    // Sprite 58 sinks by (revealStep-2)/2 px and the card count rises by
                    // revealStep/2 px as revealStep grows.
                    if (revealStep > 2) {
                        sinkY += (revealStep - 2) >> 1;
                    }
                    DrawUtil.drawSprite(58, x, y + sinkY, 0, 0);
                    if (categoryIndex == 6) {
                        DrawUtil.drawString(g, 2, String.valueOf(counts[pointerSlot]), x, y - 20 - (revealStep >> 1), 0, 3, -1);
                    }

                }
                // No primary soft key is offered during the reveal.
                GameLoop.spareIndex = -1;
                GameLoop.spareIndex2 = 13;
            }
        } else if (GameLoop.state == 27) {
            drawWaveBand(g, 0, 0, 240, 320, 2, themeLight[backdropIndex][0], themeLight[backdropIndex][1]);

            drawPanel(g, 7, wipeAreaX, 225, wipeAreaWidth);
            DrawUtil.drawSprite(184, 203, 53, 0, 0);

            drawCount++;
            // drawCount grows once per paint, so this text reveals two characters per paint.
            DrawUtil.drawWrappedText(g, cache, labels, null, textX, textY, wrapWidth, 0, cellW, baseY, 3, drawCount * 2, false, false);

            for (int i = 0; i < columnWidth; i++) {
                drawUnitSlot(g, 0, i, 240 / (columnWidth + 1) * (i + 1), unitRowY, true);
            }

            // Phase 0 points at dragTarget. Later phases show "-delta" over dragTarget and
            // "+delta" over column dialogW, both rising by half of dragTicks; soft key 9 is
            // offered only in phase 0.
            if (dragPhase == 0) {
                DrawUtil.drawSprite(61, 240 / (columnWidth + 1) * (dragTarget + 1), 134, 0, 0);
            } else {
                DrawUtil.drawString(g, 1, "-" + delta, 240 / (columnWidth + 1) * (dragTarget + 1), 140 - (dragTicks >> 1), 0, 3, -1);
                DrawUtil.drawString(g, 1, "+" + delta, 240 / (columnWidth + 1) * (dialogW + 1), 140 - (dragTicks >> 1), 0, 3, -1);
            }

            GameLoop.spareIndex = dragPhase == 0 ? 9 : -1;
            GameLoop.spareIndex2 = 13;
        } else if (GameLoop.state != 19) {
            boolean deckFinished = false;
            if (questionNumber >= deckSizes[categoryIndex]) {
                deckFinished = true;
            }
            System.currentTimeMillis();

            drawBackgroundLayers(g, 0, 162);

            // After the deckSizes threshold the panel moves by rowOffsets[0], the same offset that
            // slides the first answer row.
            drawPanel(g, 7, wipeAreaX + (deckFinished ? rowOffsets[0] : 0), 225, wipeAreaWidth);

            if (DrawUtil.fontImages[0] != null) {
                short componentFontType;
                // State 1 cycles the text style from promptStyles each frame; states 2 and 11 use
                // 0. Elsewhere -1 hides the text until stateUpdates exceeds 1 and in states 28 and
                // 29. Update 2, or a state other than requestedState, gives 256; otherwise state 3
                // gives 512 and the rest 0.
                if (GameLoop.state == 1) {
                    componentFontType = promptStyles[GameLoop.frameCounter % promptStyles.length];
                } else if (GameLoop.state != 2 && GameLoop.state != 11) {
                    if (GameLoop.stateUpdates > 1 && GameLoop.state != 28 && GameLoop.state != 29) {
                        if (GameLoop.stateUpdates != 2 && (GameLoop.state == GameLoop.requestedState || GameLoop.state == 2)) {
                            if (GameLoop.state != 3 && GameLoop.state != 2) {
                                componentFontType = 0;
                            } else {
                                componentFontType = 512;
                            }
                        } else {
                            componentFontType = 256;
                        }
                    } else {
                        componentFontType = -1;
                    }
                } else {
                    componentFontType = 0;
                }
                if (componentFontType >= 0) {
                    DrawUtil.drawWrappedText(g, cache, labels, null, textX, textY, wrapWidth, 0, cellW, baseY, 3 | componentFontType, -1, false, false);
                }
            }

            // Unlocked categories show the current entry's remaining time out of lastSpawnTimes
            // for that entry. Other flagged categories show the category limit only in states 2
            // and 11, labelled in whole seconds, or with currentCount for category 4.
            if (flagTable[categoryIndex][0] == 1) {
                if (entryTimerFlags[categoryIndex] == 1) {
                    drawProgressRing(g, "", 203, 53 + (deckFinished ? rowOffsets[0] : 0), 1653618, 4621287, (int) (deadlines[currentEntry] - elapsedMillis), (int) lastSpawnTimes[currentEntry]);
                } else if (GameLoop.state == 2 || GameLoop.state == 11) {
                    String ringTime = "";
                    if (categoryIndex == 4) {
                        ringTime = String.valueOf(currentCount);
                    } else {
                        ringTime = String.valueOf((timeLimits[categoryIndex] - elapsedMillis) / 1000L);
                    }
                    drawProgressRing(g, ringTime, 203, 53, 1653618, 4621287, (int) (timeLimits[categoryIndex] - elapsedMillis), timeLimits[categoryIndex]);
                }

            }
            if (GameLoop.state == 13) {
                // The verdict blinks on 4 of every 6 frames after frame 4. colorCodes[2] is used
                // when answerRight is set and [3] otherwise; beside the corner ring it uses font 1
                // and shifts left by bestIndex*3/2.
                if (GameLoop.frameCounter > 4 && GameLoop.frameCounter % 6 > 1) {
                    if (flagTable[categoryIndex][0] == 1 && entryTimerFlags[categoryIndex] == 1) {
                        DrawUtil.drawString(g, 1, GameLoop.colorCodes[answerRight ? 2 : 3], 120 - (bestIndex * 3 >> 1), wipeAreaX + (wipeAreaWidth >> 1), 4, 3, -1);
                    } else {
                        DrawUtil.drawString(g, 2, GameLoop.colorCodes[answerRight ? 2 : 3], 120, wipeAreaX + (wipeAreaWidth >> 1), 4, 3, -1);
                    }
                }
            } else if (GameLoop.state == 28 || GameLoop.state == 29) {
                drawCount++;
                // With bossEndValue 0 the text is revealed again; otherwise sprite 184 is squashed
                // by lowering its second scale by 26 per paint, so 5 paints give 126.
                if (bossEndValue == 0) {
                    DrawUtil.drawSprite(184, 203, 53, 0, 0);
                    DrawUtil.drawWrappedText(g, cache, labels, null, textX, textY, wrapWidth, 0, cellW, baseY, 3, drawCount * 2, false, false);
                } else {
                    DrawUtil.drawSpriteScaled(184, 203, 53, 256, 256 - drawCount * 26, 255, 0);
                }
            }

            if (categoryIndex == 4 || categoryIndex == 10) {
                // The box follows the first row's slide and spans four row pitches less one gap;
                // ten bands get 3 steps darker per band.
                int posx = 152 - rowOffsets[0], posy = rowTop, w = 80, h = (midY + quarterH) * 4 - quarterH;
                g.setColor(0);
                g.drawRect(posx + 1, posy + 1, w - 1, h - 1);
                for (int i = 0; i < 10; i++) {
                    g.setColor(180 - i * 3, 180 - i * 3, 215);
                    g.fillRect(posx, posy + h * i / 10, w, h / 10 + 1);
                }
                // In state 11 strokes appear in proportion to elapsed time: 10 strokes with 5000
                // of 10000 ms gone show 5. State 13 shows all of them and state 1 hides and resets
                // them.
                if (GameLoop.state == 11) {
                    strokeCount = (int) (curveShapes[questionNumber].length * elapsedMillis / timeLimits[categoryIndex]);
                    drawCurve = true;
                } else if (GameLoop.state == 13) {
                    strokeCount = curveShapes[questionNumber].length;
                } else if (GameLoop.state == 1) {
                    strokeCount = 0;
                    drawCurve = false;
                }
                if (drawCurve) {
                    for (int i = 0; i < strokeCount; i++) {
                        // Stroke ends are hundredths of the box, so 50 on an 80 px wide box is 40
                        // px in. A black copy one pixel down and right sits under each white line.
                        int x1 = posx + curveShapes[questionNumber][i][0] * w / 100, y1 = posy + curveShapes[questionNumber][i][1] * h / 100, x2 = posx + curveShapes[questionNumber][i][2] * w / 100, y2 = posy + curveShapes[questionNumber][i][3] * h / 100;
                        g.setColor(0);
                        g.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
                        g.setColor(16777215);
                        g.drawLine(x1, y1, x2, y2);
                    }
                }
                g.setColor(16777215);
                g.drawRect(posx, posy, w - 1, h - 1);
                g.drawRect(posx + 1, posy + 1, w - 3, h - 3);
            }

            if (GameLoop.state != 22) {
                int posy = rowTop;

                for (int i = 0; i < 4; i++) {
                    // Row i starts moving only once stateUpdates exceeds 4*i, staggering rows by
                    // four updates. State 2 divides the offset by 4 per paint toward 0 (-240, -60,
                    // -15, -3, 0). States 1 and 23 push rows out when questionNumber or
                    // currentEntry is positive: 0 becomes -1, then it is multiplied by 4 until it
                    // passes -240 (-1, -4, -16, -64, -256).
                    if ((GameLoop.state == 2 || GameLoop.state == 1 || GameLoop.state == 23) && GameLoop.stateUpdates > i * 4) {

                        if (GameLoop.state == 2) {
                            for (int step = 0; step < 2; step++) {
                                rowOffsets[i] /= 2;
                            }
                        } else if (questionNumber > 0 || currentEntry > 0) {

                            if (rowOffsets[i] == 0) {
                                rowOffsets[i] = -1;
                            } else if (rowOffsets[i] > -240) {
                                for (int step = 0; step < 2; step++) {
                                    rowOffsets[i] <<= 1;
                                }
                            }
                        }
                    }
                    short componentFontType = 256;
                    boolean isSelected = false;
                    // Categories 7 and 13 mark only the focused row. State 12 cycles the focused
                    // row's style from answerStyles. In state 13, rows with answerOrder 0 get style
                    // 0; the focused row gets 512, blinking on even frames if it has answerOrder 0.
                    if (categoryIndex == 7 || categoryIndex == 13) {
                        componentFontType = (focusIndex == i ? (short) 512 : (short) 0);
                        isSelected = focusIndex == i;
                    } else if (GameLoop.state == 12) {
                        if (focusIndex == i) {
                            componentFontType = answerStyles[GameLoop.frameCounter % answerStyles.length];
                        }
                        isSelected = true;
                    } else if (GameLoop.state == 13) {
                        if (answerOrder[i] == 0) {
                            componentFontType = 0;
                            isSelected = true;
                        }
                        if (focusIndex == i && (!isSelected || (isSelected && GameLoop.frameCounter % 2 == 0))) {
                            componentFontType = 512;
                        }
                    } else {
                        componentFontType = (focusIndex == i ? (short) 512 : (short) 0);
                        isSelected = focusIndex == i;
                    }

                    int componentYPos = posy;
                    // In these states, categories 7 and 13 place each row by its answerOrder value,
                    // not in drawing order, with style 0.
                    if (categoryIndex == 7 || categoryIndex == 13) {
                        if (GameLoop.state == 13 || GameLoop.state == 5 || GameLoop.state == 1 || GameLoop.state == 29) {
                            componentYPos = rowTop + answerOrder[i] * (midY + quarterH);
                            componentFontType = 0;
                        }
                    }
                    slotX[i] = rowOffsets[i];
                    slotY[i] = componentYPos;
                    slotEndX[i] = rowOffsets[i] + 172 - 24;
                    slotEndY[i] = componentYPos + midY;
                    // States 25 and 26 draw no rows, and posy does not advance for them; the
                    // geometry arrays are still filled.
                    if (GameLoop.state != 26 && GameLoop.state != 25) {
                        drawAnswerSlot(g, rowOffsets[i], componentYPos, i, isSelected);

                        if (componentFontType >= 0) {
                            // answerOrder[i] chooses which answer string row i shows, counted from
                            // the entry after answerOffset. The text starts at midY plus the row's
                            // offset.
                            DrawUtil.drawString(g, 0, GameLoop.questionTexts[pickedKinds[questionSet]][answerOffset + answerOrder[i] + 1], midY + rowOffsets[i] + 2, componentYPos + (midY + quarterH >> 1), 1, 6 | componentFontType, -1);
                        }
                        posy += midY + quarterH;
                    }
                }
            }

            // The bottom widget line starts at 280 and moves up by rowOffsets[0] once the deckSizes
            // threshold is passed.
            int posy = 280;
            if (deckFinished) {
                posy -= rowOffsets[0];
            }
            // Category 0 draws a meter of ten 13 px cells from x 7, lit up to
            // levels[currentEntry]. The sprite for a cost value n sits on the middle of the n-th
            // cell: 5 gives x 66, inside cell 4 (59 to 72).
            if (categoryIndex == 0) {
                posy -= 20;

                g.setColor(3568599);
                g.fillRect(6, posy, 1 + 13 * 10 + 1, 20);
                for (int i = 0; i < 10; i++) {
                    g.setColor(3568599);
                    g.fillRect(7 + i * 13, posy, 13, 20);

                    g.setColor(i < levels[currentEntry] ? 6724095 : 794956);
                    g.fillRect(8 + i * 13, posy + 2, 11, 20 - 4);
                }
                drawGradientBar(g, 6, posy - 2, 1 + 13 * 10 + 1, 2, 3568599, 794956, 0);
                drawGradientBar(g, 6, posy + 20, 1 + 13 * 10 + 1, 2, 794956, 3568599, 1);

                DrawUtil.drawSprite(169, tierThresholds[categoryIndex][0] * 13 + 1, posy - 3, 0, 0);
                DrawUtil.drawSprite(170, tierThresholds[categoryIndex][1] * 13 + 1, posy - 3, 0, 0);
                DrawUtil.drawSprite(171, tierThresholds[categoryIndex][2] * 13 + 1, posy - 3, 0, 0);

            } else if (categoryIndex == 3 || categoryIndex == 9) {
                // markerX runs from barX+106 at zero elapsed to barX+2 at the limit; halfway gives
                // barX+54. In state 13, when answerRight is set, the fill covers
                // fillProgress/fillTotal of the span from barX to the marker.
                int barX = 30 + (DrawUtil.lineHeights[0] >> 2);
                short barH = DrawUtil.frames[52][4];
                int markerX = (int) (barX + 104 - 104 * elapsedMillis / timeLimits[categoryIndex] + 2L);
                DrawUtil.drawSprite(52, barX, posy, 0, 0);
                if (GameLoop.state == 13 && answerRight) {
                    int fillW = (int) ((markerX - barX) * fillProgress / fillTotal);
                    g.setColor(13421823);
                    g.fillRect(barX, posy - (barH >> 1) + 3, fillW, barH - 5);
                    for (int i = 0; i < 3; i++) {
                        g.setColor(136 - 40 * i, 136 - 40 * i, 187 - 40 * i);
                        g.fillRect(barX, posy - (barH >> 1) + 2 - i, fillW, 1);
                        g.fillRect(barX, posy + (barH >> 1) - 3 + i, fillW, 1);
                    }
                }
                drawProgressRing(g, String.valueOf(currentCount), 30, posy, 1653618, 4621287, (int) (timeLimits[categoryIndex] - elapsedMillis), timeLimits[categoryIndex]);
                DrawUtil.drawSprite(50, 30, posy, 0, 0);
                if ((GameLoop.state == 11 || GameLoop.state == 12 || GameLoop.state == 13) && elapsedMillis != 0L) {
                    // marker triangle above the time bar
                    int x1 = markerX - 15;
                    int y1 = posy - 15 - (barH >> 2);
                    int x2 = markerX + 15;
                    int y2 = posy - 15 - (barH >> 2);
                    int x3 = markerX;
                    int y3 = posy - (barH >> 2);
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
            } else if (categoryIndex == 8) {
                drawPanel(g, 10, 260, 140, 32);
                DrawUtil.drawString(g, 1, GameLoop.colorCodes[94 + pickedKinds[0]], 20, 260 + 32 / 2 + 1, 0, 6, -1);
            } else if (categoryIndex == 1) {
                // Shift binds looser than minus, so this is (240 - sprite width) >> 1, which
                // centres sprite 51.
                int startX = 240 - DrawUtil.frames[51][3] >> 1;
                DrawUtil.drawSprite(51, startX, posy, 0, 0);

                int displayFlags = 0;

                // The first label always uses style 0. Later labels use 256 unless their index is
                // at most saveBufC[currentEntry]; with 2, labels 0 to 2 use 0 and 3 to 6 use 256.
                for (int i = 0; i < rewardValues[categoryIndex].length; i++) {
                    if (currentEntry > -1 && i <= saveBufC[currentEntry]) {
                        displayFlags = 0;
                    }

                    DrawUtil.drawString(g, 0, String.valueOf(rewardValues[categoryIndex][i]), startX + offsets[i], posy, 1, 3 | displayFlags, -1);
                    displayFlags = 256;
                }

                // A hint line appears in state 11 once saveBufC for the current entry is positive.
                if (GameLoop.state == 11 && saveBufC[currentEntry] > 0) {
                    DrawUtil.drawString(g, 1, "0 - " + GameLoop.colorCodes[107], 120, 320 - 1, 0, 65, -1);
                }

            } else if (categoryIndex == 2) {
                drawPanel(g, 10, 260, 140, 32);
                DrawUtil.drawString(g, 1, GameLoop.colorCodes[94 + pickedKinds[0]], 20, 260 + 32 / 2 + 1, 0, 6, -1);
                // stakeAmount is shown only while stakeShown is set. In state 25, dialogState 1
                // shows the ReelPicker and dialogState 2 shows a panel comparing
                // scores[currentEntry] with stakeAmount.
                if (stakeShown) {
                    DrawUtil.drawString(g, 1, GameLoop.colorCodes[108] + " - " + stakeAmount, 120, 320 - 1, 0, 65, -1);
                }
                if (GameLoop.state == 25) {
                    if (dialogState == 1) {
                        ReelPicker.paint(g);
                        DrawUtil.drawString(g, 1, GameLoop.colorCodes[109], 120, wipeAreaX + (wipeAreaWidth >> 1), 0, 3, -1);

                    } else if (dialogState == 2) {
                        DrawUtil.drawString(g, 1, GameLoop.colorCodes[109], 120, wipeAreaX + (wipeAreaWidth >> 1), 0, 3, -1);

                        drawPanel(g, -12, 120, 240 + 20, 80);
                        DrawUtil.drawString(g, 0, GameLoop.colorCodes[110] + " ", 12, 120 + 26, 2, 6, -1);
                        DrawUtil.drawString(g, 0, GameLoop.colorCodes[111] + " ", 12, 120 + 52, 2, 6, -1);

                        DrawUtil.drawString(g, 1, String.valueOf(scores[currentEntry]), 228, 120 + 26, 2, 10, -1);
                        DrawUtil.drawString(g, 1, String.valueOf(stakeAmount), 228, 120 + 52, 2, 10, -1);

                        if ((GameLoop.frameCounter & 3) >= 1) {
                            // The arrows show on 3 of every 4 frames, on either side of the
                            // right-aligned number: left while stakeAmount is positive, right while
                            // it is below the score and not 9999.
                            cursorX = 223 - DrawUtil.stringWidth(1, String.valueOf(stakeAmount), 2);

                            cursorY = 120 + 52;
                            nextArrowX = 233;
                            nextArrowY = 120 + 52;

                            if (stakeAmount > 0) {
                                DrawUtil.drawSprite(16, cursorX, cursorY, 0, 0);
                            }
                            if (scores[currentEntry] > stakeAmount && stakeAmount != 9999) {
                                DrawUtil.drawSprite(17, nextArrowX, nextArrowY, 0, 0);
                            }
                        }
                    }
                }
            } else if (categoryIndex == 5 || categoryIndex == 11) {
                if (GameLoop.state == 26) {
                    ReelPicker.paint(g);
                    DrawUtil.drawString(g, 1, GameLoop.colorCodes[112], 120 - (bestIndex * 3 >> 1), wipeAreaX + (wipeAreaWidth >> 1), 0, 3, -1);
                } else {
                    int sparkX = 15 + effectHeight;
                    int sparkY = 267;

                    if (fusePhase == 0) {
                        if (categoryIndex == 11) {
                            int frame = 195;
                            // bossTimer is one more than the whole seconds left. Frame 196 shows
                            // once every bossTimer+1 paints, so with 9.5 s left it shows every
                            // 11th paint, and more often as time runs out.
                            bossTimer = (int) (1L + (timeLimits[categoryIndex] - elapsedMillis) / 1000L);
                            if (bossCounter++ >= bossTimer) {
                                bossCounter = 0;
                                frame++;
                            }
                            if (GameLoop.state != 22) {
                                DrawUtil.drawSprite(frame, 15, 267, 0, 0);
                            }
                        } else {
                            if (GameLoop.state != 22) {
                                // Clips sprite 194 to a width of sparkOffset+effectHeight, then
                                // resets the clip to the full 240 by 320 screen so later drawing is
                                // not cut.
                                g.setClip(15, 267, sparkOffset + effectHeight, effectHeight);
                                DrawUtil.drawSprite(194, 15, 267, 0, 0);
                                g.setClip(0, 0, 240, 320);
                            }
                            sparkX += sparkOffset;

                            int seg;
                            // seg stops at the bounds segment whose next row's x exceeds
                            // sparkOffset, or at the first or last one beyond the fuse's ends, and
                            // the spark's height is interpolated along it.
                            for (seg = 0; seg < bounds.length - 2; seg++) {
                                if (bounds[seg + 1][0] > sparkOffset) {
                                    break;
                                }
                            }
                            int segY = 267 + bounds[seg][1];
                            sparkY = segY + (bounds[seg + 1][1] - bounds[seg][1]) * (sparkOffset - bounds[seg][0]) / (bounds[seg + 1][0] - bounds[seg][0]);
                        }

                        if (GameLoop.state == 11) {
                            // In state 11 the spark is two nested five-point stars whose size
                            // pulses from 20 to 29, swapping their two colours every three frames.
                            bossHeight = 20 + GameLoop.frameCounter % 10;
                            DrawUtil.drawStar(g, sparkX, sparkY, bossHeight >> 1, bossHeight >> 2, 5, GameLoop.frameCounter * 10, GameLoop.frameCounter % 6 < 3 ? 16776960 : 16711680);
                            DrawUtil.drawStar(g, sparkX, sparkY, bossHeight >> 2, bossHeight >> 3, 5, GameLoop.frameCounter * 10, GameLoop.frameCounter % 6 < 3 ? 16711680 : 16776960);
                        }
                    } else if (fusePhase == 1 && bossHeight > 0) {
                        DrawUtil.drawStar(g, 15 + effectHeight / 2, 267 + effectHeight / 2, bossHeight >> 1, bossHeight >> 2, 5, GameLoop.frameCounter << 4, GameLoop.frameCounter % 6 < 3 ? 16776960 : 16711680);
                        DrawUtil.drawStar(g, 15 + effectHeight / 2, 267 + effectHeight / 2, bossHeight >> 2, bossHeight >> 3, 5, GameLoop.frameCounter << 4, GameLoop.frameCounter % 6 < 3 ? 16711680 : 16776960);

                        g.setColor(16777215);
                        // In phase 1 the burst sits at the fuse centre. bossCounter 1 adds a white
                        // disc, and 2 or 4 fill the whole screen white.
                        if (bossCounter == 1) {
                            g.fillRoundRect(15 - (effectHeight >> 1), 267 - (effectHeight >> 1), effectHeight << 1, effectHeight << 1, effectHeight << 1, effectHeight << 1);
                        }
                        if (bossCounter == 2 || bossCounter == 4) {
                            g.fillRect(0, 0, 240, 320);
                        }
                    }

                    if (categoryIndex == 5) {
                        drawPanel(g, 96, 317 - DrawUtil.lineHeights[0], 48, DrawUtil.lineHeights[0]);
                        DrawUtil.drawString(g, 0, levels[currentEntry] + "/" + shots, 120, 320 - (DrawUtil.lineHeights[0] >> 1) - 3, 2, 3, -1);
                    }
                }
            } else if (categoryIndex == 7 || categoryIndex == 13) {
                drawPanel(g, 40, 240, 80, (DrawUtil.fontHeights[0] + 1) * 4 + 10);
                int rowY = 245;
                byte rowH = DrawUtil.fontHeights[0];
                for (int i = 0; i < colors.length; i++) {
                    String displayText;
                    int frameColor;
                    int flags;
                    // Rows before counter show the entered number, one-based, framed in its
                    // ReelPicker colour. Later rows show "?" with style 512, and the next row to
                    // fill blinks its frame every 5 frames.
                    if (i < counter) {
                        displayText = String.valueOf(enteredColors[i] + 1);
                        frameColor = ReelPicker.colorPairs[enteredColors[i]][0];
                        flags = 0;
                    } else {
                        displayText = "?";
                        frameColor = 4473924;
                        flags = 512;
                        if (i == counter && GameLoop.frameCounter % 10 < 5) {
                            frameColor = 6710886;
                        }
                    }
                    g.setColor(0);
                    g.fillRect(62, rowY + 0, 36, rowH + 1);
                    g.setColor(frameColor);
                    g.drawRect(63, rowY + 2, 33, rowH - 4);
                    g.drawRect(64, rowY + 1, 31, rowH - 2);
                    // Each row's label is drawn twice, at x 55 and x 105, flanking the 36 px box.
                    DrawUtil.drawString(g, 0, displayText, 55, rowY, 0, 0x01 | 0x10 | flags, -1);
                    DrawUtil.drawString(g, 0, displayText, 105, rowY, 0, 0x01 | 0x10 | flags, -1);
                    rowY += rowH + 1;
                }
                if (counter > 0 && counter < colors.length) {
                    DrawUtil.drawString(g, 1, "0 - " + GameLoop.colorCodes[104], 120, 320 - 1, 0, 65, -1);
                }
            } else if (categoryIndex == 15) {
                int lampEntry = currentEntry;
                // When muted, the previous entry's lamps are shown; adding columnWidth keeps the
                // index non-negative, so entry 0 wraps to columnWidth-1.
                if (muted) {
                    lampEntry = (currentEntry - 1 + columnWidth) % columnWidth;
                }
                DrawUtil.drawSprite(62, 20, 280, 0, 0);
                DrawUtil.drawSprite(63, 220, 280, 0, 0);
                if (durations[lampEntry] > 0L) {
                    short maxSize = DrawUtil.frames[62][4];
                    int minSize = DrawUtil.frames[62][4] >> 2;
                    int startX = 20 + DrawUtil.frames[62][3];
                    int endX = 240 - (20 + DrawUtil.frames[63][3]);
                    // The row extends toward endX in proportion to the remaining deadline over
                    // twice durations[durationIndex], so a remainder equal to one duration reaches
                    // halfway.
                    int lampEndX = (int) (startX + (endX - startX) * (deadlines[lampEntry] - elapsedMillis) / (durations[durationIndex] << 1));

                    for (int x = startX; x < lampEndX; x += 7) {
                        // Every 7 px a lamp grows from a quarter of frame 62's height to the full
                        // height, and its colour blends across the row.
                        int lampSize = minSize + (maxSize - minSize) * (x - startX) / (endX - startX);
                        g.setColor(DrawUtil.blendColor(16759552, 4521728, 255 * (x - startX) / (endX - startX)));
                        g.fillRect(x, 280 - (lampSize >> 1), 5, lampSize);
                        g.setColor(16777215);
                        g.drawRect(x, 280 - (lampSize >> 1), 4, lampSize - 1);
                    }
                }
            } else if (categoryIndex == 4 || categoryIndex == 10) {
                int selectedQuiz = currentEntry;
                drawUnitSlot(g, 0, selectedQuiz, 80, 280, false);

                // Gradient strips of barLength sit 4 px above and below the stat row centred at x
                // 160, with their colour order reversed between the two.
                drawGradientBar(g, 160 - (barLength >> 1), 280 - (baseLineH >> 1) - 4, barLength, 4, 3568599, 794956, 0);
                drawGradientBar(g, 160 - (barLength >> 1), 280 - (baseLineH >> 1) + baseLineH, barLength, 4, 794956, 3568599, 1);

                drawStatRow(g, selectedQuiz, 160, 280);
            }

            // In state 25, key 9 waits until ReelPicker.slideOffset is 0. Keys 9 and 13 are
            // offered in states 13, 29 and 26, in state 1 once the last row has slid past -240,
            // and in state 28 when bossEndValue is 0. Otherwise state 11 offers 9 unless the
            // focused row was visited in categories 7 or 13.
            if (GameLoop.state == 25) {
                if (ReelPicker.slideOffset == 0) {
                    GameLoop.spareIndex = 9;
                } else {
                    GameLoop.spareIndex = -1;
                }
                GameLoop.spareIndex2 = -1;
            } else if (GameLoop.state != 13 && GameLoop.state != 29 && GameLoop.state != 26 && (GameLoop.state != 1 || rowOffsets[3] > -240) && (GameLoop.state != 28 || bossEndValue != 0)) {
                if (GameLoop.state == 11) {
                    if (visited[focusIndex] && (categoryIndex == 7 || categoryIndex == 13)) {
                        GameLoop.spareIndex = -1;
                    } else {
                        GameLoop.spareIndex = 9;
                    }
                    GameLoop.spareIndex2 = 13;
                } else {
                    GameLoop.spareIndex = -1;
                    GameLoop.spareIndex2 = 13;
                }
            } else {
                GameLoop.spareIndex = 9;
                GameLoop.spareIndex2 = 13;
            }
        }

        // pendingAction flushes the canvas and offers key 9 alone. Otherwise the computed keys are
        // used, and the secondary key is shown only while isOver is set.
        if (pendingAction != 0) {
            GameCanvas.flush();
            GameLoop.drawSoftKeys(9, -1);
        } else {
            GameLoop.drawSoftKeys(GameLoop.spareIndex, isOver ? GameLoop.spareIndex2 : -1);
        }
    }
}
