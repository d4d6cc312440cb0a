/*
 * Keeps the end-of-round results for a stage and draws the results screen. updateAchievements
 * writes into the shared Records tables: leaderboard rows, achievement tiers and one-time unlocks.
 * It also folds each player's numbers into the running bests held in static fields. drawStatLines
 * then reads those same statics (stage, gameMode, highestPlayer, the per-player arrays and the
 * bests) to lay out one page of lines, so its codes 8 to 11 show whatever updateAchievements last
 * collected. The remaining helpers draw a flickering multi-part sprite and a bevelled frame, pick
 * music for the current Game.state, and load groups of 4-byte records from the picsFile resource
 * into curveShapes in random order.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class AchievementScreen {
    public static boolean tutorialSelected;
    public static int arrAX;
    public static int arrAY;
    public static int arrBX;
    public static int arrBY;
    public static int gameMode;
    public static byte stage;
    /**
     * One entry per gameMode; updateAchievements reads phases.length for mode 0 and the length of
     * the first group for mode 2 to tell whether the last phase has been reached.
     */
    public static final byte[][][] phases = {{{1, 2, 4}, {0}, {3, 5}, {0}, {6, 7}}, {{0, 1, 2, 3, 4, 5, 6, 7}},
            {{8, 9, 13, 11, 10, 12, 14, 15}}};
    /**
     * Has the same shape as phases[0] (groups of 3, 1, 2, 1 and 2). Each cell holds a tier from 0
     * to 3, and unlocks 8 and 9 test every cell for non-zero and for 3.
     */
    public static byte[][] achievements = {{0, 0, 0}, {0}, {0, 0}, {0}, {0, 0}};
    public static int selectedIndex;
    public static int medalTier;
    public static final byte[][] stageFlags = {{1}, {1}, {1}, {0}, {1}, {1}, {1}, {1}, {1}, {0}, {1}, {0}, {1}, {1}, {1}, {0}};
    /**
     * Pairs of indices into Game.words, joined with a space to form the title line drawn above a
     * stage's stats.
     */
    public static final byte[][] stageTitleWords = {{28, 29}, {30, 31}, {32, 33}, {34, 35}, {36, 37}, {38, 39}, {40, 41}, {42, 43},
            {44, 45}, {46, 47}, {48, 49}, {50, 51}, {52, 53}, {42, 43}, {54, 55}, {56, 57}};
    /**
     * Three ascending thresholds per row. They are compared with score plus speedBonus, except the
     * tutorial check, which uses the score alone and only the first threshold.
     */
    public static final short[][] achievementReqs = {{5, 7, 9}, {500, 1500, 3000}, {600, 900, 1200}, {600, 1200, 2400},
            {600, 1200, 2400}, {400, 800, 1200}, {400, 800, 1200}, {400, 800, 1200}};
    public static final short[] stageLimits = {80, 80, 2, 10, 10, 32, 6, 6, 2, 8, 6, 10, 10, 8, 6, 32};
    public static final byte[] stageModes = {1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1};
    public static long timerStart;
    public static final int[][] layoutTable;
    public static long lastTick;
    public static boolean pending;
    public static final byte[][][] curveShapes;
    public static boolean[] activeSlots;
    public static int cursorOffset;
    public static int pageIndex;
    public static int groupIndex;
    public static int phaseListCount;
    public static int selectedStage;
    public static int[] scores;
    public static int[] speedBonus;
    public static int musicMode;
    public static int loopPlayerCount;
    public static int activePlayer;
    public static byte[] levels;
    public static byte[] misses;
    public static byte[] streaks;
    public static byte[] faults;
    public static long[] times;
    public static int maxHits;
    public static byte maxHitsPlayer;
    public static long bestTime;
    public static byte bestTimePlayer;
    public static byte bestStreak;
    public static byte bestStreakPlayer;
    public static byte maxLevel;
    public static byte maxLevelPlayer;
    public static String[] playerNames;
    public static int[] marks;
    public static int highestPlayer;
    public static int insertRow;
    public static int[] hits;
    public static int furthestPhase;
    public static int furthestStage;
    public static int furthestPage;
    public static int furthestCategory;
    public static int furthestScore;
    public static String furthestPlayer;
    public static int hillListCount;
    public static int hillPointer;
    public static int hillRounds;
    public static int[] hillPlayerHits;
    public static int[] hillPlayerMarks;
    public static String[] hillPlayerName;
    /**
     * Per-frame on/off pattern, indexed by Game.frameCounter modulo its length, which picks the
     * alternate part in drawFlickerSprite when blinking.
     */
    public static final byte[] blinkPattern;
    /**
     * Indexed by gameMode and then page; each entry is a list of stat line codes 1 to 11 for
     * drawStatLines, or a single 32 meaning the three-row leaderboard.
     */
    public static final byte[][][] statPages;
    public static String picsFile;

    /**
     * initialize snapshots the round's state, and applyData commits results; the two can be
     * requested together or apart. Only modes 0 and 2 take the initialize branch, while the
     * leaderboard and unlock checks in the applyData branch run for every mode.
     */
    private static void updateAchievements(boolean initialize, boolean applyData) {

        if (initialize) {
            if (gameMode == 0) {
                Records.demoSeen = true;
                furthestPhase = phaseListCount;
                furthestStage = selectedStage;
                furthestPage = 1;
                // phases.length is 3, so demoSeen stays true only for phase indices 0 to 2.
                if (phaseListCount > phases.length - 1) {
                    Records.demoSeen = false;
                }
                furthestCategory = hits[0];
                furthestScore = marks[0];
                furthestPlayer = playerNames[0];
                tutorialSelected = false;
                if (scores[activePlayer] >= achievementReqs[stage][0] && !Records.wordSolved[stage]) {
                    tutorialSelected = true;
                    Records.wordSolved[stage] = true;
                }
            } else if (gameMode == 2) {
                Records.skipSeen = true;
                // phases[2][0] has 8 entries, so skipSeen is cleared once phaseListCount passes 7.
                if (phaseListCount > phases[gameMode][0].length - 1) {
                    Records.skipSeen = false;
                }
                hillListCount = phaseListCount;
                hillPointer = 0;
                hillRounds = loopPlayerCount;
                // Copies exactly four slots whatever loopPlayerCount is, so hits, marks and
                // playerNames must hold at least four entries.
                for (int s = 0; s < 4; s++) {
                    hillPlayerHits[s] = hits[s];
                    hillPlayerMarks[s] = marks[s];
                    hillPlayerName[s] = playerNames[s];
                }
            }
        }
        if (applyData) {
            for (int i = 0; i < loopPlayerCount; i++) {
                // insertRow starts at 3, meaning below the three-row board, and moves up while the
                // combined score is at least the row above; >= puts a new score above an equal
                // older one.
                insertRow = 3;
                //Check Leader Board
                while (true) {
                    if (insertRow > 0) {
                        if (scores[i] + speedBonus[i] >= Records.rowScores[stage][insertRow - 1]) {
                            insertRow--;
                            continue;
                        }
                    }
                    break;
                }
                // Worked case: rows 900, 600, 300 and a total of 700 stop with insertRow at 1; row
                // 2 takes 600, row 1 takes 700, and 300 drops off. If insertRow stays 3, nothing is
                // written.
                if (insertRow < 3) {
                    // Shifts from the bottom upward so each row is copied before it is
                    // overwritten; the old bottom row is lost.
                    for (int row = 2; row > insertRow; row--) {
                        Records.rowScores[stage][row] = Records.rowScores[stage][row - 1];
                        Records.rowMarks[stage][row] = Records.rowMarks[stage][row - 1];
                        Records.rowTexts[stage][row] = Records.rowTexts[stage][row - 1];
                    }

                    Records.rowScores[stage][insertRow] = scores[i] + speedBonus[i];
                    Records.rowMarks[stage][insertRow] = marks[i];
                    Records.rowTexts[stage][insertRow] = new String(playerNames[i]);
                }
            }

            //Update Achievements
            if (gameMode == 0) {
                // Thresholds rise, so the last one met wins: with 500, 1500, 3000 and a total of
                // 1600, the cell is written 1, then 2. The cell takes this run's tier, not the
                // best tier from earlier runs.
                for (int i = 0; i < 3; i++) {
                    if (scores[activePlayer] + speedBonus[activePlayer] >= achievementReqs[stage][i]) {
                        achievements[groupIndex][phaseListCount] = (byte) (i + 1);
                    }
                }
            }
            //Update Hilltop
            if (gameMode == 2) {
                // Running bests persist across calls in static fields. Strict comparisons keep the
                // earlier player on a tie, and bestTime keeps the lowest time seen.
                for (int i = 0; i < loopPlayerCount; i++) {
                    if (hits[i] > maxHits) {
                        maxHits = hits[i];
                        maxHitsPlayer = (byte) i;
                    }
                    if (levels[i] > maxLevel) {
                        maxLevel = levels[i];
                        maxLevelPlayer = (byte) i;
                    }
                    if (times[i] < bestTime) {
                        bestTime = times[i];
                        bestTimePlayer = (byte) i;
                    }
                    if (streaks[i] > bestStreak) {
                        bestStreak = streaks[i];
                        bestStreakPlayer = (byte) i;
                    }
                }
            }
            // Each unlock slot fires at most once, since letterDone and letterHit are both set
            // together. Several slots can fire in one call, and each one bumps Records.phase.
            if (!Records.letterDone[0] && !Records.letterHit[0]) {
                if (streaks[highestPlayer] >= 10) {
                    Records.letterHit[0] = true;
                    Records.letterDone[0] = true;
                    Records.slotTexts[0] = new String(playerNames[highestPlayer]);
                    Records.phase++;
                }
            }
            if (!Records.letterDone[1] && !Records.letterHit[1]) {
                if (streaks[highestPlayer] >= 20) {
                    Records.letterHit[1] = true;
                    Records.letterDone[1] = true;
                    Records.slotTexts[1] = new String(playerNames[highestPlayer]);
                    Records.phase++;
                }
            }
            if (!Records.letterDone[2] && !Records.letterHit[2]) {
                // A time of 0 is excluded, so an unset time never counts. A time within 500 also
                // passes this check, so slots 2 and 3 can fire together.
                if (times[highestPlayer] > 0L && times[highestPlayer] <= 1000L) {
                    Records.letterHit[2] = true;
                    Records.letterDone[2] = true;
                    Records.slotTexts[2] = new String(playerNames[highestPlayer]);
                    Records.phase++;
                }
            }
            if (!Records.letterDone[3] && !Records.letterHit[3]) {
                if (times[highestPlayer] > 0L && times[highestPlayer] <= 500L) {
                    Records.letterHit[3] = true;
                    Records.letterDone[3] = true;
                    Records.slotTexts[3] = new String(playerNames[highestPlayer]);
                    Records.phase++;
                }
            }
            if (!Records.letterDone[4] && !Records.letterHit[4]) {
                if (scores[highestPlayer] + speedBonus[highestPlayer] >= 5000) {
                    Records.letterHit[4] = true;
                    Records.letterDone[4] = true;
                    Records.slotTexts[4] = new String(playerNames[highestPlayer]);
                    Records.phase++;
                }
            }
            if (!Records.letterDone[5] && !Records.letterHit[5]) {
                if (scores[highestPlayer] + speedBonus[highestPlayer] >= 10000) {
                    Records.letterHit[5] = true;
                    Records.letterDone[5] = true;
                    Records.slotTexts[5] = new String(playerNames[highestPlayer]);
                    Records.phase++;
                }
            }
            if (!Records.letterDone[6] && !Records.letterHit[6]) {
                // Requires a round with no misses, but only on stage 4 or stage 10.
                if (stage == 10 || stage == 4) {
                    if (misses[highestPlayer] == 0) {
                        Records.letterHit[6] = true;
                        Records.letterDone[6] = true;
                        Records.slotTexts[6] = new String(playerNames[highestPlayer]);
                        Records.phase++;
                    }
                }
            }
            if (!Records.letterDone[7] && !Records.letterHit[7]) {
                if (stage == 7 || stage == 13) {
                    if (misses[highestPlayer] == 0) {
                        Records.letterHit[7] = true;
                        Records.letterDone[7] = true;
                        Records.slotTexts[7] = new String(playerNames[highestPlayer]);
                        Records.phase++;
                    }
                }
            }
            if (!Records.letterDone[8] && !Records.letterHit[8]) {
                boolean finish = true;
                // break only leaves the inner loop. The outer loop keeps going, but finish can't
                // become true again, so the result is the same.
                for (int i = 0; i < achievements.length; i++) {
                    for (int j = 0; j < achievements[i].length; j++) {
                        if (achievements[i][j] == 0) {
                            finish = false;
                            break;
                        }
                    }
                }
                if (finish) {
                    Records.letterHit[8] = true;
                    Records.letterDone[8] = true;
                    Records.slotTexts[8] = new String(playerNames[highestPlayer]);
                    Records.phase++;
                }
            }
            if (!Records.letterDone[9] && !Records.letterHit[9]) {
                boolean finish = true;
                // Slot 9 needs every achievement cell at tier 3, the top value the tier loop can
                // write.
                for (int i = 0; i < achievements.length; i++) {
                    for (int j = 0; j < achievements[i].length; j++) {
                        if (achievements[i][j] < 3) {
                            finish = false;
                            break;
                        }
                    }
                }
                if (finish) {
                    Records.letterHit[9] = true;
                    Records.letterDone[9] = true;
                    Records.slotTexts[9] = new String(playerNames[highestPlayer]);
                    Records.phase++;
                }
            }
        }
    }

    /**
     * Always draws part 172 first, then overlays parts chosen by glowLevel. Values other than 0, 1
     * and 2 get only the base part.
     */
    private static void drawFlickerSprite(int x, int y, int glowLevel, int flickerProgress, boolean blink) {
        Renderer.addPart(172, x, y, 0, 0);
        if (glowLevel == 0) {
            if (blink && blinkPattern[Game.frameCounter % blinkPattern.length] != 0) {
                Renderer.addPart(173, x, y, 0, 0);
                Renderer.addPart(175, x, y, 0, 0);
            } else {
                Renderer.addPart(173, x, y, 0, 0);
                Renderer.addPart(176, x, y, 0, 0);
            }
            Renderer.addPart(174, x, y, 0, 0);
            // Adds part 177 for 5 of every 60 frames.
            if (Game.frameCounter % 60 < 5) {
                Renderer.addPart(177, x, y, 0, 0);
            }
        } else if (glowLevel == 2) {
            Renderer.addPart(173, x, y, 0, 0);
            if (blink && blinkPattern[Game.frameCounter % blinkPattern.length] != 0) {
                Renderer.addPart(179, x, y, 0, 0);
            } else {
                Renderer.addPart(176, x, y, 0, 0);
            }
            Renderer.addPart(181, x, y, 0, 0);
            if (Game.frameCounter % 60 < 5) {
                Renderer.addPart(177, x, y, 0, 0);
            }
        } else if (glowLevel == 1) {
            Renderer.addPart(173, x, y, 0, 0);
            Renderer.addPart(178, x, y, 0, 0);
            // In glowLevel 1 the alternate choice is reversed compared with level 0: a blink frame
            // shows 176 and other frames show 179.
            if (blink && blinkPattern[Game.frameCounter % blinkPattern.length] != 0) {
                Renderer.addPart(176, x, y, 0, 0);
            } else {
                Renderer.addPart(179, x, y, 0, 0);
            }
            // Shows part 180 on frames 0 to 5 and 13 to 17 of each 60-frame cycle, giving two
            // short flashes.
            if (Game.frameCounter % 60 < 6 || (Game.frameCounter % 60 > 12 && Game.frameCounter % 60 < 18)) {
                Renderer.addPart(180, x, y, 0, 0);
            }
        }
    }

    /**
     * Draws one page, statPages[gameMode][page], between y and y2. shownLines caps how many lines
     * appear, so raising it on later calls reveals lines one at a time; once it exceeds the line
     * count, the page counter is shown.
     */
    private static void drawStatLines(Graphics g, int x, int y, int x2, int y2, int gameMode, int page, int shownLines) {
        int lineY = y;
        if (gameMode != 1) {
            Renderer.drawString(g, 0, Game.words[stageTitleWords[stage][0]] + " " + Game.words[stageTitleWords[stage][1]], 120, y, 2, 3, -1);
        }
        if (statPages[gameMode][page].length > 1) {
            if (gameMode != 1) {
                // Outside mode 1 the area is split into length+1 steps and the first line sits one
                // step below the title. For example, y=40, y2=200 and 3 lines give a step of 40
                // and lines at 80, 120 and 160.
                lineY += ((y2 - y) / (statPages[gameMode][page].length + 1));
            }
            for (int i = 0; i < statPages[gameMode][page].length && shownLines > i; i++) {
                switch (statPages[gameMode][page][i]) {
                    case 1:
                        Renderer.drawString(g, 0, Game.words[115], x, lineY, 1, 6, -1);
                        Renderer.drawString(g, 0, String.valueOf(scores[highestPlayer]), x2, lineY, 1, 10, -1);
                        break;
                    case 2:
                        Renderer.drawString(g, 0, Game.words[116], x, lineY, 1, 6, -1);
                        // medalTier -1 shows a dash. Any other value selects sprite part 169 plus
                        // medalTier.
                        if (medalTier == -1) {
                            Renderer.drawString(g, 0, "-", x2, lineY, 1, 10, -1);
                        } else {
                            Renderer.addPart(169 + medalTier, x2, lineY, 0, 0);
                        }
                        break;
                    case 3:
                        Renderer.drawString(g, 0, Game.words[117], x, lineY, 1, 6, -1);
                        Renderer.drawString(g, 0, String.valueOf(scores[highestPlayer]), x2, lineY, 1, 10, -1);
                        break;
                    case 4:
                        Renderer.drawString(g, 0, Game.words[118], x, lineY, 1, 6, -1);
                        Renderer.drawString(g, 0, String.valueOf(levels[highestPlayer]), x2, lineY, 1, 10, -1);
                        break;
                    case 5:
                        Renderer.drawString(g, 0, Game.words[119], x, lineY, 1, 6, -1);
                        Renderer.drawString(g, 0, String.valueOf(misses[highestPlayer]), x2, lineY, 1, 10, -1);
                        break;
                    case 6:
                        Renderer.drawString(g, 0, Game.words[120], x, lineY, 1, 6, -1);
                        Renderer.drawString(g, 0, String.valueOf(streaks[highestPlayer]), x2, lineY, 1, 10, -1);
                        break;
                    case 7:
                        Renderer.drawString(g, 0, Game.words[121], x, lineY, 1, 6, -1);
                        Renderer.drawString(g, 0, String.valueOf(faults[highestPlayer]), x2, lineY, 1, 10, -1);
                        break;
                    case 8: {
                        // Flashes the line every few frames
                        int blinkOn = Game.frameCounter % 10 < 5 ? 0 : 512;
                        Renderer.drawString(g, 0, Game.words[12], x, lineY, 1, 0x24 | blinkOn, -1);
                        Renderer.drawString(g, 0, playerNames[maxHitsPlayer] + " (" + maxHits + ")", x2, lineY, 1, 0x18 | blinkOn, -1);
                        break;
                    }
                    case 9: {
                        Renderer.drawString(g, 0, Game.words[13], x, lineY, 1, 6, -1);
                        String bestT = bestTime + Game.words[10];
                        // Over 999 the value is shown as whole thousands, an apostrophe and the
                        // hundreds digit. For example, 2345 becomes 2'3 followed by word 11, and
                        // over 9999 the digit is dropped, so 12345 becomes 12.
                        if (bestTime > 999L) {
                            bestT = bestTime / 1000L + "'" + bestTime % 1000L / 100L + Game.words[11];
                        }
                        if (bestTime > 9999L) {
                            bestT = bestTime / 1000L + Game.words[11];
                        }
                        Renderer.drawString(g, 0, playerNames[bestTimePlayer] + " (" + bestT + ")", x2, lineY, 1, 10, -1);
                        break;
                    }
                    case 10:
                        Renderer.drawString(g, 0, Game.words[14], x, lineY, 1, 6, -1);
                        Renderer.drawString(g, 0, playerNames[bestStreakPlayer] + " (" + bestStreak + ")", x2, lineY, 1, 10, -1);
                        break;
                    case 11:
                        Renderer.drawString(g, 0, Game.words[15], x, lineY, 1, 6, -1);
                        Renderer.drawString(g, 0, playerNames[maxLevelPlayer] + " (" + maxLevel + ")", x2, lineY, 1, 10, -1);
                        break;
                    default:
                        break;
                }
                if (gameMode != 1) {
                    lineY += ((y2 - y) / (statPages[gameMode][page].length + 1));
                } else {
                    // Mode 1 has no title and spreads lines from y to y2 using length-1 steps. For
                    // example, y=40, y2=200 and 3 lines land at 40, 120 and 200. This branch needs
                    // more than one line, so the divisor is never zero.
                    lineY += ((y2 - y) / (statPages[gameMode][page].length - 1));
                }
            }
        } else if (statPages[gameMode][page][0] == 32) {
            if (gameMode != 1) {
                lineY += ((y2 - y) / 4);
            }
            for (int i = 0; i < 3; i++) {
                Renderer.drawString(g, 0, i + 1 + ". " + Records.rowTexts[stage][i], x, lineY, 2, 6, -1);
                Renderer.drawString(g, 0, String.valueOf(Records.rowScores[stage][i]), x2, lineY, 2, 10, -1);
                if (gameMode != 1) {
                    lineY += ((y2 - y) / 4);
                } else {
                    lineY += ((y2 - y) / 2);
                }
            }
        }

        // The counter appears only after every line has been revealed and when the mode has more
        // than one page.
        if (shownLines > statPages[gameMode][page].length && statPages[gameMode].length > 1) {
            String pageCount = pageIndex + 1 + "/" + statPages[gameMode].length;
            Renderer.drawString(g, 1, pageCount, 120, y2, 2, 3, -1);
            // The arrows blink on for 10 of every 20 frames. Their positions in arrAX to arrBY are
            // refreshed only while visible and keep their last values otherwise.
            if (Game.frameCounter % 20 < 10) {
                int textW = Renderer.textWidth(1, pageCount, 2);
                arrAX = 120 - textW;
                arrAY = y2;
                arrBX = 120 + textW;
                arrBY = y2;
                Renderer.addPart(16, 120 - textW, y2, 0, 0);
                Renderer.addPart(17, 120 + textW, y2, 0, 0);
            }
        }
    }

    /**
     * Fills a grey border frame pixels thick around the width by height box, then adds darker
     * outlines outside it and just inside it. For example, frame=4, x=10 and width=100 give a top
     * bar from x=6 that is 108 wide.
     */
    private static void drawFrame(Graphics g, int x, int y, int width, int height, int frame) {
        g.setColor(0x888888);
        g.fillRect(x - frame, y - frame, width + (frame << 1), frame);
        g.fillRect(x - frame, y + height, width + (frame << 1), frame);
        g.fillRect(x - frame, y, frame, height);
        g.fillRect(x + width, y, frame, height);
        g.setColor(0x0555555);
        g.drawRect(x - frame, y - frame, (width + (frame << 1)) - 1, height + (frame << 1) - 1);
        g.drawRect(x - 2, y - 2, width + 3, height + 3);
        g.setColor(0x0222222);
        g.drawRect(x - frame - 1, y - frame - 1, width + (frame << 1) + 1, height + (frame << 1) + 1);
        g.drawRect(x - 1, y - 1, width + 1, height + 1);
    }

    /**
     * Maps Game.state to a music sequence. States outside the listed ones leave the current sound
     * alone.
     */
    private static void playStateMusic() {

        switch (Game.state) {

            case 17:
            case 22:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                // This group always stops the current sound, and restarts sequence 6 only when
                // musicMode is non-zero, so musicMode 0 leaves silence.
                Sound.stopSound();
                if (musicMode != 0) {
                    Sound.playSoundSequence((byte) 6);
                }
                break;
            case 18:
                // A sequence is started only when its player slot is empty, so repeated calls in
                // the same state don't restart a track already loaded. The slot index matches the
                // sequence number.
                if (Sound.players[1] == null) {
                    Sound.stopSound();
                    Sound.playSoundSequence((byte) 1);
                    return;
                }
                break;
            case 20:
            case 50:
            case 51:
                if (Sound.players[5] == null) {
                    Sound.stopSound();
                    Sound.playSoundSequence((byte) 5);
                    return;
                }
                break;
            case 30:
            case 33:
            case 34:
                if (Sound.players[4] == null) {
                    Sound.stopSound();
                    Sound.playSoundSequence((byte) 4);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills curveShapes[m] for each requested entry. A failure at any point is swallowed and
     * leaves the remaining rows unfilled or partly filled.
     */
    private static void loadShuffledTable(short[] positions) {
        int givenPositions = positions.length;
        try {

            for (int m = 0; m < givenPositions; m++) {
                // The resource is reopened for each entry because the stream is read forward only
                // and the positions may come in any order.
                InputStream is = ((Object) Buzz.instance).getClass().getResourceAsStream(picsFile);
                DataInputStream data = new DataInputStream(is);
                short entry = positions[m];
                int recordBytes = 0;
                // The first 100 bytes hold one record count per entry. Summing count×4 over the
                // entries before this one gives the byte offset of its records after the header.
                for (int i = 0; i < entry; i++) {
                    recordBytes += data.readByte() * 4;
                }
                byte totalFields = data.readByte();
                // Jump past the rest of the header and the records of earlier entries
                data.skipBytes(100 - entry - 1 + recordBytes);
                curveShapes[m] = new byte[totalFields][4];
                boolean[] marker = new boolean[totalFields];
                int remaining = totalFields;
                for (int i = 0; i < totalFields; i++) {
                    // Store each record at a random free slot
                    int pick = RandomSource.randomSigned(remaining);
                    // Linear probing to the next unused slot always ends, because fewer slots are
                    // marked than there are records.
                    while (marker[pick]) {
                        pick = (pick + 1) % totalFields;
                    }
                    marker[pick] = true;
                    for (int j = 0; j < 4; j++) {
                        curveShapes[m][pick][j] = data.readByte();
                    }
                    remaining--;
                }
                data.close();
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }
}
