/**
 * Advances one frame of a multi-player, round-based game and its overlay menus. update() first
 * applies any newly requested overlay (options menu, short menu or resume) through the shared
 * ReelPicker, and returns early while one is open, so gameplay is frozen under a menu. Otherwise
 * it switches on GameLoop.state to run turn rotation, slot picking, timers, wheel spins, staking,
 * stealing, bonus-time conversion, text paging and the result screen, moving on only through
 * GameLoop.requestState. After the switch it runs the per-category falling-marker animations,
 * applies delayed score changes and checks the pause and skip keys. All state lives in public
 * static fields shared with GameLoop, GameCanvas, ReelPicker and GameScreens, and timed states
 * measure play time as now minus startTime minus pauseOffset.
 */
public final class AchievementScreen {
    /**
     * Read in state 31 only when recordRank is above -1, and cleared there on entering phase 6, so
     * the extra record notice appears at most once per set.
     */
    public static boolean recordNoticePending;
    /**
     * Rows of the options menu; row 2 is copied in only when vibration is supported, so the built
     * menu has 3 or 4 rows.
     */
    public static final byte[][] optionMenuItems = {{22}, {11, 10}, {15, 16}, {21}};
    /**
     * Two-row menu for pendingAction 2: confirming row 0 calls setStage(1), and row 1 requests
     * state 65.
     */
    public static final byte[][] shortMenuLayout = {{8}, {7}};
    /**
     * Three-row picker shown in state 26; confirming row r sets targetLevel to r + 2, so targets
     * range from 2 to 4.
     */
    public static final byte[][] dialogLayout = {{45}, {46}, {47}};
    public static int menuSelection;
    /**
     * Only the length of this array is read here; it sets the four passes of the slot loop in
     * state 11.
     */
    public static int[] itemCounts = new int[4];
    /**
     * Indexes layoutTable and characterSets. Mode 1 replays by attemptLimits and ends at state 65.
     * Mode 2 shows player names in round titles, uses playersLeft and allows the skip key.
     */
    public static int gameMode;
    /**
     * Category 0..15, used as the index into every sixteen-entry per-category table below and
     * checked directly for many special cases.
     */
    public static byte categoryIndex;
    /**
     * For each gameMode, the rows of tab columns walked in state 18; a row's length is the column
     * count that left/right wraps around.
     */
    public static final byte[][][] layoutTable = {{{1, 2, 4}, {0}, {3, 5}, {0}, {6, 7}}, {{0, 1, 2, 3, 4, 5, 6, 7}},
            {{8, 9, 13, 11, 10, 12, 14, 15}}};
    /**
     * Frame counter for the current result-screen phase; it is reset to 0 whenever resultPhase
     * advances.
     */
    public static int resultTicks;
    /**
     * Result-screen phase: 0 and 2 slide the bar, 1 waits, 3 fades the colours, 4 shows unlocks
     * one at a time, 5 takes input and opens the panel, 6 shows the record notice.
     */
    public static int resultPhase;
    public static int resultColorTop;
    public static int resultColorBottom;
    /**
     * Moves up 9 per tick to 53; starting from 280 in phase 2, it takes 26 ticks (280 - 9 * 26 =
     * 46, clamped to 53).
     */
    public static int resultBarY;
    /**
     * -1 means no record; any other value highlights the result screen in mode 0 and allows the
     * record notice.
     */
    public static int recordRank;
    /**
     * Only entry [0] of each row is read, together with titleFlags, to form the second argument of
     * layoutWrapped for the round title.
     */
    public static final byte[][] flagTable = {{1}, {1}, {1}, {0}, {1}, {1}, {1}, {1}, {1}, {0}, {1}, {0}, {1}, {1}, {1}, {0}};
    /**
     * One entry per category, in the same order as the other sixteen-entry tables.
     */
    public static final byte[] categoryIconIds = {64, 65, 66, 67, 68, 69, 70, 71, 66, 67, 68, 69, 70, 71, 72, 73};
    /**
     * Per category, indices into GameLoop.langPrimary that state 21 pages through; reaching the
     * last index sets lastTextReached.
     */
    public static final int[][] introTextIds = {{59, 60}, {61, 62}, {63, 64}, {66, 67}, {68, 67}, {69, 70}, {71, 72, 73}, {74},
            {75}, {76, 77}, {78, 79}, {80, 81}, {82, 83, 84}, {74}, {82, 85, 86}, {87, 88, 89, 90}};
    /**
     * Round count that ends a category; states 5 and 13 stop continuing once round reaches it. A
     * timeout in categories 0, 1, 5 and 11 forces round to this value.
     */
    public static final short[] roundLimits = {80, 80, 2, 10, 10, 32, 6, 6, 2, 8, 6, 10, 10, 8, 6, 32};
    /**
     * Turn length in milliseconds for categories without per-player time budgets, and the divisor
     * of the time-decaying reward; for example, category 3 allows 10000 ms.
     */
    public static final int[] timeLimits = {36000, 50000, 10000, 10000, 30000, 20000, 10000, 20000, 9000, 50000, 10000, 20000,
            30000, 30000, 15000, 30000};
    /**
     * Used only in gameMode 1: state 23 requests nextStates again while attempts is below this
     * value and the next state is not 22; for example, category 2 allows 5.
     */
    public static final byte[] attemptLimits = {1, 1, 5, 1, 1, 1, 1, 1, 8, 1, 1, 3, 1, 1, 1, 1};
    /**
     * State requested when a category's intro text finishes in state 21 and after its end in state
     * 23.
     */
    public static final int[] nextStates = {22, 22, 17, 22, 22, 22, 22, 22, 17, 22, 22, 22, 22, 22, 22, 22};
    /**
     * Reward scheme: 0 pays the fixed rewardTable entry, 3 indexes rewardTable by the collected
     * count, and 2 and 5 decay with elapsed time. Kinds 1 and 5 also enable time banking in state
     * 13 during a bonus round.
     */
    public static final byte[] kinds = {0, 4, 0, 5, 2, 3, 0, 3, 0, 5, 0, 0, 2, 3, 2, 4};
    /**
     * A value of 1 here, combined with flagTable, sets the second argument passed to layoutWrapped
     * for the round title.
     */
    public static final byte[] titleFlags = {1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1};
    /**
     * Score tables per category. Multi-entry rows are indexed by the collected count and capped at
     * the last entry: category 1 pays 500 for 3 collected and 2500 for 6 or more.
     */
    public static final int[][] rewardTable = {{1}, {0, 100, 250, 500, 1000, 1500, 2500}, {100}, {400}, {400}, {0}, {0},
            {100, 150, 200, 250, 350, 500}, {200}, {400}, {400}, {500}, {100}, {300}, {0}, {0}};
    /**
     * 0 while waiting and 1 once the marker is falling; phase 1 advances fallY and fallSpeed every
     * tick for categories 5 and 11.
     */
    public static int fallPhase;
    public static int fallX;
    public static int fallTicks;
    /**
     * Starting at 20 with fallSpeed 20, it becomes 40, 59, 77 over three ticks; once fallSpeed
     * drops below 0 after 20 ticks, fallY starts to decrease.
     */
    public static int fallY;
    public static int fallSpeed;
    /**
     * Proportion of the span from fallStartY to fallEndY still left: a span of 200, fallTime
     * 10000, fallTimeTotal 10000 and an elapsed time of 2500 give 150.
     */
    public static int fallDistance;
    public static int fallStartY;
    public static int fallEndY;
    /**
     * Level a category-5 player must reach: picker row + 2, used both as the hunt target and as
     * the index into levelRewards.
     */
    public static int targetLevel;
    /**
     * Deadline in elapsed play milliseconds: 8000 + 2000 per picker row, added to the elapsed time
     * at the moment of choosing. fallTimeTotal keeps the same starting value as the divisor.
     */
    public static long fallTime;
    public static long fallTimeTotal;
    /**
     * Bonus paid on reaching targetLevel, indexed by that level: 2 pays 250, 3 pays 500 and 4 pays
     * 700.
     */
    public static final short[] levelRewards = {0, 0, 250, 500, 700};
    /**
     * Per-plate kinds, alongside plateValues.
     */
    public static int[] plateKinds;
    /**
     * Amount that state 24 adds to the current player's score and total when a plate is resolved;
     * it may be negative, and the results are floored at 0.
     */
    public static int[] plateValues;
    public static final int[] plateBaseValues;
    /**
     * Moment a plate was revealed; in category 6, state 24 resolves on its own 5000 ms after it
     * (with pauseOffset added) even without a key press.
     */
    public static long plateRevealTime;
    /**
     * Counts ticks after a plate is resolved: it vibrates on tick 5 and leaves state 24 after tick
     * 60.
     */
    public static int plateTicks;
    /**
     * Plate chosen in state 24; in category 12 it is a player index into lives and eliminated.
     */
    public static int plateIndex;
    /**
     * Set once the plate's effect has been applied, so the score change happens only once and
     * state 24 moves on to its exit timer.
     */
    public static boolean plateResolved;
    /**
     * Category 12 only: each resolved plate takes one life from player plateIndex, and reaching 0
     * eliminates that player and decrements playersLeft.
     */
    public static int[] lives;
    /**
     * Cleared whenever the turn passes to another player in states 5 and 13.
     */
    public static boolean turnStarted;
    public static final byte[][][] extraLayouts;
    /**
     * Values picked so far in categories 7 and 13; the array length is the number of picks needed
     * before the selection counts as made.
     */
    public static short[] pickedValues;
    /**
     * Marks slots already picked, so a repeat pick of the same slot is ignored; undo clears the
     * entry again.
     */
    public static boolean[] slotPicked;
    /**
     * Slot index of each pick, kept so that undo can clear the matching slotPicked entry.
     */
    public static short[] pickedSlots;
    /**
     * Number of valid entries in pickedValues and pickedSlots; it also serves as the next write
     * index.
     */
    public static int pickCount;
    /**
     * Stake screen (state 25) phase: 0 slides the panels out, 1 runs the yes/no picker, 2 adjusts
     * the amount.
     */
    public static int raisePhase;
    /**
     * Set only when a stake above 0 is confirmed; state 11 then uses raiseAmount as the reward in
     * category 2. It is cleared at every turn change.
     */
    public static boolean raiseConfirmed;
    /**
     * Stake amount; it runs 0, 200, 300 and so on, capped at the player's score and at 9999.
     */
    public static int raiseAmount;
    /**
     * Ticks the stake key has been held; 0 acts on the first press, then the action repeats every
     * tick once the count passes repeatDelay.
     */
    public static int repeatTicks;
    public static int repeatDelay;
    /**
     * Steal screen (state 27): phase 0 chooses the target player, phase 1 shows the result for 60
     * ticks.
     */
    public static int stealPhase;
    public static int stealTicks;
    /**
     * Player who loses points; cycling skips specialPlayer, who receives the points.
     */
    public static int stealTarget;
    /**
     * The smaller of the target's total and 500.
     */
    public static int stealAmount;
    /**
     * Category 15: whether each player has already had a bonus conversion this round; state 5/13
     * sends a player to state 28 only while their flag is false.
     */
    public static boolean[] bonusTaken;
    /**
     * Category 15: time budget each player is converted to, worked out in state 22 in proportion
     * to their total.
     */
    public static long[] bonusTimes;
    /**
     * Index of the first player with the highest total in the category-15 share calculation.
     */
    public static int leaderIndex;
    public static int leaderScore;
    public static int bonusPhase;
    /**
     * Text reveal counter shared by the steal, extra-event and bonus screens; setting it to the
     * text length shows the whole text at once.
     */
    public static int textTicks;
    /**
     * Only the length is read here, as the wrap-around count for wheelState[0].
     */
    public static final int[][] wheelSegments;
    /**
     * True while state 17 is stepping through segments; a confirm key stops it on the current
     * segment.
     */
    public static boolean wheelSpinning;
    /**
     * 1 marks a segment already landed on, which later spins skip; at least one entry must stay 0
     * for the skip loop to end.
     */
    public static byte[] segmentUsed;
    /**
     * Per-tick character reveal counter for paged text. Intro pages compare it with half the text
     * length, while other pages compare it with labels[0]'s length.
     */
    public static int textReveal;
    /**
     * Reset on every tab move, so any tick-based effect restarts on the newly focused tab.
     */
    public static int tabTicks;
    /**
     * Current intro page; reaching introTextIndex.length ends the intro and switches state 18 to
     * tab navigation.
     */
    public static int introPage;
    public static boolean introActive;
    /**
     * Indices into GameLoop.langPrimary for the intro pages, in order.
     */
    public static final short[] introTextIndex;
    /**
     * Result panel opening step, 0..6, derived from resultTicks.
     */
    public static int panelStep;
    public static int panelTicks;
    /**
     * Character choice cycled with up/down on the result screen and in state 51, wrapping around
     * the length of characterSets for the mode.
     */
    public static int selectedCharacter;
    /**
     * Grows linearly with panelStep to 180; panelHeight grows in the same way to 240.
     */
    public static int panelWidth;
    public static int panelHeight;
    /**
     * Entry of occupied drawn for the current extra event.
     */
    public static int pickedIndex;
    /**
     * Extra events awarded during bonus rounds (extraUsed) and outside them (extraUsedOther); each
     * is capped at 4.
     */
    public static int extraUsed;
    public static int extraUsedOther;
    /**
     * 1 continues play and 23 ends the category; state 29 requests it after showing an extra
     * event, so the event is shown before play continues or ends.
     */
    public static int nextEventCode;
    /**
     * Row 0 tracks extra-event entries used in bonus rounds and row 1 those used outside them; the
     * draw loop redraws until it finds an unused entry.
     */
    public static boolean[][] occupied;
    /**
     * State 20 leaves on its own once this drops below -240.
     */
    public static int introOffset;
    /**
     * State 30 moves to the result screen only while this is 0.
     */
    public static int endingWait;
    /**
     * Indices into GameLoop.langPrimary for the win, lose, game-over and ending pages.
     */
    public static final short[] winTexts;
    public static final short[] loseTexts;
    public static final short[] gameOverTexts;
    public static final short[] endingTexts;
    public static final short[] endingTextsAlt;
    /**
     * Chooses endingTextsAlt over endingTexts for each page of state 50.
     */
    public static boolean alternateEnding;
    /**
     * Focused tab row and column in state 18; moving up or down to row 0 opens it at column 1, and
     * any other row at column 0.
     */
    public static int tabRow;
    public static int tabColumn;
    /**
     * Incremented in state 23; mode 1 compares it with attemptLimits, and the other modes compare
     * it with attemptTarget.
     */
    public static int attempts;
    /**
     * Row of resultColors used for the two result-screen colours.
     */
    public static int resultColorIndex;
    public static int lastTabRow;
    /**
     * Set to attempts when a plate ends the category, so the next pass through state 23 reaches
     * the game-over texts in non-replay modes.
     */
    public static int attemptTarget;
    /**
     * Value of each slot, copied into pickedValues when that slot is picked.
     */
    public static byte[] slotValues;
    /**
     * Zero-based round number, shown to players as round + 1.
     */
    public static short round;
    /**
     * Focused slot 0..3; it wraps with & 3 and is set to -1 after a plate or steal turn ends.
     */
    public static byte focusSlot;
    /**
     * True once the turn's choice is complete; in categories 7 and 13 this means all picks have
     * been made.
     */
    public static boolean selectionMade;
    /**
     * Start of the current timed span; the play time is now - startTime - pauseOffset.
     */
    public static long startTime;
    /**
     * Total milliseconds spent paused; subtracted so that time spent in the options menu is not
     * counted.
     */
    public static long pauseOffset;
    /**
     * When the current pause began, or -1 when no pause is running.
     */
    public static long pauseStart;
    /**
     * Play milliseconds this turn, clamped to the active limit on timeout; state 1 subtracts it
     * from the player's budget.
     */
    public static long elapsedMillis;
    /**
     * Points the current answer is worth, worked out every tick in state 11.
     */
    public static int currentReward;
    /**
     * Players out of play; turn rotation skips them.
     */
    public static boolean[] eliminated;
    public static int[] scores;
    /**
     * Delayed score change per player: pendingScore is applied when changeTicks reaches 20, and
     * flashTicks drives the flash that follows.
     */
    public static boolean[] scoreChanging;
    public static int[] pendingScore;
    public static int[] changeTicks;
    public static int[] flashTicks;
    /**
     * Per-player time budget in milliseconds for categories 0, 1, 5, 11 and 15.
     */
    public static long[] playerTimes;
    /**
     * Budget each player ends up with after a category-15 bonus conversion.
     */
    public static long[] savedTimes;
    /**
     * Time still to be moved into the player's budget during a bonus round, 10% per tick.
     */
    public static long bankedTime;
    /**
     * labels[0]'s length is used as the full-reveal length of the current text page.
     */
    public static String[] labels;
    /**
     * After the last ending page, each confirm adds 1; past 120 it speeds itself up and leaves
     * state 50.
     */
    public static int endingTicks;
    /**
     * Page index within the current text list; lastTextReached is set on landing on the last page.
     */
    public static byte textPage;
    public static boolean lastTextReached;
    /**
     * Counts the ticks spent in state 11 after the selection was made.
     */
    public static int selectionTicks;
    /**
     * Slots that may be chosen; direct picks and confirms on a disabled slot are ignored.
     */
    public static boolean[] slotEnabled;

    /**
     * Runs once per frame. The order matters: overlay handling, then the state switch, then fall
     * animations, delayed score application, and finally the pause and skip keys.
     */
    public static void update() {
        // ---- apply a newly requested overlay menu ----
        if (needsRedraw) {
            // Cleared first, so the menu is built only once per request.
            needsRedraw = false;
            // Latches the request: 0 resumes play, 1 opens the options menu, 2 opens the short
            // menu.
            pendingAction = requestedAction;

            if (pendingAction == 1) {
                // Silences playback before the options menu opens.
                SoundManager.stopSound();

                // build option list; the vibration entry only where vibration is supported
                GameScreens.menuItems = new byte[optionMenuItems.length][];
                // Counts the rows actually added; passed to setupText so the picker shows 3 rows
                // without vibration and 4 with it.
                int optCount = 0;
                GameScreens.menuItems[optCount++] = optionMenuItems[0];
                GameScreens.menuItems[optCount++] = optionMenuItems[1];
                if (GameCanvas.vibrationSupported) {
                    GameScreens.menuItems[optCount++] = optionMenuItems[2];
                }
                GameScreens.menuItems[optCount++] = optionMenuItems[3];

                ReelPicker.setupText(GameScreens.menuItems, (short) 120, (short) 212, 0, optCount,
                        3, 1, 1, 0, 0, GameScreens.menuStyle);
                // The options menu advances on its own, unlike the short menu, which sets this
                // flag to false.
                ReelPicker.autoAdvance = true;
                // Presets the sound row: column 1 when sound is on and 0 when off, matching the
                // nonzero test used when the value changes.
                int effIndex = SoundManager.soundEnabled ? 1 : 0;
                ReelPicker.itemIndices[1] = (byte) effIndex;
                if (GameCanvas.vibrationSupported) {
                    // The vibration row uses the reverse mapping: column 0 means enabled.
                    ReelPicker.setOptionIndex(2, GameCanvas.vibrationEnabled ? 0 : 1);
                }
            } else if (pendingAction == 2) {
                // Same placement as the options menu, but with the two-row short layout.
                ReelPicker.setupText(shortMenuLayout, (short) 120, (short) 212, 0, shortMenuLayout.length, 3, 1, 1, 0, 0, GameScreens.menuStyle);
                ReelPicker.autoAdvance = false;
            } else if (pendingAction == 0) {
                // resume paused timers
                if (pauseStart != -1L) {
                    pauseOffset += System.currentTimeMillis() - pauseStart;
                }
                // pauseOffset has just grown by the time spent in a timed pause: a pause from 10000
                // to 13500 adds 3500, so elapsed play time excludes it. -1 marks that no pause is
                // running, and then nothing is added.
                pauseStart = -1L;
            }
        }

        // While a menu is open, the early return below skips all gameplay, the score updates and
        // the pause key.
        if (pendingAction != 0) {
            // update option picker
            ReelPicker.update();

            // Acts on a confirm; otherwise the changed branch handles left/right edits of a toggle
            // row.
            if (ReelPicker.stopped) {
                switch (pendingAction) {
                    case 1: // option menu
                        // Row 0 resumes play.
                        if (ReelPicker.selectedIndex == 0) {
                            // Only when resuming into states 34, 33, 30 or 18 with sound on.
                            if ((GameLoop.state == 34 || GameLoop.state == 33 || GameLoop.state == 30 || GameLoop.state == 18)
                                    && SoundManager.soundEnabled) {
                                playStateMusic();
                            }
                            setStage(0);
                            if (GameLoop.state == 26) {
                                // State 26's level picker shares ReelPicker with the menu, so it
                                // is rebuilt after resuming there.
                                ReelPicker.setupText(dialogLayout, (short) 120, (short) 80, 0, dialogLayout.length, 3, 1, 1, 0, 0, GameScreens.menuStyle);
                            }
                        } else if (ReelPicker.selectedIndex == 2 + (GameCanvas.vibrationSupported ? 1 : 0)) {
                            // The last row sits at index 2, or 3 with vibration, and requests
                            // overlay 2.
                            setStage(2);
                        } else {
                            // A confirm on a toggle row does not close the menu; clearing stopped
                            // keeps the picker running.
                            ReelPicker.stopped = false;
                        }
                        break;
                    case 2: // short menu
                        // Both choices return at once, so nothing else runs this frame.
                        switch (ReelPicker.selectedIndex) {
                            case 0:
                                setStage(1);
                                return;
                            case 1:
                                GameLoop.requestState(65);
                                return;
                            default:
                                return;
                        }
                    default:
                        break;
                }
            } else {
                // an option was changed with left / right
                if (ReelPicker.changed) {
                    // Row 1 is the sound toggle; any nonzero column means sound on.
                    if (ReelPicker.selectedIndex == 1) {
                        SoundManager.soundEnabled = (ReelPicker.itemIndices[ReelPicker.selectedIndex] != 0);
                        // Stops any playing sound right after the change, so turning sound off
                        // takes effect at once.
                        SoundManager.stopSound();
                    }
                    // Row 2 exists only with vibration support; the flag is flipped rather than
                    // read from the picker column.
                    if (GameCanvas.vibrationSupported && (ReelPicker.selectedIndex == 2)) {
                        GameCanvas.vibrationEnabled = (!GameCanvas.vibrationEnabled);
                        if (GameCanvas.vibrationEnabled) {
                            // Gives a short buzz only when vibration has just been switched on.
                            GameCanvas.vibrate(150);
                        }
                        // Called after every vibration change.
                        Progress.setProgress(2);
                    }
                }
            }

            // Gameplay stays frozen for every frame the menu is up.
            return;
        }

        switch (GameLoop.state) {
            case 1:
                // State 1 accepts a confirm key only once panel 3 has fully slid out to -240.
                if ((GameCanvas.testAndClearKey((byte) 4, true) || GameCanvas.testAndClearKey((byte) 5, true)
                        || GameCanvas.testAndClearKey((byte) 14, true)) && slideOffsets[3] <= -240) {
                    GameLoop.requestState(2);
                    // Charges this turn's play time against the player's budget before the next
                    // turn's clock starts.
                    playerTimes[currentPlayer] -= elapsedMillis;
                    elapsedMillis = 0L;
                }
                // show the round title once the panels have slid out
                if (slideOffsets[3] <= -240) {
                    // Round title: in mode 2, the player's name, langPrimary[7] and the round
                    // number; otherwise langPrimary[0] and the round number, both 1-based.
                    layoutWrapped(gameMode == 2 ? playerNames[currentPlayer] + GameLoop.langPrimary[7] + (round + 1)
                            : GameLoop.langPrimary[0] + (round + 1),
                            titleFlags[categoryIndex] == 1 && flagTable[categoryIndex][0] == 1);
                }
                break;

            case 2:
                // State 2 waits until panel 3 has slid back to 0.
                if (slideOffsets[3] == 0) {
                    GameLoop.requestState(11);
                }
                break;

            case 5:
            case 13: {
                // bank the saved time in portions
                if (GameLoop.state == 13 && bonusRound
                        && (kinds[categoryIndex] == 1 || kinds[categoryIndex] == 5)) {
                    // Moves 10% of the banked time per tick: 1000 moves 100, then 90 of the
                    // remaining 900. Below 10 the remainder moves at once, so it reaches exactly
                    // 0.
                    if (bankedTime < 10L) {
                        playerTimes[currentPlayer] += bankedTime;
                        bankedTime = 0L;
                    } else {
                        playerTimes[currentPlayer] += bankedTime / 10L;
                        bankedTime -= bankedTime / 10L;
                    }
                }
                // Waits up to 4000 ms, or until a confirm key is pressed, before passing the turn.
                if (System.currentTimeMillis() - startTime + pauseOffset <= 4000L && !GameCanvas.testAndClearKey((byte) 4, true)
                        && !GameCanvas.testAndClearKey((byte) 5, true) && !GameCanvas.testAndClearKey((byte) 14, true)) {
                    break;
                }
                // pick the next player
                boolean continueRound = true;
                // continueRound turns false when the category should end; newRound marks a
                // completed lap of the players.
                boolean newRound = false;
                // Remember who just played.
                previousPlayer = currentPlayer;
                turnStarted = false;
                // Category 11 counts every pass as a new round; only in a bonus round does the
                // turn move on.
                if (categoryIndex == 11) {
                    if (bonusRound) {
                        currentPlayer = (currentPlayer + 1) % playerCount;
                        // The new player inherits the previous player's budget; for 3 players,
                        // with current now 0, (0 + 3 - 1) % 3 = 2.
                        playerTimes[currentPlayer] = playerTimes[(currentPlayer + playerCount - 1) % playerCount];
                    }
                    newRound = true;
                } else if (categoryIndex == 15) {
                    // Category 15 continues only while at least two players remain.
                    int aliveCount = 0;
                    for (int i = 0; i < playerCount; i++) {
                        if (!eliminated[i]) {
                            aliveCount++;
                        }
                    }
                    if (aliveCount > 1) {
                        elapsedMillis = 0L;
                        currentPlayer = (currentPlayer + 1) % playerCount;
                        // Wrapping to player 0 marks a new round before eliminated players are
                        // skipped, so a lap counts even if player 0 is out.
                        if (currentPlayer == 0) {
                            newRound = true;
                        }
                        // At least one player is not eliminated here because aliveCount > 1, so
                        // this skip loop ends.
                        while ((currentPlayer < playerCount) && eliminated[currentPlayer]) {
                            currentPlayer = (currentPlayer + 1) % playerCount;
                        }
                    } else {
                        // One survivor left: the round ends, and players who never took a bonus
                        // get their bonus time back and their total cleared.
                        continueRound = false;
                        newRound = true;
                        for (int i = 0; i < playerCount; i++) {
                            if (!bonusTaken[i]) {
                                playerTimes[i] = bonusTimes[i];
                                totals[i] = 0;
                            }
                        }
                    }
                } else {
                    // Plain rotation for the other categories, with the same wrap test and skip of
                    // eliminated players.
                    currentPlayer = (currentPlayer + 1) % playerCount;
                    if (currentPlayer == 0) {
                        newRound = true;
                    }
                    while ((currentPlayer < playerCount) && eliminated[currentPlayer]) {
                        currentPlayer = (currentPlayer + 1) % playerCount;
                    }
                }
                // round advances only when a lap was completed.
                if (newRound) {
                    round++;
                }
                // Reaching the category's round limit ends it, whatever the rotation decided.
                if (round >= roundLimits[categoryIndex]) {
                    continueRound = false;
                }
                // 1 asks for the next turn, and 23 ends the category.
                if (continueRound) {
                    nextEventCode = 1;
                    turnOver = false;
                } else {
                    nextEventCode = 23;
                    turnOver = true;
                }
                // random extra event, only in state 13
                boolean extraAwarded = false;
                // An extra event fires only in state 13, and only when GameCanvas.randomSigned(4)
                // returns 0.
                if (GameCanvas.randomSigned(4) == 0 && GameLoop.state == 13) {
                    if (bonusRound) {
                        // Up to 4 extra events per side; occupied row 0 records entries already
                        // drawn in bonus rounds, so no entry repeats.
                        if (extraUsed < 4) {
                            extraUsed++;
                            pickedIndex = GameCanvas.randomSigned(4);
                            while (occupied[0][pickedIndex]) {
                                pickedIndex = GameCanvas.randomSigned(4);
                            }
                            occupied[0][pickedIndex] = true;
                            extraAwarded = true;
                            turnOver = true;
                        }
                    } else if (extraUsedOther < 4) {
                        // Outside bonus rounds, row 1 of occupied and a separate counter are used.
                        extraUsedOther++;
                        pickedIndex = GameCanvas.randomSigned(4);
                        while (occupied[1][pickedIndex]) {
                            pickedIndex = GameCanvas.randomSigned(4);
                        }
                        occupied[1][pickedIndex] = true;
                        extraAwarded = true;
                        turnOver = true;
                    }
                }
                // An extra event first shows state 29, which then requests nextEventCode.
                if (extraAwarded) {
                    GameLoop.requestState(29);
                } else {
                    GameLoop.requestState(nextEventCode);
                }
                // The follow-up checks below each issue a further request after the one above;
                // several can fire in one pass, in this order, and most clear turnOver.
                if (categoryIndex == 6 && bonusRound) {
                    GameLoop.requestState(24);
                    turnOver = false;
                }
                // Categories 12 and 14 run their special screen when the turn returns to player 0
                // and a specialPlayer is set.
                if (categoryIndex == 12 && currentPlayer == 0 && specialPlayer != -1) {
                    GameLoop.requestState(24);
                    turnOver = false;
                }
                if (categoryIndex == 14 && currentPlayer == 0 && specialPlayer != -1) {
                    GameLoop.requestState(27);
                    turnOver = false;
                }
                // Category 2 offers the stake screen once score plus pending change reaches 200,
                // unless the category is ending.
                if (categoryIndex == 2 && scores[currentPlayer] + pendingScore[currentPlayer] >= 200 && continueRound) {
                    GameLoop.requestState(25);
                    turnOver = false;
                }
                // Category 15 gives each player one bonus conversion per round, on their first
                // turn.
                if (categoryIndex == 15 && continueRound && !bonusTaken[currentPlayer]) {
                    GameLoop.requestState(28);
                    bonusTaken[currentPlayer] = true;
                    turnOver = false;
                }
                // Reaching the hunt target reopens the level picker, resets the level and queues
                // the level's reward; for example, target 3 queues 500.
                if (categoryIndex == 5 && huntLevels[currentPlayer] == targetLevel) {
                    GameLoop.requestState(26);
                    huntLevels[currentPlayer] = 0;
                    // Queued, not added at once; the delayed-score loop below applies it 20 ticks
                    // later.
                    pendingScore[currentPlayer] = levelRewards[targetLevel];
                    scoreChanging[currentPlayer] = true;
                    changeTicks[currentPlayer] = 0;
                }
                // In mode 2, when no players remain the category ends, overriding the requests
                // above.
                if (gameMode == 2 && playersLeft < 1) {
                    GameLoop.requestState(23);
                    turnOver = true;
                }
                // A stake applies only to the turn it was made for.
                raiseConfirmed = false;
                raiseAmount = 0;
                break;
            }

            case 11:
                // ---- slot selection + action ----
                if (!selectionMade) {
                    // Pass over the four slots.
                    for (int i = 0; i < itemCounts.length; i++) {
                        if (GameCanvas.isVibrating()) {
                            if (i == focusSlot) {
                                if (slotEnabled[focusSlot]) {
                                    selectionMade = true;
                                }
                            } else {
                                focusSlot = (byte) i;
                            }
                        }
                    }
                    // Keys 10 to 13 choose slots 0 to 3 directly, but only enabled slots.
                    if (GameCanvas.testAndClearKey((byte) 10, true) && slotEnabled[0]) {
                        focusSlot = 0;
                        selectionMade = true;
                    } else if (GameCanvas.testAndClearKey((byte) 11, true) && slotEnabled[1]) {
                        focusSlot = 1;
                        selectionMade = true;
                    } else if (GameCanvas.testAndClearKey((byte) 12, true) && slotEnabled[2]) {
                        focusSlot = 2;
                        selectionMade = true;
                    } else if (GameCanvas.testAndClearKey((byte) 13, true) && slotEnabled[3]) {
                        focusSlot = 3;
                        selectionMade = true;
                    } else if (GameCanvas.testAndClearKey((byte) 0, true)) {
                        // Key 0 moves the focus back with wrap ((f + 3) & 3, so 0 becomes 3); key
                        // 1 moves it forward, so 3 becomes 0.
                        focusSlot = (byte) (focusSlot + 3 & 3);
                    } else if (GameCanvas.testAndClearKey((byte) 1, true)) {
                        focusSlot = (byte) (focusSlot + 1 & 3);
                    } else if (!GameCanvas.testAndClearKey((byte) 4, true) && !GameCanvas.testAndClearKey((byte) 5, true)
                            && !GameCanvas.testAndClearKey((byte) 14, true) || !slotEnabled[focusSlot]) {
                        // Key 9 triggers the category's secondary action instead of a choice.
                        if (GameCanvas.testAndClearKey((byte) 9, true) || GameCanvas.isVibrating()) {
                            // Category 1 cashes in its collected count: 4 collected pays 1000, and
                            // 9 is capped at the last entry, 2500.
                            if ((categoryIndex == 1) && (collected[currentPlayer] > 0)) {
                                scoreChanging[currentPlayer] = true;
                                // Queued through the delayed-score path, and the collected count
                                // restarts at 0.
                                pendingScore[currentPlayer] = rewardTable[categoryIndex][Math.min(collected[currentPlayer], rewardTable[categoryIndex].length - 1)];
                                changeTicks[currentPlayer] = 0;
                                collected[currentPlayer] = 0;
                            } else if (categoryIndex == 5) {
                                // Category 5 may end its turn once the hunt level has reached the
                                // target.
                                if (huntLevels[currentPlayer] >= targetLevel) {
                                    slideOffsets[3] = -240;
                                    GameLoop.requestState(23);
                                }
                            } else if ((categoryIndex == 7 || categoryIndex == 13) && pickCount != 0 && pickCount < pickedValues.length) {
                                // undo the last pick
                                pickCount--;
                                // Undo: drops the last pick and frees its slot, allowed only while
                                // the picks are incomplete.
                                slotPicked[pickedSlots[pickCount]] = false;
                            }
                        }
                    } else {
                        // Reached when a confirm key was pressed on an enabled slot.
                        selectionMade = true;
                    }
                }

                // categories 7 and 13 collect several picks before the selection is complete
                if ((categoryIndex == 7 || categoryIndex == 13) && selectionMade) {
                    // Each confirm adds one pick; selectionMade stays false until pickedValues is
                    // full, and picks of an already-picked slot are ignored.
                    selectionMade = false;
                    if (!slotPicked[focusSlot]) {
                        slotPicked[focusSlot] = true;
                        pickedValues[pickCount] = (short) slotValues[focusSlot];
                        pickedSlots[pickCount] = (short) focusSlot;
                        pickCount++;
                        if (pickCount >= pickedValues.length) {
                            selectionMade = true;
                        }
                    }
                }

                // A complete choice moves on to state 12 and skips the timer below, so the clock
                // stops counting this turn.
                if (selectionMade) {
                    selectionTicks++;
                    if (System.currentTimeMillis() - startTime + pauseOffset > 0L) {
                        GameLoop.requestState(12);
                    }
                    break;
                }

                // Play time for this turn, excluding time spent paused.
                elapsedMillis = System.currentTimeMillis() - startTime - pauseOffset;
                switch (categoryIndex) {
                    case 0:
                    case 1:
                    case 5:
                    case 11:
                        // Budget categories: on timeout, elapsed is clamped and round is set to
                        // the limit, so state 5 ends the category.
                        if (elapsedMillis >= playerTimes[currentPlayer]) {
                            elapsedMillis = playerTimes[currentPlayer];
                            round = roundLimits[categoryIndex];
                            GameLoop.requestState(14);
                        }
                        // Low when under a quarter of the budget remains: budget 40000 with 31000
                        // used leaves 9000, which is below 10000.
                        timeLow = playerTimes[currentPlayer] - elapsedMillis < playerTimes[currentPlayer] >> 2;
                        break;
                    case 15:
                        if (elapsedMillis >= playerTimes[currentPlayer]) {
                            elapsedMillis = playerTimes[currentPlayer];
                            // Category 15 eliminates the player whose time ran out instead of
                            // ending the category.
                            eliminated[currentPlayer] = true;
                            GameLoop.requestState(14);
                        }
                        timeLow = playerTimes[currentPlayer] - elapsedMillis < playerTimes[currentPlayer] >> 2;
                        break;
                    default:
                        // Other categories time each turn against the fixed per-category limit.
                        if (elapsedMillis >= timeLimits[categoryIndex]) {
                            elapsedMillis = timeLimits[categoryIndex];
                            GameLoop.requestState(14);
                        }
                        timeLow = timeLimits[categoryIndex] - elapsedMillis < timeLimits[categoryIndex] >> 2;
                        break;
                }
                // Plays the warning sound every 40 frames while time is low.
                if (GameLoop.frameCounter % 40 == 0 && timeLow) {
                    SoundManager.playSound((byte) 9);
                }
                // Worked out every tick, so a time-decaying reward falls as the clock runs.
                currentReward = 0;
                if (kinds[categoryIndex] == 0) {
                    currentReward = rewardTable[categoryIndex][0];
                } else if (kinds[categoryIndex] == 3) {
                    // Kind 3 pays by collected count, capped at the table's last entry.
                    currentReward = rewardTable[categoryIndex][Math.min(collected[currentPlayer], rewardTable[categoryIndex].length - 1)];
                } else if (kinds[categoryIndex] == 2 || kinds[categoryIndex] == 5) {
                    // reward shrinks with the elapsed time, in steps of 10
                    currentReward = (int) (rewardTable[categoryIndex][0] - rewardTable[categoryIndex][0] * elapsedMillis / timeLimits[categoryIndex]);
                    // Decay example: category 3 pays 400 over 10000 ms; at 2345 ms it is 400 - 93
                    // = 307, truncated to 300. Division truncates toward zero.
                    currentReward = currentReward / 10 * 10;
                    if (currentReward < 0) {
                        currentReward = 0;
                    }
                }
                // A confirmed stake replaces the usual reward in category 2.
                if (categoryIndex == 2 && raiseConfirmed) {
                    currentReward = raiseAmount;
                }
                break;

            case 12:
                // State 12 shows the choice for 1800 ms before state 13; state 14 waits 1000 ms
                // before state 5.
                if (System.currentTimeMillis() - startTime + pauseOffset > 1800L) {
                    GameLoop.requestState(13);
                }
                break;

            case 14:
                if (System.currentTimeMillis() - startTime + pauseOffset > 1000L) {
                    GameLoop.requestState(5);
                }
                break;

            case 17:
                // The wheel waits until the wipe-in has finished.
                if (!GameLoop.wipeInActive) {
                    if (wheelSpinning) {
                        // Steps every 100 ms in category 2 and every 1500 ms otherwise.
                        int spinDelay = categoryIndex == 2 ? 100 : 1500;
                        if (System.currentTimeMillis() - startTime > spinDelay) {
                            // step to the next segment that is still free
                            wheelState[0] = (wheelState[0] + 1) % wheelSegments.length;
                            // Skips segments already landed on; startTime restarts after every
                            // step, so it measures the step interval.
                            while (segmentUsed[wheelState[0]] == 1) {
                                wheelState[0] = (wheelState[0] + 1) % wheelSegments.length;
                            }
                            startTime = System.currentTimeMillis();
                        }
                        // A confirm key stops the wheel on the current segment and marks it used
                        // for later spins.
                        if (!GameCanvas.testAndClearKey((byte) 4, true) && !GameCanvas.testAndClearKey((byte) 5, true)
                                && !GameCanvas.testAndClearKey((byte) 14, true)) {
                            break;
                        }
                        startTime = System.currentTimeMillis();
                        segmentUsed[wheelState[0]] = 1;
                        wheelSpinning = false;
                        break;
                    }
                    // Starts the wipe-out 2000 ms after the wheel stops, then deals the round's deck
                    // and moves to state 22 once the wipe is complete.
                    if (System.currentTimeMillis() - startTime > 2000L) {
                        GameLoop.wipeOutActive = true;
                    }
                    if (GameLoop.wipeComplete) {
                        generateDeck();
                        GameLoop.requestState(22);
                    }
                }
                break;

            case 18:
                // During the intro, the first confirm shows the whole page and the next confirm
                // turns the page.
                if (introActive) {
                    // ---- intro pages ----
                    if (GameCanvas.testAndClearKey((byte) 4, true) || GameCanvas.testAndClearKey((byte) 5, true)
                            || GameCanvas.testAndClearKey((byte) 14, true)) {
                        // The reveal counter is compared with half of the page text's length.
                        if (textReveal < GameLoop.langPrimary[introTextIndex[introPage]].length() >> 1) {
                            textReveal = GameLoop.langPrimary[introTextIndex[introPage]].length() >> 1;
                        } else {
                            introPage++;
                            textReveal = 0;
                            // After the last page, the intro ends and the same state switches to
                            // tab navigation.
                            if (introPage == introTextIndex.length) {
                                introActive = false;
                                tabTicks = 0;
                            } else {
                                // Lays out the new page's text before it is shown.
                                layoutTokens(GameLoop.langPrimary[introTextIndex[introPage]]);
                            }
                        }
                    }
                } else {
                    // ---- tab navigation ----
                    if (GameCanvas.testAndClearKey((byte) 4, true) || GameCanvas.testAndClearKey((byte) 5, true)
                            || GameCanvas.testAndClearKey((byte) 14, true)) {
                        // In tab mode, a confirm key leaves for state 20.
                        GameLoop.requestState(20);
                    }

                    // left / right within the current row
                    int rowSize = layoutTable[gameMode][tabRow].length;
                    // Left/right is active only in rows with more than one column; keys 0/11 go
                    // left and 1/17 go right, with wrap (3 columns: left from 0 gives 2).
                    if (layoutTable[gameMode][tabRow].length > 1) {
                        if (!GameCanvas.testAndClearKey((byte) 0, true) && !GameCanvas.testAndClearKey((byte) 11, true)) {
                            if (GameCanvas.testAndClearKey((byte) 1, true) || GameCanvas.testAndClearKey((byte) 17, true)) {
                                tabTicks = 0;
                                tabColumn = (tabColumn + 1) % rowSize;
                            }
                        } else {
                            tabTicks = 0;
                            tabColumn = (tabColumn + rowSize - 1) % rowSize;
                        }
                    }

                    // up / down between rows
                    if (lastTabRow > 0) {
                        // Rows move only when lastTabRow is above 0; keys 2/13 go up and 3/15 go
                        // down, wrapping between 0 and lastTabRow.
                        if (!GameCanvas.testAndClearKey((byte) 2, true) && !GameCanvas.testAndClearKey((byte) 13, true)) {
                            if (GameCanvas.testAndClearKey((byte) 3, true) || GameCanvas.testAndClearKey((byte) 15, true)) {
                                tabTicks = 0;
                                tabRow++;
                                if (tabRow > lastTabRow) {
                                    tabRow = 0;
                                }
                                tabColumn = 0;
                                // Row 0 opens at column 1 and every other row at column 0.
                                if (tabRow == 0) {
                                    tabColumn = 1;
                                }
                            }
                        } else {
                            tabTicks = 0;
                            tabRow--;
                            if (tabRow < 0) {
                                tabRow = lastTabRow;
                            }
                            tabColumn = 0;
                            if (tabRow == 0) {
                                tabColumn = 1;
                            }
                        }
                    }
                }
                // Both counters run every tick in state 18, in either mode.
                tabTicks++;
                textReveal++;
                break;

            case 20:
                // Leaves for state 21 on a confirm key or once introOffset drops below -240.
                if (!GameCanvas.testAndClearKey((byte) 4, true) && !GameCanvas.testAndClearKey((byte) 5, true)
                        && !GameCanvas.testAndClearKey((byte) 14, true) && introOffset >= -240) {
                    break;
                }
                GameLoop.requestState(21);
                break;

            case 21:
                // While textScroll equals textScrollTarget the reveal is held at 0; key presses
                // are acted on only when textScroll is above textScrollTarget.
                if (textScroll == textScrollTarget) {
                    textReveal = 0;
                }
                if (textScroll > textScrollTarget && (GameCanvas.testAndClearKey((byte) 4, true)
                        || GameCanvas.testAndClearKey((byte) 5, true) || GameCanvas.testAndClearKey((byte) 14, true))) {
                    // First confirm completes the page, the next turns it, and on the last page
                    // the wipe-out starts.
                    if (textReveal < labels[0].length()) {
                        textReveal = labels[0].length();
                    } else if (textPage < introTextIds[categoryIndex].length - 1) {
                        textReveal = 0;
                        textPage++;
                        if (textPage == introTextIds[categoryIndex].length - 1) {
                            lastTextReached = true;
                        }
                        layoutTokens(GameLoop.langPrimary[introTextIds[categoryIndex][textPage]]);
                    } else {
                        GameLoop.wipeOutActive = true;
                    }
                }
                if (GameLoop.wipeComplete) {
                    // Once wiped, moves to the category's next state.
                    GameLoop.requestState(nextStates[categoryIndex]);
                }
                break;

            case 22:
                // After the wipe-in, state 1 is requested first; the category checks below then
                // add their own request.
                if (!GameLoop.wipeInActive) {
                    GameLoop.requestState(1);
                    // Category 5 also opens the level picker at the start.
                    if (categoryIndex == 5) {
                        GameLoop.requestState(26);
                        break;
                    }
                    // Category 2 may open the stake screen at once if the current player already
                    // has 200.
                    if (categoryIndex == 2) {
                        if (scores[currentPlayer] >= 200) {
                            GameLoop.requestState(25);
                        }
                        break;
                    }
                    if (categoryIndex == 15) {
                        // time share of each player is proportional to the total
                        leaderScore = 0;
                        // Category 15 time shares: totals are floored at 300, and the leader gets
                        // 40000 ms. Totals of 300, 600 and 1200 give 10000, 20000 and 40000.
                        for (int i = 0; i < playerCount; i++) {
                            if (totals[i] < 300) {
                                totals[i] = 300;
                            }
                        }
                        for (int i = 0; i < playerCount; i++) {
                            playerTimes[i] = 0L;
                        }
                        // The floor makes leaderScore at least 300, so the division below never
                        // divides by 0; ties keep the lowest index.
                        for (int i = 0; i < playerCount; i++) {
                            if (totals[i] > leaderScore) {
                                leaderScore = totals[i];
                                leaderIndex = i;
                            }
                        }
                        for (int i = 0; i < playerCount; i++) {
                            // int arithmetic, so the product stays in range while totals are at
                            // most 53687.
                            bonusTimes[i] = 40000 * totals[i] / leaderScore;
                        }
                        GameLoop.requestState(28);
                        // Player 0's bonus is marked taken so that state 5/13 does not send them
                        // to state 28 again this round.
                        bonusTaken[0] = true;
                    }
                }
                break;

            case 23:
                if (slideOffsets[3] <= -240 && !GameLoop.wipeOutActive) {
                    // Counted when panel 3 is out and no wipe-out is running yet.
                    attempts++;
                    // Modes other than 1 show the game-over texts (state 30) once attempts reaches
                    // attemptTarget; otherwise the screen wipes out.
                    if (gameMode != 1 && attemptTarget <= attempts) {
                        GameLoop.requestState(30);
                    } else {
                        GameLoop.wipeOutActive = true;
                    }
                }
                if (GameLoop.wipeComplete) {
                    // After the wipe, mode 1 replays through nextStates while attempts remain and
                    // the next state is not 22; otherwise it goes to state 65.
                    if (gameMode == 1) {
                        if (nextStates[categoryIndex] != 22 && attempts < attemptLimits[categoryIndex]) {
                            GameLoop.requestState(nextStates[categoryIndex]);
                            break;
                        }
                        GameLoop.requestState(65);
                        break;
                    }
                    GameLoop.requestState(nextStates[categoryIndex]);
                }
                break;

            case 24:
                // After resolution, the plate is shown for 60 ticks, with a vibration on tick 5.
                if (plateResolved) {
                    plateTicks++;
                    if (plateTicks == 5) {
                        GameCanvas.vibrate(120);
                    }
                    if (plateTicks > 60) {
                        // Ends the category at the round limit and marks attempts as complete;
                        // otherwise it resets turn state and starts the next turn.
                        if (round >= roundLimits[categoryIndex]) {
                            attemptTarget = attempts;
                            GameLoop.requestState(23);
                        } else {
                            focusSlot = -1;
                            specialPlayer = -1;
                            turnActions = 0;
                            GameLoop.requestState(1);
                        }
                        // Mode 2 ends once at most one player is left, and each of the four slots
                        // not eliminated gets 2000 added to score and total.
                        if (gameMode == 2 && playersLeft <= 1) {
                            attemptTarget = attempts;
                            GameLoop.requestState(23);
                            for (int i = 0; i < 4; i++) {
                                if (!eliminated[i]) {
                                    scores[i] += 2000;
                                    totals[i] += 2000;
                                }
                            }
                        }
                    }
                    break;
                }
                // Waits for a confirm key; only in category 6 does it also resolve on its own 5000
                // ms after the reveal.
                if (!GameCanvas.testAndClearKey((byte) 4, true) && !GameCanvas.testAndClearKey((byte) 5, true)
                        && !GameCanvas.testAndClearKey((byte) 14, true)
                        && (System.currentTimeMillis() - (plateRevealTime + pauseOffset) <= 5000L || categoryIndex != 6)) {
                    break;
                }
                // Category 12 costs the chosen player a life instead of changing a score.
                if (categoryIndex == 12) {
                    lives[plateIndex]--;
                    if (lives[plateIndex] == 0) {
                        eliminated[plateIndex] = true;
                        playersLeft--;
                    }
                } else {
                    // Score and total are changed at once (not delayed) and each is floored at 0.
                    scores[currentPlayer] += plateValues[plateIndex];
                    if (scores[currentPlayer] < 0) {
                        scores[currentPlayer] = 0;
                    }
                    totals[currentPlayer] += plateValues[plateIndex];
                    if (totals[currentPlayer] < 0) {
                        totals[currentPlayer] = 0;
                    }
                }
                // Prevents a second application on later ticks.
                plateResolved = true;
                break;

            case 25:
                if (raisePhase == 0) {
                    // slide the panels out one after another
                    for (int i = 0; i < 4; i++) {
                        // Panel i starts 4i ticks into the state. Its offset goes 0, -1, -4, -16,
                        // -64, -256 (two left shifts per tick), so it is out within 5 ticks of
                        // starting.
                        if (GameLoop.stateTicks > i * 4) {
                            if (slideOffsets[i] == 0) {
                                slideOffsets[i] = -1;
                            } else if (slideOffsets[i] > -240) {
                                for (int shift = 0; shift < 2; shift++) {
                                    slideOffsets[i] <<= 1;
                                }
                            }
                        }
                    }
                    // Phase 1 starts once the last panel is out.
                    if (slideOffsets[3] <= -240) {
                        raisePhase = 1;
                    }
                    break;
                }
                if (raisePhase == 1) {
                    // The picker runs only while it is not scrolling; row 1 moves on to adjusting
                    // the stake, and any other row returns to state 1.
                    if (ReelPicker.scrollStep == 0) {
                        ReelPicker.update();
                        if (ReelPicker.stopped) {
                            if (ReelPicker.selectedIndex == 1) {
                                raisePhase = 2;
                                break;
                            }
                            GameLoop.requestState(1);
                        }
                    }
                    break;
                }
                // adjust the stake, repeating while a key is held
                if (repeatTicks == 0 || repeatTicks > repeatDelay) {
                    // Keys 3/15 raise and 2/13 lower; the false argument is used for these held
                    // keys, unlike the confirm keys.
                    if (!GameCanvas.testAndClearKey((byte) 3, false) && !GameCanvas.testAndClearKey((byte) 15, false)
                            && !GameCanvas.isVibrating()) {
                        if (GameCanvas.testAndClearKey((byte) 2, false) || GameCanvas.testAndClearKey((byte) 13, false)
                                || GameCanvas.isVibrating()) {
                            // Lowering mirrors the first raise step: 200 drops straight to 0,
                            // larger amounts drop by 100, and 100 or less becomes 0.
                            if (raiseAmount > 100) {
                                if (raiseAmount == 200) {
                                    raiseAmount -= 200;
                                } else {
                                    raiseAmount -= 100;
                                }
                            } else {
                                raiseAmount = 0;
                            }
                        }
                    } else {
                        // Raising starts at 200 and then steps by 100 until within 100 of the
                        // score, then jumps to the whole score: 450 gives 200, 300, 400, 450.
                        if (scores[currentPlayer] - raiseAmount > 100) {
                            if (raiseAmount == 0) {
                                raiseAmount += 200;
                            } else {
                                raiseAmount += 100;
                            }
                        } else {
                            raiseAmount = scores[currentPlayer];
                        }
                        // The stake is capped at 9999.
                        if (raiseAmount > 9999) {
                            raiseAmount = 9999;
                        }
                    }
                }
                repeatTicks++;
                // Releasing all adjust keys restarts the repeat delay.
                if (!GameCanvas.testAndClearKey((byte) 3, false) && !GameCanvas.testAndClearKey((byte) 15, false)
                        && !GameCanvas.testAndClearKey((byte) 2, false) && !GameCanvas.testAndClearKey((byte) 13, false)) {
                    repeatTicks = 0;
                }
                if (!GameCanvas.testAndClearKey((byte) 4, true) && !GameCanvas.testAndClearKey((byte) 5, true)
                        && !GameCanvas.testAndClearKey((byte) 14, true)) {
                    break;
                }
                // Confirming a stake of 0 just returns to play without a stake.
                if (raiseAmount > 0) {
                    raiseConfirmed = true;
                }
                GameLoop.requestState(1);
                break;

            case 26:
                // Level picker: row r sets the target to r + 2 and the deadline to 8000 + 2000r ms
                // past the current elapsed time.
                if (ReelPicker.scrollStep == 0) {
                    ReelPicker.update();
                    if (ReelPicker.stopped) {
                        GameLoop.requestState(1);
                        targetLevel = ReelPicker.selectedIndex + 2;
                        fallTime = 8000 + 2000 * ReelPicker.selectedIndex + elapsedMillis;
                        fallTimeTotal = fallTime;
                    }
                }
                // The turn clock keeps running while the picker is open; timing out here ends the
                // category.
                elapsedMillis = System.currentTimeMillis() - startTime - pauseOffset;
                if (elapsedMillis >= playerTimes[currentPlayer]) {
                    elapsedMillis = playerTimes[currentPlayer];
                    slideOffsets[3] = -240;
                    GameLoop.requestState(23);
                }
                break;

            case 27:
                stealTicks++;
                // Phase 0: up/down moves the target while skipping specialPlayer, and a confirm
                // key takes the points.
                if (stealPhase == 0) {
                    // choose the player to take points from
                    if (!GameCanvas.testAndClearKey((byte) 3, true) && !GameCanvas.testAndClearKey((byte) 15, true)) {
                        if (GameCanvas.testAndClearKey((byte) 2, true) || GameCanvas.testAndClearKey((byte) 13, true)) {
                            stealTarget = (stealTarget + playerCount - 1) % playerCount;
                            while (stealTarget == specialPlayer) {
                                stealTarget = (stealTarget + playerCount - 1) % playerCount;
                            }
                        }
                    } else {
                        stealTarget = (stealTarget + 1) % playerCount;
                        while (stealTarget == specialPlayer) {
                            stealTarget = (stealTarget + 1) % playerCount;
                        }
                    }
                    if (!GameCanvas.testAndClearKey((byte) 4, true) && !GameCanvas.testAndClearKey((byte) 5, true)
                            && !GameCanvas.testAndClearKey((byte) 14, true)) {
                        break;
                    }
                    // Shows the result text in full straight away.
                    textTicks = labels[0].length();
                    stealPhase = 1;
                    stealTicks = 0;
                    // Takes the target's whole total if it is under 500, otherwise 500; 320 moves
                    // 320.
                    if (totals[stealTarget] < 500) {
                        stealAmount = totals[stealTarget];
                    } else {
                        stealAmount = 500;
                    }
                    // The points move from the target's score and total to specialPlayer's.
                    totals[specialPlayer] += stealAmount;
                    scores[specialPlayer] += stealAmount;
                    totals[stealTarget] -= stealAmount;
                    scores[stealTarget] -= stealAmount;
                    break;
                }
                // After 60 ticks the category ends at the round limit; otherwise the next turn
                // starts with a 60000 ms turnTimeLimit.
                if (stealPhase == 1 && stealTicks > 60) {
                    if (round >= roundLimits[categoryIndex]) {
                        GameLoop.requestState(23);
                        break;
                    }
                    GameLoop.requestState(1);
                    focusSlot = -1;
                    turnTimeLimit = 60000L;
                }
                break;

            case 28:
                // Same staggered panel slide as the stake screen, here running every tick of state
                // 28.
                for (int i = 0; i < 4; i++) {
                    if (GameLoop.stateTicks > i * 4) {
                        if (slideOffsets[i] == 0) {
                            slideOffsets[i] = -1;
                        } else if (slideOffsets[i] > -240) {
                            for (int shift = 0; shift < 2; shift++) {
                                slideOffsets[i] <<= 1;
                            }
                        }
                    }
                }
                // Phase 0 waits for a confirm key or for textTicks to pass labels.length + 60.
                if (bonusPhase == 0) {
                    if (!GameCanvas.testAndClearKey((byte) 4, true) && !GameCanvas.testAndClearKey((byte) 5, true)
                            && !GameCanvas.testAndClearKey((byte) 14, true) && textTicks <= labels.length + 60) {
                        break;
                    }
                    bonusPhase = 1;
                    textTicks = 0;
                    break;
                }
                if (bonusPhase == 1) {
                    // convert the total into playing time step by step
                    if (totals[currentPlayer] == 0) {
                        // A player with no total gets a fixed 5000 ms and returns to play.
                        playerTimes[currentPlayer] = 5000L;
                        GameLoop.requestState(1);
                        break;
                    }
                    // Each tick closes one fifth of the gap to the target time and removes a fifth
                    // of the total: 40000 from 0 gives 8000, then 14400; a total of 1000 gives
                    // 800, then 640.
                    playerTimes[currentPlayer] += (bonusTimes[currentPlayer] - playerTimes[currentPlayer]) / 5L;
                    totals[currentPlayer] -= totals[currentPlayer] / 5;
                    // Below 5 the total is zeroed and the time snaps to the exact target, so
                    // rounding never leaves a gap; savedTimes keeps the result.
                    if (totals[currentPlayer] < 5) {
                        totals[currentPlayer] = 0;
                        playerTimes[currentPlayer] = bonusTimes[currentPlayer];
                        savedTimes[currentPlayer] = playerTimes[currentPlayer];
                        GameLoop.requestState(1);
                    }
                }
                break;

            case 29:
                if (!GameCanvas.testAndClearKey((byte) 4, true) && !GameCanvas.testAndClearKey((byte) 5, true)
                        && !GameCanvas.testAndClearKey((byte) 14, true)) {
                    break;
                }
                // The first confirm completes the text, and the next one continues.
                if (textTicks * 2 < labels[0].length()) {
                    textTicks = labels[0].length();
                    break;
                }
                GameLoop.requestState(nextEventCode);
                break;

            case 30:
                if (!GameCanvas.testAndClearKey((byte) 4, true) && !GameCanvas.testAndClearKey((byte) 5, true)
                        && !GameCanvas.testAndClearKey((byte) 14, true)) {
                    break;
                }
                // Pages through the game-over texts: first confirm completes the page, the next
                // turns it.
                if (GameLoop.stateTicks < labels[0].length()) {
                    GameLoop.stateTicks = labels[0].length();
                    break;
                }
                if (textPage < gameOverTexts.length - 1) {
                    GameLoop.stateTicks = 0;
                    textPage++;
                    if (textPage == gameOverTexts.length - 1) {
                        lastTextReached = true;
                    }
                    layoutTokens(GameLoop.langPrimary[gameOverTexts[textPage]]);
                    break;
                }
                // After the last page, moves to the result screen only when endingWait is 0.
                if (endingWait == 0) {
                    GameLoop.requestState(31);
                }
                break;

            case 31: {
                // ---- result screen ----
                resultTicks++;
                // Base colours are reloaded every tick, then overridden below for the current
                // phase.
                resultColorTop = resultColors[resultColorIndex][0];
                resultColorBottom = resultColors[resultColorIndex][1];
                // Mode 2 always highlights; mode 0 highlights only for a record.
                boolean highlight = false;
                if (gameMode == 2) {
                    highlight = true;
                } else if (gameMode == 0 && recordRank > -1) {
                    highlight = true;
                }
                // Phases 1 and 3 are timed waits; phases 0 and 2 run the bar slide in the else
                // branch.
                if (resultPhase != 0 && resultPhase != 2) {
                    if (resultPhase == 1 || resultPhase == 3) {
                        if (resultTicks < 40) {
                            if (resultPhase == 3) {
                                if (highlight) {
                                    // Blends over 40 ticks toward 16777215 when highlighted,
                                    // otherwise toward 3355443; at tick 20 the weight is 127.
                                    resultColorTop = ColorUtil.blend(16777215, resultColors[resultColorIndex][0], 255 * resultTicks / 40);
                                    resultColorBottom = ColorUtil.blend(16777215, resultColors[resultColorIndex][1], 255 * resultTicks / 40);
                                } else {
                                    resultColorTop = ColorUtil.blend(resultColors[resultColorIndex][0], 3355443, 255 * resultTicks / 40);
                                    resultColorBottom = ColorUtil.blend(resultColors[resultColorIndex][1], 3355443, 255 * resultTicks / 40);
                                }
                            }
                        } else {
                            // At the end of phase 1 the bar restarts at 280 for the second slide.
                            if (resultPhase == 1) {
                                resultBarY = 280;
                                resultTicks = 0;
                                resultPhase++;
                            }
                            if (resultPhase == 3 && !highlight) {
                                resultColorTop = 3355443;
                                resultColorBottom = 3355443;
                            }
                            // Phase 3 goes to phase 4 if unlocks are pending, otherwise to phase
                            // 5.
                            if (resultPhase == 3 && resultTicks > 40) {
                                resultTicks = 0;
                                if (GameScreens.pendingUnlockCount > 0) {
                                    resultPhase = 4;
                                    // The downward scan leaves shownUnlock at the lowest pending
                                    // index from 1 up; entries 2 and 5 set give 2. Index 0 is
                                    // never chosen.
                                    for (int u = GameScreens.pendingUnlocks.length - 1; u > 0; u--) {
                                        if (GameScreens.pendingUnlocks[u]) {
                                            GameScreens.shownUnlock = u;
                                        }
                                    }
                                    GameScreens.pendingUnlocks[GameScreens.shownUnlock] = false;
                                    GameScreens.pendingUnlockCount--;
                                } else {
                                    // Clears keys so the press that ended the animation does not
                                    // also act in phase 5.
                                    GameCanvas.clearKeys();
                                    resultPhase = 5;
                                }
                            }
                        }
                    }
                } else {
                    // Bar slide: 9 pixels per tick up to 53, then the next phase.
                    resultBarY -= 9;
                    if (resultBarY < 53) {
                        resultBarY = 53;
                        resultTicks = 0;
                        resultPhase++;
                    }
                }
                // Past phase 3, non-highlighted screens keep the fixed colour.
                if (resultPhase > 3 && !highlight) {
                    resultColorTop = 3355443;
                    resultColorBottom = 3355443;
                }
                // After 10 ticks, each confirm shows the next pending unlock until none remain.
                if (resultPhase == 4 && resultTicks > 10 && (GameCanvas.testAndClearKey((byte) 4, true)
                        || GameCanvas.testAndClearKey((byte) 5, true) || GameCanvas.testAndClearKey((byte) 14, true))) {
                    resultTicks = 0;
                    if (GameScreens.pendingUnlockCount > 0) {
                        resultPhase = 4;
                        for (int u = GameScreens.pendingUnlocks.length - 1; u > 0; u--) {
                            if (GameScreens.pendingUnlocks[u]) {
                                GameScreens.shownUnlock = u;
                            }
                        }
                        GameScreens.pendingUnlocks[GameScreens.shownUnlock] = false;
                        GameScreens.pendingUnlockCount--;
                    } else {
                        GameCanvas.clearKeys();
                        resultPhase = 5;
                    }
                }
                // Phase 5, without wipe-out: a confirm key shows the record notice once, if there
                // is one, or starts the wipe; up/down changes the character.
                if (!GameLoop.wipeOutActive && resultPhase == 5) {
                    if (resultTicks > 10) {
                        if (GameCanvas.testAndClearKey((byte) 4, true) || GameCanvas.testAndClearKey((byte) 5, true)
                                || GameCanvas.testAndClearKey((byte) 14, true)) {
                            if (recordRank > -1 && recordNoticePending) {
                                resultTicks = 0;
                                resultPhase = 6;
                                recordNoticePending = false;
                            } else {
                                GameLoop.wipeOutActive = true;
                            }
                        }
                        if (!GameCanvas.testAndClearKey((byte) 2, true) && !GameCanvas.testAndClearKey((byte) 13, true)
                                && !GameCanvas.isVibrating()) {
                            if (GameCanvas.testAndClearKey((byte) 3, true) || GameCanvas.testAndClearKey((byte) 15, true)
                                    || GameCanvas.isVibrating()) {
                                selectedCharacter = (selectedCharacter + 1) % characterSets[gameMode].length;
                            }
                        } else {
                            selectedCharacter = (selectedCharacter - 1 + characterSets[gameMode].length) % characterSets[gameMode].length;
                        }
                    }
                    // panel opening animation
                    panelStep = Math.min(resultTicks, 6);
                    // Opens over 6 ticks: tick 3 gives 90 x 120, and the full size is 180 x 240;
                    // panelTicks counts only once fully open.
                    if (panelStep == 6) {
                        panelTicks++;
                    }
                    panelWidth = 180 * panelStep / 6;
                    panelHeight = 240 * panelStep / 6;
                }
                // A confirm in the record notice starts the wipe.
                if (!GameLoop.wipeOutActive && resultPhase == 6 && resultTicks > 10
                        && (GameCanvas.testAndClearKey((byte) 4, true) || GameCanvas.testAndClearKey((byte) 5, true)
                        || GameCanvas.testAndClearKey((byte) 14, true))) {
                    GameLoop.wipeOutActive = true;
                }
                // After the wipe, mode 1 goes to state 65 and other modes go to state 19.
                if (GameLoop.wipeComplete) {
                    if (gameMode == 1) {
                        GameLoop.requestState(65);
                        break;
                    }
                    if (GameLoop.state == 31) {
                        GameLoop.requestState(19);
                    }
                }
                break;
            }

            case 33:
            case 34:
                if (GameCanvas.testAndClearKey((byte) 4, true) || GameCanvas.testAndClearKey((byte) 5, true)
                        || GameCanvas.testAndClearKey((byte) 14, true)) {
                    // State 33 pages the win texts and 34 the lose texts: first confirm completes
                    // the page, the next turns it, and the last page starts the wipe.
                    short[] texts = GameLoop.state == 33 ? winTexts : loseTexts;
                    if (textReveal < labels[0].length()) {
                        textReveal = labels[0].length();
                    } else if (textPage < texts.length - 1) {
                        textReveal = 0;
                        textPage++;
                        if (textPage == texts.length - 1) {
                            lastTextReached = true;
                        }
                        layoutTokens(GameLoop.langPrimary[texts[textPage]]);
                    } else {
                        GameLoop.wipeOutActive = true;
                    }
                }
                if (GameLoop.wipeComplete) {
                    GameLoop.requestState(19);
                }
                break;

            case 50:
                if (GameCanvas.testAndClearKey((byte) 4, true) || GameCanvas.testAndClearKey((byte) 5, true)
                        || GameCanvas.testAndClearKey((byte) 14, true)) {
                    // Ending pages: first confirm completes the page, the next turns it.
                    if (GameLoop.stateTicks < labels[0].length()) {
                        GameLoop.stateTicks = labels[0].length();
                    } else if (textPage < endingTextsAlt.length - 1) {
                        GameLoop.stateTicks = 0;
                        textPage++;
                        if (textPage == endingTextsAlt.length - 1) {
                            lastTextReached = true;
                        }
                        layoutTokens(GameLoop.langPrimary[alternateEnding ? endingTextsAlt[textPage] : endingTexts[textPage]]);
                    } else {
                        // After the last page, each confirm adds one tick toward the exit.
                        endingTicks++;
                    }
                }
                if (endingTicks > 120) {
                    // Past 120 the counter speeds itself up, for example 150 adds 11, and the
                    // state is left on that tick.
                    endingTicks += (endingTicks - 120) / 3 + 1;
                    // Mode 2 goes on to state 51; other modes go to state 65.
                    if (gameMode == 2) {
                        GameLoop.requestState(51);
                        break;
                    }
                    GameLoop.requestState(65);
                }
                break;

            case 51:
                // Up/down cycles the character through characterSets[1], and a confirm key leaves
                // for state 65.
                if (!GameCanvas.testAndClearKey((byte) 4, true) && !GameCanvas.testAndClearKey((byte) 5, true)
                        && !GameCanvas.testAndClearKey((byte) 14, true)) {
                    if (!GameCanvas.testAndClearKey((byte) 2, true) && !GameCanvas.testAndClearKey((byte) 13, true)) {
                        if (!GameCanvas.testAndClearKey((byte) 3, true) && !GameCanvas.testAndClearKey((byte) 15, true)) {
                            break;
                        }
                        selectedCharacter = (selectedCharacter + 1) % characterSets[1].length;
                        break;
                    }
                    selectedCharacter = (selectedCharacter - 1 + characterSets[1].length) % characterSets[1].length;
                    break;
                }
                GameLoop.requestState(65);
                break;

            default:
                break;
        }

        // category 5: the falling marker drops until it reaches the bottom
        if (categoryIndex == 5) {
            // Category 5: while the turn clock runs, the marker drops in step with the time left;
            // at the deadline it falls with a 200 penalty, a vibration and the player's time set
            // to 0.
            if (fallPhase == 0) {
                if (GameLoop.state == 11) {
                    // Span times the share of the deadline still left, divided by the starting
                    // deadline.
                    fallDistance = (int) ((fallStartY - fallEndY) * (fallTime - elapsedMillis) / fallTimeTotal);
                    if (fallDistance <= 0) {
                        fallTicks = 0;
                        fallY = 20;
                        fallSpeed = 20;
                        fallPhase = 1;
                        pendingScore[currentPlayer] = -200;
                        scoreChanging[currentPlayer] = true;
                        changeTicks[currentPlayer] = 0;
                        GameCanvas.vibrate(240);
                        playerTimes[currentPlayer] = 0L;
                    }
                }
            } else if (fallPhase == 1) {
                // Each tick adds the speed, then reduces it by 1.
                fallY += fallSpeed;
                fallSpeed--;
                fallTicks++;
            }
        }
        // category 11: penalty when the time has run out
        if (categoryIndex == 11) {
            // Category 11: entering the timeout state once sets the marker falling with a 500
            // penalty; phase 1 then keeps it from firing again.
            if (fallPhase == 0) {
                if (GameLoop.state == 14) {
                    fallTicks = 0;
                    fallY = 20;
                    fallSpeed = 20;
                    fallPhase = 1;
                    pendingScore[currentPlayer] = -500;
                    scoreChanging[currentPlayer] = true;
                    changeTicks[currentPlayer] = 0;
                    GameCanvas.vibrate(240);
                }
            } else if (fallPhase == 1) {
                fallY += fallSpeed;
                fallSpeed--;
                fallTicks++;
            }
        }

        // apply pending score changes after a short delay
        for (int i = 0; i < playerCount; i++) {
            // Delayed score change: tick 1 resets the flash, tick 20 applies the change and floors
            // it at 0, and tick 21 finishes.
            if (scoreChanging[i]) {
                changeTicks[i]++;
                if (changeTicks[i] == 1) {
                    flashTicks[i] = 0;
                }
                if (changeTicks[i] == 20) {
                    scores[i] += pendingScore[i];
                    totals[i] += pendingScore[i];
                    // With barHeight 40, each of ticks 20 and 21 adds 10 flash ticks, which the
                    // countdown below then runs down.
                    flashTicks[i] += barHeight >> 2;
                    pendingScore[i] = 0;
                    if (scores[i] < 0) {
                        scores[i] = 0;
                    }
                    if (totals[i] < 0) {
                        totals[i] = 0;
                    }
                } else if (changeTicks[i] == 21) {
                    flashTicks[i] += barHeight >> 2;
                    scoreChanging[i] = false;
                }
            }
            // Flash counts down every tick, even after the change has finished.
            if (flashTicks[i] > 0) {
                flashTicks[i]--;
            }
        }

        // open the option menu; timed states remember when the pause began
        if (GameCanvas.testAndClearKey((byte) 6, true) && pauseAllowed && !GameLoop.wipeInActive
                && !GameLoop.wipeOutActive && !GameLoop.wipeComplete) {
            // Key 6 opens the options menu only when pausing is allowed and no wipe is running or
            // complete.
            setStage(1);
            // Only the timed states 11, 26 and 24 record when the pause began; resuming adds the
            // gap to pauseOffset.
            if (GameLoop.state == 11 || GameLoop.state == 26 || GameLoop.state == 24) {
                pauseStart = System.currentTimeMillis();
            }
        }

        // In mode 2, key 7 skips straight to state 19 when skipping is allowed.
        if (gameMode == 2 && GameScreens.skipAllowed && GameCanvas.testAndClearKey((byte) 7, true)) {
            GameLoop.requestState(19);
        }
    }
}
