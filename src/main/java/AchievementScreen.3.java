/*
 * Holds the static session state for a series of sixteen quiz-style mini-games, and on entering a
 * game-loop state sets up whatever that state needs. Per-game tables indexed by miniGame supply
 * points, time allowances, round counts, text ids and flags, and gameLists maps a gameMode plus
 * row and slot to a miniGame. setupPhase first clears a few shared flags. It then switches on
 * GameLoop.state to reset counters, load a question, score an answer, pick the next mini-game or
 * prepare result and ending screens, and finally starts the state's music and records the time.
 * Several branches rely on values left by earlier states, such as questionId, selectedAnswer,
 * elapsedTime, bestPlayer and GameLoop.previousState.
 */
import javax.microedition.lcdui.Image;

// Mini-game session state and the set-up run when the game loop enters a new state.
public final class AchievementScreen {

    public static boolean enabled;
    public static final byte[][] defaultTextRows = {};
    /**
     * Row data handed to MenuText.setupText when state 25 is entered; each inner array is one row.
     */
    public static final byte[][] bonusTextRows = {{8}, {7}};
    /**
     * Row data handed to MenuText.setupText when state 26 (end of a round) is entered.
     */
    public static final byte[][] roundEndTextRows = {{45}, {46}, {47}};
    /**
     * Chooses the outer list of gameLists and how state 19 picks the next game: 0 walks rows and
     * slots, 1 plays the game at stageSlot of a single list, 2 steps through one list with a
     * random jump.
     */
    public static int gameMode;
    /**
     * Index into every per-game table below, most of which have sixteen entries; medalScores has
     * only eight rows, but it is read only in mode 0, whose lists hold games 0 to 7.
     */
    public static byte miniGame;
    /**
     * Indexed [gameMode][row][slot] to give a miniGame. Mode 0 has five rows of 3, 1, 2, 1 and 2
     * slots; modes 1 and 2 each have one row of eight.
     */
    public static final byte[][][] gameLists = {{{1, 2, 4}, {0}, {3, 5}, {0}, {6, 7}}, {{0, 1, 2, 3, 4, 5, 6, 7}},
            {{8, 9, 13, 11, 10, 12, 14, 15}}};
    /**
     * Same shape as gameLists[0]; state 19 treats a slot holding 0 as unfinished and picks it as
     * the next game.
     */
    public static byte[][] completionLevels = {{0, 0, 0}, {0}, {0, 0}, {0}, {0, 0}};
    public static int resultAnimTimer;
    public static int resultAnimStep;
    /**
     * Starts at 280 each time results are shown in state 31.
     */
    public static int resultPanelY;
    /**
     * -1 when no threshold in medalScores is reached, otherwise 0 to 2 for the highest threshold
     * the current player's total reaches.
     */
    public static int medalLevel;
    /**
     * Place per player in mode 2 results: 2 for first, 1 for second, 0 for third, -1 for unplaced.
     */
    public static int[] partyPlaces = new int[4];
    /**
     * The first entry of each game's row decides whether several states pass true as setPrompt's
     * second argument.
     */
    public static final byte[][] gameFlags = {{1}, {1}, {1}, {0}, {1}, {1}, {1}, {1}, {1}, {0}, {1}, {0}, {1}, {1}, {1}, {0}};
    /**
     * Pairs of GameLoop.texts indices giving each game's title and subtitle, trimmed and stored in
     * state 20.
     */
    public static final byte[][] titleTextIds = {{28, 29}, {30, 31}, {32, 33}, {34, 35}, {36, 37}, {38, 39}, {40, 41}, {42, 43},
            {44, 45}, {46, 47}, {48, 49}, {50, 51}, {52, 53}, {42, 43}, {54, 55}, {56, 57}};
    /**
     * DrawUtil item requested for each game's intro in state 20.
     */
    public static final byte[] iconIndices = {30, 31, 32, 33, 34, 35, 36, 37, 32, 33, 34, 35, 36, 37, 38, 39};
    public static final byte[] categorySpriteIds = {0x40, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49};
    /**
     * Rule pages per game; state 21 shows only the first page, and a one-page game also sets
     * pendingTimer.
     */
    public static final int[][] rulesTextIds = {
            {59, 60}, {61, 62}, {63, 64}, {66, 67}, {68, 67}, {69, 70}, {71, 72, 73}, {74},
            {75}, {76, 77}, {78, 79}, {80, 81}, {82, 83, 84}, {74}, {82, 85, 86}, {87, 88, 89, 90}
    };
    /**
     * Three ascending thresholds per game, compared against the player's total in state 31.
     */
    public static final short[][] medalScores = {{5, 7, 9}, {500, 1500, 3000}, {600, 900, 1200}, {600, 1200, 2400}, {600, 1200, 2400},
            {400, 800, 1200}, {400, 800, 1200}, {400, 800, 1200}};
    /**
     * Used for game 0 only: its per-player time limit is 36000 × 80 = 2,880,000, in the same units
     * as elapsedTime.
     */
    public static final short[] questionCounts = {80, 80, 2, 10, 10, 32, 6, 6, 2, 8, 6, 10, 10, 8, 6, 32};
    /**
     * Per-game time budget. State 22 loads it into timeLeft for games 0, 1, 5 and 11, and state 13
     * subtracts elapsedTime from it to get remainingTime.
     */
    public static final int[] timeAllowances = {36000, 50000, 10000, 10000, 30000, 20000, 10000, 20000, 9000, 50000, 10000, 20000,
            30000, 30000, 15000, 30000};
    /**
     * Becomes roundCount in state 22, except that in mode 2 games 11 and 12 play one round per
     * player.
     */
    public static final byte[] roundsPerGame = {1, 1, 5, 1, 1, 1, 1, 1, 8, 1, 1, 3, 1, 1, 1, 1};
    /**
     * Types 1 and 5 make state 13 work out the remaining time after a correct answer.
     */
    public static final byte[] categoryTypes = {0, 4, 0, 5, 2, 3, 0, 3, 0, 5, 0, 0, 2, 3, 2, 4};
    /**
     * When 1, elapsedTime keeps running across questions in state 1 and is charged to the player's
     * timeLeft after every answer in state 13.
     */
    public static final byte[] sharedTimeFlags = {1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1};
    /**
     * The first entry of each row becomes pointsAvailable in states 1 and 20.
     */
    public static final int[][] basePoints = {{1}, {0, 100, 250, 500, 1000, 1500, 2500}, {100}, {400}, {400}, {0}, {0},
            {100, 150, 200, 250, 350, 500}, {200}, {400}, {400}, {500}, {100}, {300}, {0}, {0}};
    /**
     * State 22 keeps the leader and best score of game 11 when this is 1; state 19 sets it to 0
     * whenever mode 2 selects game 11.
     */
    public static int bonusRound;
    /**
     * hitCount, missCount and comboCount are zeroed by state 22 for games 5 and 11.
     */
    public static int hitCount;
    public static int missCount;
    public static int comboCount;
    /**
     * Sizes of image 26 (game 5) or image 27 (game 11), read in state 22 after those images are
     * requested and flushed.
     */
    public static int targetImageWidth;
    public static int targetImageHeight;
    /**
     * Counted up in state 26 each time a round ends; zeroed for games 5 and 11 in state 22.
     */
    public static int roundsPlayed;
    /**
     * Game 5 draws down this bank by the time taken on every answer.
     */
    public static long timeBank;
    /**
     * slotColors, slotOrder and slotPattern are filled together in state 24; a negative pattern
     * entry marks a slot that takes player 0's colour.
     */
    public static int[] slotColors;
    public static int[] slotOrder;
    public static final int[] slotPattern;
    /**
     * Sequence timing state, all reset on entering state 24.
     */
    public static long sequenceStartTime;
    public static int sequenceStep;
    public static int sequenceTimer;
    public static boolean sequenceDone;
    /**
     * Game 12 gives each player 2 lives at its intro.
     */
    public static int[] playerLives;
    /**
     * Reset to 0 for games 4 and 10 at the start of a round.
     */
    public static int targetIndex;
    public static final byte[][][] levelLayouts;
    /**
     * For games 7 and 13, the item picked for each position; state 13 counts the answer right only
     * when pickedOrder[i] == i at every position.
     */
    public static short[] pickedOrder;
    /**
     * Cleared with pickedCount before each question and at the intro of games 7 and 13.
     */
    public static boolean[] pickedFlags;
    public static int pickedCount;
    /**
     * State 25 clears these. When penaltyActive is set, a wrong answer in game 2 or a time-out
     * shows -penaltyPoints as a popup.
     */
    public static int bonusTimer;
    public static boolean penaltyActive;
    public static int penaltyPoints;
    /**
     * Award animation counters, zeroed on entering state 27.
     */
    public static int awardAnimTimer;
    public static int awardAnimStep;
    /**
     * Set in state 27 to player 0, or to player 1 when player 0 is bestPlayer.
     */
    public static int rivalPlayer;
    /**
     * Cleared at the intro of game 15.
     */
    public static boolean[] collectedFlags;
    /**
     * Game 15's final score is scoreScale × timeLeft / 40000, so the 80000 cap on timeLeft gives
     * twice scoreScale.
     */
    public static int scoreScale;
    public static int dialogTimer;
    public static int dialogStep;
    /**
     * Indexed by currentPlayer to pick the turn text shown in state 28.
     */
    public static final byte[] playerTurnTextIds;
    /**
     * Its length bounds the cycling of setIndices[0] in state 17 and the reset of usedSets in
     * state 19.
     */
    public static final int[][] questionSets;
    public static boolean turnChanged;
    /**
     * State 19 sets this to -1 so that the first state 17 turns it into (−1 + 1) % playerCount =
     * 0; each later state 17 moves it on by one player.
     */
    public static byte firstPlayer;
    /**
     * One entry per question set; 1 marks a set that state 17 skips.
     */
    public static byte[] usedSets;
    /**
     * Text paging and scroll positions, reset in state 18 and on entering several message screens.
     */
    public static int textLine;
    public static int textScrollY;
    public static int textScrollTimer;
    /**
     * When set, state 18 opens with the first tutorial text.
     */
    public static boolean showTutorial;
    public static final short[] tutorialTextIds;
    /**
     * Result screen counters, all zeroed on entering state 31.
     */
    public static int resultTimer;
    public static int resultStep;
    public static int resultState;
    public static int resultScroll;
    public static int resultBlink;
    /**
     * Per question, the low 8 bits times 5 give questionIndex: a stored 3 gives 15.
     */
    public static short[] questionOffsets;
    /**
     * Added to 130 for a correct answer or to 126 for a wrong one to pick state 29's text.
     */
    public static int resultTextVariant;
    /**
     * sessionRound, sessionStage and playerRoundFlags are cleared at the start of every session in
     * state 19.
     */
    public static int sessionRound;
    public static int sessionStage;
    public static boolean[][] playerRoundFlags;
    /**
     * Intro animation state set in state 20; introEndX is 480, and intro style 3 starts introX
     * there instead of at 120.
     */
    public static int introTimer;
    public static int introX;
    public static int introY;
    public static int introStyle;
    public static int introStep;
    public static int introColor;
    public static int introBgColor;
    public static int introEndX;
    public static int introOffset;
    /**
     * Reset to 240 when the final result and score screens are entered.
     */
    public static int slideX;
    /**
     * For each of these lists, the first entry is shown when its screen is entered; a one-entry
     * final result list also sets pendingTimer.
     */
    public static final short[] creditsTextIds;
    public static final short[] helpTextIds;
    public static final short[] finalResultTextIds;
    public static final short[] endingTextIds;
    public static final short[] specialEndingTextIds;
    /**
     * Copied from Settings.unlocked[9] in state 50; it picks specialEndingTextIds over
     * endingTextIds.
     */
    public static boolean specialEnding;
    /**
     * Row and slot of the current game in gameLists; in modes 1 and 2 stageSlot alone is the
     * position.
     */
    public static int stageRow;
    public static int stageSlot;
    public static int introProgress;
    public static int stageNumber;
    /**
     * In mode 0 the row moves on only while stageRow equals this, and both advance together.
     */
    public static int unlockedRow;
    public static int roundCount;
    /**
     * Offset into the current question's text group, set in state 2 and reused by state 11.
     */
    public static short questionIndex;

    // Initialises the state just entered in GameLoop.state.
    public static void setupPhase() {
        // These are cleared before the switch so every state starts from the same base; most
        // branches set spawnLimit back to true.
        moveAmount = 0L;
        spawnLimit = false;
        pendingTimer = false;
        GameLoop.selectedFeatherCost = -1;
        GameLoop.appearanceChoice = 13;
        GameLoop.wipeInActive = false;
        GameLoop.wipeOutActive = false;
        GameLoop.wipeComplete = false;
        switch (GameLoop.state) {
            // A question is about to be asked.
            case 1:
                showingResult = false;
                spawnLimit = true;
                selectedAnswer = -1;
                answerLocked = false;
                pointsAvailable = basePoints[miniGame][0];
                // Games that share time keep elapsedTime running so state 13 can charge the total
                // to timeLeft.
                if (sharedTimeFlags[miniGame] == 0) {
                    elapsedTime = 0L;
                }
                // Back from state 25, which already moved the answers to -240, the answers are
                // left where they are. Otherwise the first question (questionId 0) starts them at
                // -240 and later questions at 0.
                if (GameLoop.previousState != 25) {
                    for (int i = 0; i < 4; i++) {
                        if (questionId == 0) {
                            answerOffsets[i] = -240;
                        } else {
                            answerOffsets[i] = 0;
                        }
                    }
                }
                // Ordering games start each question with no picks.
                if (miniGame == 7 || miniGame == 13) {
                    pickedCount = 0;
                    for (int i = 0; i < pickedFlags.length; i++) {
                        pickedFlags[i] = false;
                    }
                }
                setPrompt("", false);
                break;
            // Loads the question text: questionIndex comes from questionOffsets before
            // loadQuestion runs, and currentQuestion picks the text group through setIndices.
            case 2:
                spawnLimit = true;
                selectedAnswer = -1;
                questionIndex = (short) ((questionOffsets[questionId] & 0xff) * 5);
                loadQuestion();
                currentQuestion = questionMap[questionId];
                setPrompt(GameLoop.textGroups[setIndices[currentQuestion]][questionIndex], gameFlags[miniGame][0] == 1);
                // All four answers are shown and moved to -240.
                for (int i = 0; i < 4; i++) {
                    answerVisible[i] = true;
                    answerOffsets[i] = -240;
                }
                break;
            // Marks the answer whose correctness is 0 as selected, so the right answer can be
            // shown; if several are 0, the last one wins.
            case 5:
                spawnLimit = true;
                setPrompt(GameLoop.texts[21], sharedTimeFlags[miniGame] == 1 && gameFlags[miniGame][0] == 1);
                for (int i = 0; i < 4; i++) {
                    if (answerCorrectness[i] == 0) {
                        selectedAnswer = (byte) i;
                    }
                }
                comboCounts[currentPlayer] = 0;
                break;
            // Answer input starts at answer 0, with no countdown running (-1) and nothing
            // confirmed.
            case 11:
                countdownStart = -1L;
                spawnLimit = true;
                selectedAnswer = 0;
                answerStep = 0;
                answerConfirmed = false;
                currentQuestion = questionMap[questionId];
                setPrompt(GameLoop.textGroups[setIndices[currentQuestion]][questionIndex], gameFlags[miniGame][0] == 1);
                break;
            case 12:
                spawnLimit = true;
                // The prompt is texts[17], then the player's name, then texts[18].
                setPrompt(new StringBuffer().append(GameLoop.texts[17]).append(playerNames[currentPlayer]).append(GameLoop.texts[18]).toString(),
                        sharedTimeFlags[miniGame] == 1 && gameFlags[miniGame][0] == 1);
                Sound.play((byte) 6);
                break;
            // Scores the answer that was just given.
            case 13:
                spawnLimit = true;
                setPrompt("", false);
                // Ordering games are correct only when every pick is in its own slot.
                if (miniGame == 7 || miniGame == 13) {
                    answeredCorrectly = true;
                    for (int i = 0; i < pickedOrder.length; i++) {
                        if (pickedOrder[i] != i) {
                            answeredCorrectly = false;
                            break;
                        }
                    }
                } else {
                    // Needs selectedAnswer to hold a chosen index from 0 to 3; -1 here would index
                    // outside answerCorrectness.
                    answeredCorrectly = answerCorrectness[selectedAnswer] == 0;
                }
                if (answeredCorrectly) {
                    wrongStreak[currentPlayer] = 0;
                    rightStreak[currentPlayer]++;
                    totalRight[currentPlayer]++;
                    if (rightStreak[currentPlayer] > bestRightStreak[currentPlayer]) {
                        bestRightStreak[currentPlayer] = rightStreak[currentPlayer];
                    }
                    // A best time of 0 means none recorded yet, so the first correct time is taken
                    // as it is.
                    if (bestTimes[currentPlayer] == 0L) {
                        bestTimes[currentPlayer] = elapsedTime;
                    } else if (elapsedTime < bestTimes[currentPlayer]) {
                        bestTimes[currentPlayer] = elapsedTime;
                    }
                    // Each new time is averaged with the old average, so recent answers weigh
                    // most: times 4000, 2000 and 1000 give 4000, 3000 and then 2000.
                    if (averageTimes[currentPlayer] == 0L) {
                        averageTimes[currentPlayer] = elapsedTime;
                    } else {
                        averageTimes[currentPlayer] = (averageTimes[currentPlayer] + elapsedTime) / 2L;
                    }
                    DrawUtil.showNotice(2, GameLoop.texts[2], 4);
                    answeredQuestions[currentPlayer][questionId] = true;
                    // In game 5 a right answer takes 5001 off the time, floored at 0; the reduced
                    // value is what timeBank and timeLeft are charged below.
                    if (miniGame == 5) {
                        elapsedTime -= 5001L;
                        if (elapsedTime < 0L) {
                            elapsedTime = 0L;
                        }
                    }
                    Sound.play((byte) 7);
                } else {
                    rightStreak[currentPlayer] = 0;
                    wrongStreak[currentPlayer]++;
                    totalWrong[currentPlayer]++;
                    if (wrongStreak[currentPlayer] > bestWrongStreak[currentPlayer]) {
                        bestWrongStreak[currentPlayer] = wrongStreak[currentPlayer];
                    }
                    if (averageTimes[currentPlayer] == 0L) {
                        averageTimes[currentPlayer] = elapsedTime;
                    } else {
                        averageTimes[currentPlayer] = (averageTimes[currentPlayer] + elapsedTime) / 2L;
                    }
                    DrawUtil.showNotice(2, GameLoop.texts[3], 4);
                    comboCounts[currentPlayer] = 0;
                    // In game 5 a wrong answer adds 1001, capped at the player's timeLeft.
                    if (miniGame == 5) {
                        elapsedTime += 1001L;
                        if (elapsedTime >= timeLeft[currentPlayer]) {
                            elapsedTime = timeLeft[currentPlayer];
                        }
                    }
                    // In game 0 a wrong answer costs 4000 extra; game 0 shares time, so that is
                    // charged to timeLeft below.
                    if (miniGame == 0) {
                        elapsedTime += 4000L;
                    }
                    // Game 2 shows the penalty as a negative popup when a penalty is active.
                    if (miniGame == 2 && penaltyActive) {
                        scorePopupActive[currentPlayer] = true;
                        scorePopupValue[currentPlayer] = -penaltyPoints;
                        scorePopupTimer[currentPlayer] = 0;
                    }
                    Util.vibrate(120);
                }
                // A popup appears only for positive points. The round's best is the highest score,
                // and a tie goes to the faster time.
                if (answeredCorrectly) {
                    if (pointsAvailable > 0) {
                        scorePopupActive[currentPlayer] = true;
                        scorePopupValue[currentPlayer] = pointsAvailable;
                        scorePopupTimer[currentPlayer] = 0;
                    }
                    if (pointsAvailable > bestScore) {
                        bestPlayer = currentPlayer;
                        bestScore = pointsAvailable;
                        bestTime = elapsedTime;
                    } else if (pointsAvailable == bestScore && elapsedTime < bestTime) {
                        bestPlayer = currentPlayer;
                        bestScore = pointsAvailable;
                        bestTime = elapsedTime;
                    }
                    // remainingTime is the game's allowance less the time used, for example 10000
                    // − 3500 = 6500.
                    if (categoryTypes[miniGame] == 1 || categoryTypes[miniGame] == 5) {
                        remainingTime = timeAllowances[miniGame] - elapsedTime;
                        displayedTime = remainingTime;
                    }
                }
                // Game 15 moves the player's clock by 5000 either way, up to 80000. With timeLeft
                // 3000 and a wrong answer it drops to −2000, then to 0, and the player is
                // eliminated.
                if (miniGame == 15) {
                    if (!answeredCorrectly) {
                        timeLeft[currentPlayer] -= 5000L;
                        if (timeLeft[currentPlayer] - elapsedTime < 0L) {
                            timeLeft[currentPlayer] = 0L;
                            eliminated[currentPlayer] = true;
                        }
                    } else {
                        timeLeft[currentPlayer] += 5000L;
                        if (timeLeft[currentPlayer] > 80000L) {
                            timeLeft[currentPlayer] = 80000L;
                        }
                    }
                }
                if (miniGame == 5) {
                    timeBank -= elapsedTime;
                }
                // Shared-time games charge the answer time and start the next question from zero.
                if (sharedTimeFlags[miniGame] == 1) {
                    timeLeft[currentPlayer] -= elapsedTime;
                    elapsedTime = 0L;
                }
                break;
            // A time-out counts as a wrong answer for streaks and totals, but the average time is
            // not updated.
            case 14:
                spawnLimit = true;
                setPrompt(GameLoop.texts[6], sharedTimeFlags[miniGame] == 1 && gameFlags[miniGame][0] == 1);
                comboCounts[currentPlayer] = 0;
                answeredCorrectly = false;
                wrongStreak[currentPlayer]++;
                totalWrong[currentPlayer]++;
                if (wrongStreak[currentPlayer] > bestWrongStreak[currentPlayer]) {
                    bestWrongStreak[currentPlayer] = wrongStreak[currentPlayer];
                }
                if (penaltyActive) {
                    scorePopupActive[currentPlayer] = true;
                    scorePopupValue[currentPlayer] = -penaltyPoints;
                    scorePopupTimer[currentPlayer] = 0;
                    // The penalty is shown once and then cleared.
                    penaltyPoints = 0;
                }
                Sound.play((byte) 8);
                break;
            // A new turn: the set search restarts at set 0 and the starting player moves on by
            // one.
            case 17:
                spawnLimit = true;
                GameLoop.wipeInActive = true;
                turnChanged = true;
                setIndices[0] = 0;
                moveAmount = 0L;
                firstPlayer = (byte) ((firstPlayer + 1) % playerCount);
                // Skip the question sets that were already used.
                while (usedSets[setIndices[0]] == 1) {
                    setIndices[0] = (setIndices[0] + 1) % questionSets.length;
                }
                break;
            // Resets text scrolling before the pre-game text; the tutorial's first page is shown
            // only when showTutorial is set.
            case 18:
                spawnLimit = true;
                textScrollY = 0;
                textScrollTimer = 0;
                textLine = 0;
                if (showTutorial) {
                    showMessage(GameLoop.texts[tutorialTextIds[0]]);
                }
                break;
            // Starts a new session: clears every per-player counter, the ten unlock flags and the
            // used sets, then picks the next mini-game for the current mode.
            case 19:
                for (int i = 0; i < 4; i++) {
                    eliminated[i] = false;
                    totalScores[i] = 0;
                }
                Settings.newUnlocks = 0;
                for (int i = 0; i < 10; i++) {
                    Settings.unlocked[i] = false;
                }
                activePlayers = playerCount;
                sessionStage = 0;
                sessionRound = 0;
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 4; j++) {
                        playerRoundFlags[i][j] = false;
                    }
                }
                firstPlayer = -1;
                for (int i = 0; i < questionSets.length; i++) {
                    usedSets[i] = 0;
                }
                for (int i = 0; i < 4; i++) {
                    scorePopupActive[i] = false;
                    scorePopupValue[i] = 0;
                    scorePopupTimer[i] = 0;
                    scorePopupY[i] = 0;
                    comboCounts[i] = 0;
                    wrongStreak[i] = 0;
                    totalWrong[i] = 0;
                    rightStreak[i] = 0;
                    totalRight[i] = 0;
                    bestRightStreak[i] = 0;
                    bestWrongStreak[i] = 0;
                    bestTimes[i] = 0L;
                    averageTimes[i] = 0L;
                }
                switch (gameMode) {
                    case 0:
                        {
                            // Find the first unfinished slot of the current row, or move to the next row.
                            int slot = 0;
                            // Example: with a row of {1, 1, 0}, stageSlot becomes 2. When every
                            // slot of the row is finished, the row moves on to slot 0, but only if
                            // it is the unlocked row; otherwise stageSlot keeps its old value.
                            while (slot < completionLevels[stageRow].length) {
                                if (completionLevels[stageRow][slot] == 0) {
                                    stageSlot = slot;
                                    break;
                                }
                                if (slot != gameLists[gameMode][stageRow].length - 1) {
                                    slot++;
                                    continue;
                                }
                                if (stageRow == unlockedRow) {
                                    stageRow++;
                                    unlockedRow++;
                                    stageSlot = 0;
                                }
                                break;
                            }
                            Settings.retrying = false;
                            // Past the last of the five rows, the row is stepped back and the
                            // ending (state 50) is requested instead of a game.
                            if (stageRow > gameLists[gameMode].length - 1) {
                                stageRow--;
                                unlockedRow--;
                                GameLoop.requestState(50);
                                break;
                            }
                            miniGame = gameLists[gameMode][stageRow][stageSlot];
                            GameLoop.requestState(18);
                            break;
                        }
                    case 1:
                        // Mode 1 plays whatever stageSlot already holds.
                        miniGame = gameLists[1][0][stageSlot];
                        GameLoop.requestState(20);
                        break;
                    case 2:
                        // Unless retrying the same game, the slot steps on. From 1 the next slot
                        // is 2 plus Util.randomBelow(4); any of slots 2 to 5 then leads to 6, and
                        // after 7 the slot passes the end and the ending is requested.
                        if (!Settings.retrying) {
                            if (stageSlot > 1 && stageSlot < 6) {
                                stageSlot = 5;
                            }
                            stageSlot++;
                            if (stageSlot == 2) {
                                stageSlot += Util.randomBelow(4);
                            }
                        }
                        Settings.retrying = false;
                        if (stageSlot > gameLists[gameMode][0].length - 1) {
                            GameLoop.requestState(50);
                        } else {
                            miniGame = gameLists[gameMode][stageRow][stageSlot];
                            GameLoop.requestState(20);
                        }
                        if (miniGame == 11) {
                            bonusRound = 0;
                        }
                        break;
                    default:
                        break;
                }
                // Runs for every mode, including when the ending was requested above.
                prepareScene(true, false);
                Music.stopTrack(0);
                break;
            // Stage intro: requests the game's images, sets the title texts and a random intro
            // style, then does per-game setup.
            case 20:
                spawnLimit = true;
                introProgress = 0;
                if (gameMode == 0) {
                    // Mode 0 looks the stage number up by row and slot; other modes show the slot
                    // itself.
                    stageNumber = stageNumbers[stageRow][stageSlot];
                } else {
                    stageNumber = stageSlot;
                }
                // The DrawUtil calls run as a batch: clear, set the layout, add items, set tables,
                // then flush.
                DrawUtil.pendingClear = true;
                DrawUtil.setRowLayout(new short[]{});
                DrawUtil.addItem(iconIndices[miniGame]);
                if (miniGame == 2 || miniGame == 8) {
                    DrawUtil.addItem(25);
                }
                DrawUtil.setTable(5, new byte[]{});
                DrawUtil.setTable(6, new byte[]{});
                DrawUtil.flush();
                GameLoop.wipeInActive = true;
                introDuration = 360;
                stageTitle = GameLoop.texts[titleTextIds[miniGame][0]].trim();
                stageSubtitle = GameLoop.texts[titleTextIds[miniGame][1]].trim();
                introEndX = 480;
                introOffset = 0;
                introX = 120;
                introY = 160;
                introStyle = Util.randomUpTo(3);
                // Styles 0 and 1 use colour 0, styles 2 and 3 use 255, and style 3 also starts at
                // introEndX.
                switch (introStyle) {
                    case 0:
                    case 1:
                        introBgColor = 0;
                        introColor = 0;
                        break;
                    case 2:
                        introBgColor = 255;
                        introColor = 255;
                        break;
                    case 3:
                        introBgColor = 255;
                        introColor = 255;
                        introX = introEndX;
                        break;
                    default:
                        break;
                }
                switch (miniGame) {
                    case 0:
                        for (int i = 0; i < playerCount; i++) {
                            // Game 0 gets one long limit covering all its questions.
                            timeLimits[i] = timeAllowances[miniGame] * questionCounts[miniGame];
                        }
                        break;
                    case 7:
                    case 13:
                        pickedCount = 0;
                        for (int i = 0; i < pickedFlags.length; i++) {
                            pickedFlags[i] = false;
                        }
                        break;
                    case 12:
                        for (int i = 0; i < playerCount; i++) {
                            // Game 12 gives each player 2 lives and a slot in that player's
                            // colour.
                            playerLives[i] = 2;
                            slotColors[i] = playerColors[i];
                        }
                        break;
                    case 15:
                        for (int i = 0; i < collectedFlags.length; i++) {
                            collectedFlags[i] = false;
                        }
                        break;
                    default:
                        break;
                }
                curtainX = 240;
                curtainY = 320;
                curtainOffsetX = 0;
                curtainOffsetY = 0;
                curtainSpeed = 80;
                curtainX = 360;
                curtainOffsetX = -60;
                curtainStep = 0;
                introTimer = 0;
                introStep = 0;
                // The game starts with its base points and no time used.
                pointsAvailable = basePoints[miniGame][0];
                elapsedTime = 0L;
                break;
            // Shows the first rules page; a one-page set also sets pendingTimer.
            case 21:
                spawnLimit = true;
                showMessage(GameLoop.texts[rulesTextIds[miniGame][0]]);
                if (rulesTextIds[miniGame].length == 1) {
                    pendingTimer = true;
                }
                // Set after showMessage, so it reads messageHeight as that call leaves it.
                messageY = 240 - messageHeight;
                messageLine = 0;
                textLine = 0;
                break;
            // Round start: requests each player's colour image (47 + colour) plus the game's extra
            // images, then resets round state, scores and timers.
            case 22:
                DrawUtil.pendingClear = true;
                DrawUtil.setRowLayout(new short[]{});
                for (int i = 0; i < playerCount; i++) {
                    DrawUtil.addItem(47 + playerColors[i]);
                }
                if (miniGame != 2 && miniGame != 8) {
                    if (miniGame == 5) {
                        DrawUtil.addItem(26);
                    } else if (miniGame == 11) {
                        DrawUtil.addItem(27);
                    } else if (miniGame == 14) {
                        DrawUtil.addItem(53);
                    } else if (miniGame == 6) {
                        DrawUtil.addItem(28);
                        DrawUtil.addItem(53);
                        DrawUtil.addItem(13);
                    } else if (miniGame == 12) {
                        DrawUtil.addItem(28);
                        DrawUtil.addItem(53);
                    } else if (miniGame == 15) {
                        DrawUtil.addItem(29);
                    }
                } else {
                    DrawUtil.addItem(25);
                }
                DrawUtil.setTable(5, new byte[]{});
                DrawUtil.setTable(6, new byte[]{});
                DrawUtil.flush();
                resetRoundState();
                GameLoop.wipeInActive = true;
                showingResult = false;
                selectedAnswer = -1;
                bestPlayer = -1;
                roundCount = roundsPerGame[miniGame];
                // In mode 2, games 11 and 12 get one round per player.
                if (gameMode == 2 && (miniGame == 12 || miniGame == 11)) {
                    roundCount = playerCount;
                }
                setPrompt("", false);
                if (miniGame == 11) {
                    elapsedTime = 0L;
                }
                // Game 11 keeps its leader, current player and best score while bonusRound is 1;
                // every other game always resets them.
                if (miniGame == 11 && bonusRound != 1) {
                    leadPlayer = 0;
                    currentPlayer = 0;
                    bestScore = 0;
                    bestTime = 60000L;
                }
                if (miniGame != 11) {
                    leadPlayer = 0;
                    currentPlayer = 0;
                    bestScore = 0;
                    bestTime = 60000L;
                }
                // Answers start at 280.
                for (int i = 0; i < 4; i++) {
                    answerOffsets[i] = 280;
                }
                switch (miniGame) {
                    case 0:
                    case 1:
                        for (int i = 0; i < playerCount; i++) {
                            timeLeft[i] = timeAllowances[miniGame];
                            timeLimits[i] = timeLeft[i];
                        }
                        break;
                    case 4:
                    case 10:
                        targetIndex = 0;
                        break;
                    case 5:
                    case 11:
                        comboCount = 0;
                        missCount = 0;
                        hitCount = 0;
                        roundsPlayed = 0;
                        bonusRound = 0;
                        for (int i = 0; i < playerCount; i++) {
                            timeLeft[i] = timeAllowances[miniGame];
                            timeLimits[i] = timeLeft[i];
                        }
                        if (miniGame == 5) {
                            // Image 26 was added to the batch above for game 5, and image 27 for
                            // game 11, so the sizes are read after the flush.
                            targetImageWidth = ((Image) DrawUtil.images[26][0]).getWidth();
                            targetImageHeight = ((Image) DrawUtil.images[26][0]).getHeight();
                            break;
                        }
                        targetImageWidth = ((Image) DrawUtil.images[27][0]).getWidth();
                        targetImageHeight = ((Image) DrawUtil.images[27][0]).getHeight();
                        break;
                    default:
                        break;
                }
                Sound.stopAll();
                break;
            case 23:
                setPrompt("", false);
                break;
            // Starts an ordering sequence, timed from the current clock.
            case 24:
                spawnLimit = true;
                moveAmount = -1L;
                sequenceTimer = 0;
                sequenceDone = false;
                sequenceStep = 0;
                sequenceStartTime = System.currentTimeMillis();
                // Example: with four slots and a random start of 2, slotOrder becomes pattern
                // entries 2, 3, 0 and 1. Negative entries get player 0's colour; the rest get the
                // colours after it in turn, modulo 6, so colour 5 gives 0, 1, 2. In mode 2 the
                // slots are left as they are.
                if (gameMode != 2) {
                    // Rotate the slot pattern from a random start and colour the slots in turn.
                    int start = Util.randomBelow(slotOrder.length);
                    slotOrder[0] = slotPattern[start];
                    if (slotOrder[0] < 0) {
                        slotColors[0] = playerColors[0];
                    }
                    for (int i = 1; i < slotOrder.length; i++) {
                        start = (start + 1) % slotOrder.length;
                        slotOrder[i] = slotPattern[start];
                    }
                    int nextColor = (playerColors[0] + 1) % 6;
                    for (int i = 0; i < slotOrder.length; i++) {
                        if (slotOrder[i] < 0) {
                            slotColors[i] = playerColors[0];
                        } else {
                            slotColors[i] = nextColor;
                            nextColor = (nextColor + 1) % 6;
                        }
                    }
                }
                break;
            // Bonus text screen; the answers are moved to -240 here, and state 1 leaves them there
            // when it follows this state.
            case 25:
                bonusTimer = 0;
                penaltyActive = false;
                penaltyPoints = 0;
                MenuText.setupText(bonusTextRows, (short) 120, (short) 80, 0, bonusTextRows.length, 3, 1, 1, 0, 0, Settings.textWidth);
                for (int i = 0; i < 4; i++) {
                    answerOffsets[i] = -240;
                }
                setPrompt("", false);
                break;
            // End of a round: the current player's clock is charged with the time used, and round
            // state is reset.
            case 26:
                countdownStart = -1L;
                spawnLimit = true;
                roundsPlayed++;
                MenuText.setupText(roundEndTextRows, (short) 120, (short) 80, 0, roundEndTextRows.length, 3, 1, 1, 0, 0, Settings.textWidth);
                timeLeft[currentPlayer] -= elapsedTime;
                elapsedTime = 0L;
                resetRoundState();
                break;
            case 27:
                awardAnimTimer = 0;
                awardAnimStep = 0;
                rivalPlayer = 0;
                // The rival is whichever of players 0 and 1 is not the best player.
                if (rivalPlayer == bestPlayer) {
                    rivalPlayer = 1;
                }
                showPlayerMessage(GameLoop.texts[134], bestPlayer);
                break;
            case 28:
                // Records the clock at the start of the player's turn as that player's limit.
                timeLimits[currentPlayer] = timeLeft[currentPlayer];
                dialogTimer = 0;
                dialogStep = 0;
                showPlayerMessage(GameLoop.texts[playerTurnTextIds[currentPlayer]], currentPlayer);
                break;
            case 29:
                showingResult = true;
                dialogTimer = 0;
                dialogStep = 0;
                // Correct answers use text 130 + resultTextVariant and wrong ones 126 +
                // resultTextVariant, both addressed to the leading player.
                if (answeredCorrectly) {
                    showPlayerMessage(GameLoop.texts[130 + resultTextVariant], leadPlayer);
                    break;
                }
                showPlayerMessage(GameLoop.texts[126 + resultTextVariant], leadPlayer);
                break;
            case 30:
                {
                    // Final results: memory is collected before the result images are requested.
                    System.gc();
                    DrawUtil.pendingClear = true;
                    DrawUtil.setRowLayout(new short[]{});
                    for (int i = 0; i < playerCount; i++) {
                        DrawUtil.addItem(47 + playerColors[i]);
                    }
                    DrawUtil.addItem(55);
                    DrawUtil.setTable(6, new byte[]{});
                    DrawUtil.flush();
                    // The last player still in the game.
                    int survivor = 0;
                    // The highest-numbered player not eliminated; if everyone is eliminated this
                    // stays 0.
                    for (int i = 0; i < playerCount; i++) {
                        if (!eliminated[i]) {
                            survivor = i;
                        }
                    }
                    if (miniGame == 15) {
                        totalScores[survivor] = (int) (scoreScale * timeLeft[survivor] / 40000L);
                        finalScores[survivor] = totalScores[survivor];
                    }
                    spawnLimit = true;
                    showMessage(GameLoop.texts[finalResultTextIds[0]]);
                    if (finalResultTextIds.length == 1) {
                        pendingTimer = true;
                    }
                    messageLine = 0;
                    slideX = 240;
                    prepareScene(true, true);
                    Music.stopTrack(0);
                    Music.stopTrack(1);
                    break;
                }
            case 31:
                {
                    int bestTotal = 0;
                    resultState = 0;
                    resultStep = 0;
                    resultTimer = 0;
                    resultBlink = 0;
                    resultScroll = 0;
                    spawnLimit = true;
                    // The reward equals stageSlot, doubled outside mode 2.
                    rewardPoints = stageSlot;
                    if (gameMode != 2) {
                        rewardPoints *= 2;
                    }
                    topPlayer = 0;
                    // A strict greater-than keeps the lowest index on ties, and all-zero totals
                    // leave player 0 on top.
                    for (int i = 0; i < playerCount; i++) {
                        if (totalScores[i] > bestTotal) {
                            bestTotal = totalScores[i];
                            topPlayer = i;
                        }
                    }
                    resultPanelY = 280;
                    resultAnimTimer = 0;
                    resultAnimStep = 0;
                    slideX = 240;
                    // Example for game 1: a total of 1600 reaches 1500 but not 3000, so medalLevel
                    // is 1.
                    if (gameMode == 0) {
                        medalLevel = -1;
                        if (totalScores[currentPlayer] >= medalScores[miniGame][0]) {
                            medalLevel = 0;
                        }
                        if (totalScores[currentPlayer] >= medalScores[miniGame][1]) {
                            medalLevel = 1;
                        }
                        if (totalScores[currentPlayer] >= medalScores[miniGame][2]) {
                            medalLevel = 2;
                        }
                        break;
                    }
                    if (gameMode == 2) {
                        // Hand out the top three places; tied players share a place.
                        for (int i = 0; i < partyPlaces.length; i++) {
                            partyPlaces[i] = -1;
                        }
                        // Example: scores {300, 500, 500, 100} give players 1 and 2 place 2,
                        // player 0 place 1 and player 3 place 0. With fewer than four players,
                        // unused or unreached places stay -1.
                        for (int place = 0; place < 3; place++) {
                            int best = -1;
                            for (int player = 0; player < playerCount; player++) {
                                if (finalScores[player] > best && partyPlaces[player] == -1) {
                                    best = finalScores[player];
                                }
                            }
                            for (int player = 0; player < playerCount; player++) {
                                if (finalScores[player] == best) {
                                    partyPlaces[player] = 2 - place;
                                }
                            }
                        }
                    }
                    break;
                }
            // Credits (33) and help (34) share one large message box.
            case 33:
            case 34:
                if (GameLoop.state == 33) {
                    showMessage(GameLoop.texts[creditsTextIds[0]]);
                } else {
                    showMessage(GameLoop.texts[helpTextIds[0]]);
                }
                spawnLimit = true;
                GameLoop.wipeInActive = true;
                messageLine = 0;
                messageY = 120;
                messageBoxWidth = 288;
                messageBoxHeight = 256;
                textLine = 0;
                break;
            // Ending screen, with the special text list chosen by unlock flag 9.
            case 50:
                messageLine = 0;
                messageY = 120;
                specialEnding = Settings.unlocked[9];
                showMessage(GameLoop.texts[specialEnding ? specialEndingTextIds[messageLine] : endingTextIds[messageLine]]);
                GameLoop.wipeInActive = true;
                break;
            case 51:
                resultState = 0;
                break;
            default:
                break;
        }
        // Every state, including those the switch does not handle, gets its music started and its
        // timeout time recorded.
        playStateMusic();
        //  Record current time for screen timeout tracking
        timeoutTimer = System.currentTimeMillis();
    }
}
