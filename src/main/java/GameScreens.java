/*
 * Runs the game's front-end screens as a state machine keyed on GameLoop.state. updateScreen runs
 * once when a state is entered: it loads assets, builds the ReelPicker menu through showMenu and
 * resets per-screen counters. handleInput then runs every update to read keys and request the next
 * state, and paintScreen draws the current state. Static fields hold everything these calls share:
 * menu rows, help and controls page positions, per-player name buffers, score tables, challenge
 * flags and cheat progress. updateScreen must run before the other two for a state, because it
 * fills activeStates, controlsY, helpTextY and letterCodes, which they read.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static. The constructor only passes 20 to GameLoop.setFps.
 */
public final class GameScreens {
	/**
	 * Rows for the state 60 picker. When it stops, index 0 turns sound on and any other index
	 * turns it off.
	 */
	public static final byte[][] soundCodes = { { 10 }, { 11 } };
	/**
	 * Second per-entry row for the main menu (state 62). showMenu copies these into activeSprites
	 * at the same positions as the mainMenuCodes rows it keeps.
	 */
	public static final byte[][] mainMenuSprites = { { 33 }, { 34 }, { 35 }, { 36 }, { 37 }, { 38 }, { 39 } };
	/**
	 * Main menu rows passed as codes in state 62. Entries 2 and 6 are kept only under the
	 * conditions tested in showMenu.
	 */
	public static final byte[][] mainMenuCodes = { { 41 }, { 48 }, { 2 }, { 3 }, { 4 }, { 5 }, { 39 } };
	/**
	 * State requested when the main menu stops on the entry at the same position. For example,
	 * entry 0 requests 82 and entry 3 requests 67.
	 */
	public static final byte[] mainMenuStates = { 82, 75, 63, 67, 66, 64, 79 };
	/**
	 * Rows for the options picker in state 63.
	 */
	public static final byte[][] optionCodes = { { 11, 10 }, { 15, 16 } };
	/**
	 * Both options rows map to -1, which handleInput treats as "request no state", so stopping on
	 * a row only toggles it.
	 */
	public static final byte[] optionStates = { -1, -1 };
	/**
	 * Rows for state 68. The selected index plus 2 becomes AchievementScreen.columnWidth, so the
	 * three rows give 2, 3 or 4 players.
	 */
	public static final byte[][] playerCountCodes = { { 24 }, { 25 }, { 26 } };
	/**
	 * Used in state 69 when columnWidth is above 1; fightCodesB is used otherwise.
	 */
	public static final byte[][] fightCodesA = { { 37 }, { 35 } };
	public static final byte[][] fightCodesB = { { 36 }, { 35 } };
	/**
	 * Rows for state 82. Indices 0, 1 and 2 set AchievementScreen.gameMode to 0, 2 and 1
	 * respectively.
	 */
	public static final byte[][] modeCodes = { { 0 }, { 1 }, { 43 } };
	/**
	 * startCodesA feeds the state 81 picker; startCodesB feeds state 64.
	 */
	public static final byte[][] startCodesA = { { 8 }, { 7 } };
	public static final byte[][] startCodesB = { { 8 }, { 7 } };
	/**
	 * Shared by the state 71 and state 73 questions.
	 */
	public static final byte[][] textCodes = { { 32 }, { 33 } };
	/**
	 * Rows for state 75. Index 0 and 1 open the score table (state 76) with hardMode false or
	 * true, and index 2 opens state 77.
	 */
	public static final byte[][] recordsCodes = { { 0 }, { 1 }, { 49 } };

	/**
	 * Rebuilt by every showMenu call. Its positions match ReelPicker.selectedIndex, so handleInput
	 * can index it directly.
	 */
	public static byte[][] activeCodes;
	/**
	 * Filled only in states 62 and 63, at the same positions as activeCodes.
	 */
	public static byte[] activeStates;
	public static byte[][] activeSprites;

	/**
	 * Sprite drawn in each 30-update phase of state 59. Its length of 3 also fixes the state's
	 * duration at 90 updates before state 60.
	 */
	public static final int[] splashSprites = { 1, 0, 4 };
	/**
	 * Fill colour for each phase of state 59, parallel to splashSprites.
	 */
	public static final int[] bgColors = { 0, 0, 2237030 };

	/**
	 * Arrow sprite positions. Each paging screen writes them in paintScreen just before drawing
	 * sprites 16 and 17.
	 */
	public static int arrowLeftX;
	public static int arrowLeftY;
	public static int arrowRightX;
	public static int arrowRightY;

	// Text line indices shown on each help page
	public static final short[][] helpPages = { { 1, 2, 3 }, { 1, 2, 11, 15, 16 }, { 4, 5, 6, 7, 14 },
			{ 9, 10 }, { 8, 12, 0, 10, 13 }, { 17, 18, 15, 16, 14 }, { 19, 0, 20, 21, 22, 23, 24 },
			{ 19, 0, 25, 26, 27, 28, 29 }, { 19, 0, 30, 31, 32, 33, 34, 35, 36, 37, 38 }, { 39, 0, 40, 41, 0, 42, 43 },
			{ 39, 0, 44, 45, 0, 46, 47 }, { 48, 49 } };
	/**
	 * Twelve pages. This bounds paging in state 66 and the page sequence in state 84.
	 */
	public static final int helpPageCount = helpPages.length;
	/**
	 * Reset to 0 whenever state 62 is painted, so the help pages always reopen at the first page.
	 */
	public static int helpPage;
	/**
	 * Used as the starting y of the help text column. (320 - lines * metrics[0]) / 2 centres it
	 * vertically; for example, 3 lines at a line height of 20 start at y 130.
	 */
	public static int helpTextY;

	// Text indices shown on each controls page
	public static final short[][] controlsPages = { { 50, 0, 51, 52 }, { 50, 0, 53 }, { 54, 0, 55 }, { 54, 0, 56, 57 }, { 58, 0, 59 },
			{ 60, 0, 61, 0, 62 }, { 63, 0, 64, 0, 65 }, { 63, 0, 66, 0, 67 }, { 68, 0, 69 } };
	/**
	 * Parallel to controlsPages, with one entry per index in the matching row. Passed as the third
	 * argument to both layoutWrapped and drawWrapped.
	 */
	public static final byte[][] controlsAligns = { { 2, 0, 0, 0 }, { 2, 0, 0 }, { 2, 0, 0 }, { 2, 0, 0, 0 }, { 2, 0, 0 }, { 2, 0, 0, 0, 0 },
			{ 2, 0, 0, 0, 0 }, { 2, 0, 0, 0, 0 }, { 2, 0, 0 } };
	public static final int controlsPageCount = controlsPages.length;
	/**
	 * Line height used both to lay out and to draw the controls pages.
	 */
	public static final int controlsLineHeight = DrawUtil.metrics[0] - 2;
	public static int controlsPage;
	/**
	 * Top y of the current controls page. It is recomputed whenever controlsPage changes.
	 */
	public static int controlsY;

	// Layout constants
	public static final int rowY = 16 + DrawUtil.layoutTable[2][6];
	/**
	 * Spacing between picker rows: twice metrics[1].
	 */
	public static final int rowHeight = DrawUtil.metrics[1] << 1;
	public static final int msgPad = DrawUtil.metrics[2];
	public static final int msgLineHeight = DrawUtil.metrics[1];
	public static final int boardOffset = DrawUtil.metrics[2] + 2;
	/**
	 * showMenu keeps a title here, while drawMessage draws only messageLines[0]. A screen with
	 * just a title therefore shows no message strip.
	 */
	public static String currentMessage;
	/**
	 * Single index 0 into messageLines, so layoutWrapped and drawWrapped can treat the one string
	 * as a list.
	 */
	public static short[] messageHolder = new short[1];
	public static String[] messageLines = new String[1];
	public static int messageY;
	public static int messageHeight;

	/**
	 * Size of the large tile in name entry. smallTileY is the y of the row of small per-player tiles:
	 * a quarter of gridSize plus 16.
	 */
	public static final int gridSize = DrawUtil.layoutTable[21][4];
	public static final int smallTileY = (gridSize >> 2) + 16;
	/**
	 * Top of the letter panel below the large tile, which is centred at y 160. wordY centres the
	 * letters in the panel, offset by half of metrics[0].
	 */
	public static final int panelTop = 160 + gridSize;
	public static final int panelHeight = DrawUtil.metrics[2] << 1;
	public static final int wordY = panelTop + (panelHeight >> 1) + (DrawUtil.metrics[0] >> 1);

	/**
	 * Player whose name is being entered, from 0 up to columnWidth - 1.
	 */
	public static int wordIndex;
	/**
	 * True while the player picks a tile, false while editing the four letters.
	 */
	public static boolean inputActive;
	/**
	 * Countdown in updates between the two phases; 10 starts a toggle. On leaving, it is also set
	 * to 99 or 199 so the wipe handler can tell whether to start play or return to state 69 (above
	 * 100).
	 */
	public static int wordTimer;
	/**
	 * Pixel offset applied to the tile selectors after a tile change. Its sign follows the
	 * direction, and paintScreen moves it one step toward 0 per frame.
	 */
	public static int shakeOffset;
	public static boolean loopDone;
	/**
	 * False when the name being edited repeats an earlier player's name. This blocks confirmation
	 * and shows a warning.
	 */
	public static boolean hasLetters;
	/**
	 * Updates the letter keys have been held. A held key changes the letter on the first update
	 * and again every update once the count passes repeatLimit.
	 */
	public static int repeatCount;
	public static int repeatLimit = 5;

	// ==========================================================================
	// Name entry

	public static final String[] letterTable = new String[36];
	/**
	 * Indices into letterTable for the four letters being edited. Empty or space slots are loaded
	 * as 35.
	 */
	public static byte[] letterCodes = new byte[4];
	/**
	 * Default names, copied into enteredWords each time state 69 is entered.
	 */
	public static String[] defaultNames = { "PYR1", "PYR2", "PYR3", "PYR4" };
	/**
	 * Confirmed name for each player, stored with surrounding spaces trimmed.
	 */
	public static String[] enteredWords = new String[4];

	/**
	 * Black band centred on y 160, used as the backing of the state 83 dialog.
	 */
	public static final int dialogHeight = DrawUtil.metrics[2] << 1;
	public static final int dialogTop = 160 - (dialogHeight >> 1);

	/**
	 * Letter slot being edited, wrapping within 0..3.
	 */
	public static int cursorIndex;
	/**
	 * When set, state 82 entry 0 goes through the question in state 71 (and entry 1 through state
	 * 73) instead of going straight on.
	 */
	public static boolean demoSeen;
	public static boolean skipSeen;
	/**
	 * Set by the state 71/73 question: true when answered with index 0, false with index 1.
	 */
	public static boolean forceRefresh;
	/**
	 * Selects the second set of eight score pages (offset 8) in state 76.
	 */
	public static boolean hardMode;

	// ==========================================================================
	// Score tables

	public static String[][] rowTexts = new String[16][3];
	public static int[][] rowScores = new int[16][3];
	/**
	 * -1 means no mark sprite is drawn for that row.
	 */
	public static int[][] rowMarks = new int[16][3];
	public static int[][] rowTimes = new int[16][3];
	public static int tablePage;
	/**
	 * Score screen layout, top to bottom: title at bodyY, header panel from headerEnd, then the
	 * table from tableY down to one line above the bottom of the 320-pixel screen, split into
	 * three rows of rowSpacing.
	 */
	public static final int bodyY = DrawUtil.metrics[2];
	public static final int headerEnd = bodyY + DrawUtil.metrics[0];
	public static final int headerHeight = DrawUtil.layoutTable[152][3] + 13;
	public static final int tableY = headerEnd + headerHeight + DrawUtil.metrics[0];
	public static final int tableHeight = 320 - tableY - DrawUtil.metrics[0];
	public static final int rowSpacing = tableHeight / 3;
	/**
	 * Base size of each row's square bar. paintScreen caps it at rowSpacing - 10 and scales the
	 * mark tint to match.
	 */
	public static final int barBaseSize = DrawUtil.layoutTable[27][3];
	/**
	 * Horizontal slide of the table rows. It decays to two thirds each update, for example 30, 20,
	 * 13, 8. Even rows move by +rowOffset and odd rows by -rowOffset.
	 */
	public static int rowOffset;

	/**
	 * Ten challenge flags. state 77 shows them two per page over five pages: page p uses indices
	 * 2p and 2p+1.
	 */
	public static boolean[] challengeDone = new boolean[10];
	public static boolean[] challengeShown = new boolean[10];
	public static String[] challengeTexts = new String[10];
	public static int extraIndex;
	public static int extraCount;
	public static int challengeIndex;
	public static final int infoTop = 16 + DrawUtil.metrics[2];
	public static final int infoBottom = 10 + infoTop;

	/**
	 * Eight entries browsed by AchievementScreen.colIndex in state 83. Only entries set here can
	 * start a stage, and unlockAll sets them all.
	 */
	public static boolean[] wordSolved = new boolean[8];
	/**
	 * sequencePage is the help page shown in state 84. sequenceUpdates counts updates since that page began
	 * and also sets how many of its lines are revealed.
	 */
	public static int sequencePage;
	public static int sequenceUpdates;

	// Key sequence of the help-page cheat: 0 = key 0, 1 = key 1, 2 = previous page, 3 = any key
	public static final int[] cheatSequence = { 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3 };
	/**
	 * Step reached in cheatSequence. Reaching 10 records two entries with Progress.record, and
	 * reaching all 12 calls unlockAll.
	 */
	public static int cheatStep;
	/**
	 * Counts presses of key 9 on the help pages while the sequence is armed, up to 10.
	 */
	public static int bonusCount;
	public static boolean cheatOn = false;
	/**
	 * Main menu position, restored when state 62 is entered again. It is reset to 0 in state 65
	 * unless coming from 79 or 81.
	 */
	public static int lastMenuSelection;
	/**
	 * When true, the main menu includes its third entry. state 59 sets it.
	 */
	public static boolean mode3LevelUnlocked;
	/**
	 * Page shown in states 78-80, kept within 0..choiceMax. choiceMax is 2 when Progress.choice is
	 * 0 and 3 otherwise.
	 */
	public static int choiceIndex;
	public static int choiceMax;
	/**
	 * Set when state 85 returns to state 70, so updateScreen keeps the names already entered
	 * instead of restarting name entry.
	 */
	public static boolean resumeNameEntry;
	public static final int[] fireworkColors = { 16751001, 10066431, 10092441, 16777062 };
	/**
	 * Advances with each firework burst and picks the next colour from fireworkColors, wrapping
	 * around.
	 */
	public static int fireworkIndex;

	static {
		// Builds letterTable as one-character strings: indices 0..25 hold 'A'..'Z' and indices
		// 26..35 hold '0'..'9'.
		char[] letter = new char[1];
		for (int idx = 0; idx < 26; idx++) {
			letter[0] = (char) (65 + idx);
			letterTable[idx] = new String(letter);
		}
		for (int idx = 0; idx < 10; idx++) {
			letter[0] = (char) (48 + idx);
			letterTable[26 + idx] = new String(letter);
		}
		// After the loops, the buffer still holds the last digit written; index 35 is assigned
		// from it again.
		letterTable[35] = new String(letter);
		// Every score row starts with placeholder text, score 0, time 0 and mark -1, so no mark
		// sprite is drawn until a result is stored.
		for (int page = 0; page < 16; page++) {
			for (int row = 0; row < 3; row++) {
				rowTexts[page][row] = "-   ";
				rowScores[page][row] = 0;
				rowMarks[page][row] = -1;
				rowTimes[page][row] = 0;
			}
		}
		// Challenge texts start with the same placeholder used for score rows.
		for (int idx = 0; idx < 10; idx++) {
			challengeTexts[idx] = "-   ";
		}
	}

	public GameScreens() {
		GameLoop.setFps(20);
	}

	// ================================================================
	// State setup
	// ================================================================

	public static void updateScreen() {
		// Called once when a state is entered. It first clears the three wipe flags so each state
		// starts without a transition; some cases set wipeInActive again when arriving from
		// particular states. It ends with restartScreenSound, which restarts the right sound.
		GameLoop.wipeInActive = false;
		GameLoop.wipeOutActive = false;
		GameLoop.wipeComplete = false;
		switch (GameLoop.state) {
		case 59:
			// Asset 6 is loaded and flushed alone with fastMode off. The remaining assets are then
			// queued with fastMode on and flushed together.
			DrawUtil.reset();
			DrawUtil.fastMode = false;
			DrawUtil.loadAsset(6);
			DrawUtil.flush();
			DrawUtil.fastMode = true;
			DrawUtil.loadAsset(5);
			DrawUtil.loadAsset(6);
			DrawUtil.loadAsset(7);
			DrawUtil.loadAsset(8);
			DrawUtil.loadAsset(9);
			DrawUtil.loadAsset(2);
			DrawUtil.loadAsset(0);
			DrawUtil.loadAsset(1);
			DrawUtil.loadAsset(4);
			DrawUtil.loadAsset(10);
			DrawUtil.loadAsset(11);
			DrawUtil.loadAsset(5, new byte[] { -1, -1, -1 });
			DrawUtil.loadAsset(6, new byte[] { -1, -1 });
			DrawUtil.flush();
			GameCanvas.checkVibration();
			// Unlocks the third main menu entry, then resets Progress and advances it once.
			mode3LevelUnlocked = true;
			Progress.reset();
			Progress.next();
			break;

		case 60:
			showMenu(soundCodes, GameLoop.langSecondary[38], null);
			break;

		case 62:
			// The wipe-in runs only when returning from state 70, 65 or 76.
			if (GameLoop.previousState == 70 || GameLoop.previousState == 65 || GameLoop.previousState == 76) {
				GameLoop.wipeInActive = true;
			}
			showMenu(mainMenuCodes, null, null);
			// Set after showMenu has built the picker, so the menu reopens at the entry
			// highlighted last time.
			ReelPicker.selectedIndex = lastMenuSelection;
			break;

		case 63:
			showMenu(optionCodes, GameLoop.langSecondary[2], null);
			break;

		case 64: {
			// currentMessage is measured here. showMenu then gets a null title and lineText 31, so
			// it replaces currentMessage with null and recomputes messageHeight and messageY for
			// the wrapped line.
			currentMessage = GameLoop.langSecondary[6];
			messageHeight = 2 + DrawUtil.metrics[2];
			messageY = 1;
			DrawUtil.measureText(2, currentMessage, 0);
			showMenu(startCodesB, null, GameLoop.langSecondary[31]);
			break;
		}

		case 65:
			// Loading step with no screen of its own. It loads the menu assets, sets three
			// Progress stages and immediately redirects: to state 84 when coming from 51,
			// otherwise to the main menu 62.
			DrawUtil.reset();
			DrawUtil.loadAsset(5);
			DrawUtil.loadAsset(6);
			DrawUtil.loadAsset(7);
			DrawUtil.loadAsset(8);
			DrawUtil.loadAsset(9);
			DrawUtil.loadAsset(12);
			DrawUtil.loadAsset(13);
			DrawUtil.loadAsset(10);
			DrawUtil.loadAsset(11);
			DrawUtil.loadAsset(2);
			DrawUtil.loadAsset(3);
			DrawUtil.loadAsset(22);
			DrawUtil.loadAsset(40);
			DrawUtil.loadAsset(54);
			DrawUtil.loadAsset(15);
			DrawUtil.loadAsset(20);
			DrawUtil.loadAsset(5, new byte[] { -1, -1, -1 });
			DrawUtil.loadAsset(6, new byte[] { -1, -1 });
			DrawUtil.flush();
			Progress.setStage(0);
			Progress.setStage(1);
			Progress.setStage(2);
			// Returning from 79 or 81 keeps the remembered menu position.
			if (GameLoop.previousState != 79 && GameLoop.previousState != 81) {
				lastMenuSelection = 0;
			}
			AchievementScreen.pendingAction = 0;
			if (GameLoop.previousState == 51) {
				GameLoop.requestState(84);
				break;
			}
			GameLoop.requestState(62);
			break;

		case 66:
			// Entering the help pages restarts the cheat sequence and recentres the current page.
			cheatStep = 0;
			helpTextY = (320 - helpPages[helpPage].length * DrawUtil.metrics[0]) / 2;
			break;

		case 67: {
			// layoutWrapped returns the page's line count at a width of 240 minus
			// layoutTable[20][3] minus 10. controlsY centres lines * controlsLineHeight within the 306 -
			// boardOffset - 1 pixels below boardOffset + 1. For example, with boardOffset 10, 5
			// lines and a cell of 18: 11 + (306 - 90 - 11) / 2 = 113.
			byte lineCount = DrawUtil.layoutWrapped(controlsPages[controlsPage], GameLoop.langTertiary, controlsAligns[controlsPage],
					240 - DrawUtil.layoutTable[20][3] - 10, 0, 2);
			controlsY = boardOffset + 1 + (306 - lineCount * controlsLineHeight - boardOffset - 1) / 2;
			break;
		}

		case 68:
			if (GameLoop.previousState == 70) {
				GameLoop.wipeInActive = true;
			}
			showMenu(playerCountCodes, GameLoop.langSecondary[1], null);
			break;

		case 69:
			// The default names are restored each time this menu is entered.
			for (int idx = 0; idx < defaultNames.length; idx++) {
				enteredWords[idx] = defaultNames[idx];
			}
			showMenu(AchievementScreen.columnWidth > 1 ? fightCodesA : fightCodesB, GameLoop.langSecondary[1], null);
			break;

		case 70:
			// A fresh name entry starts with player 0 in the tile phase, no countdown and players
			// given tiles 0, 1, 2… so they differ. The four letters are loaded from
			// enteredWords[0].
			if (!resumeNameEntry) {
				GameLoop.wipeInActive = true;
				hasLetters = true;
				loopDone = true;
				wordIndex = 0;
				inputActive = true;
				wordTimer = 0;
				shakeOffset = 0;
				for (int idx = 0; idx < AchievementScreen.columnWidth; idx++) {
					AchievementScreen.hitTimes[idx] = idx;
				}
				cursorIndex = 0;
				for (int slot = 0; slot < 4; slot++) {
					// A character below 'A' is treated as a digit: '0'..'9' map to 26..35 and
					// 'A'..'Z' to 0..25. Spaces and slots past the end map to 35. For example,
					// "AB1" gives 0, 1, 27, 35.
					if (slot < enteredWords[0].length() && enteredWords[0].charAt(slot) != ' ') {
						if (enteredWords[0].charAt(slot) < 'A') {
							letterCodes[slot] = (byte) (enteredWords[0].charAt(slot) - 48 + 26);
						} else {
							letterCodes[slot] = (byte) (enteredWords[0].charAt(slot) - 65);
						}
					} else {
						letterCodes[slot] = 35;
					}
				}
			}
			GameLoop.softKeyId = 9;
			GameLoop.softKeyId = 10;
			break;

		case 71:
			// The wrapped line is langSecondary[27] (state 71) or [28] (state 73) followed by
			// [30]. handleInput swaps the suffix to [29] while index 1 is highlighted.
			showMenu(textCodes, null, GameLoop.langSecondary[27] + GameLoop.langSecondary[30]);
			break;

		case 73:
			showMenu(textCodes, null, GameLoop.langSecondary[28] + GameLoop.langSecondary[30]);
			break;

		case 75:
			if (GameLoop.previousState == 76 || GameLoop.previousState == 77) {
				GameLoop.wipeInActive = true;
			}
			showMenu(recordsCodes, GameLoop.langSecondary[34], null);
			break;

		case 78:
		case 79:
		case 80:
			// Shared by states 78-80. Assets are reloaded only when not coming back from 81.
			if (GameLoop.previousState != 81) {
				DrawUtil.loadAsset(5);
				DrawUtil.loadAsset(6);
				DrawUtil.loadAsset(7);
				DrawUtil.loadAsset(8);
				DrawUtil.loadAsset(9);
				DrawUtil.loadAsset(10);
				DrawUtil.loadAsset(11);
				DrawUtil.loadAsset(57);
				DrawUtil.loadAsset(58);
				DrawUtil.loadAsset(59);
				DrawUtil.loadAsset(60);
				DrawUtil.loadAsset(5, new byte[] { -1, 1, 1 });
				DrawUtil.loadAsset(6, new byte[] { -1, -1 });
				DrawUtil.flush();
			}
			choiceIndex = 0;
			choiceMax = Progress.choice == 0 ? 2 : 3;
			// Lays out label 0 of Progress.labels at width 200 when the state is entered; the
			// returned count is not used here.
			DrawUtil.layoutWrapped(new short[] { 0 }, Progress.labels, null, 200, 0, 1);
			if (GameLoop.state == 78) {
				GameLoop.wipeInActive = true;
			}
			// With mode 1 and choice 0 this screen is skipped straight to 81, and paintScreen
			// draws nothing for it meanwhile.
			if (Progress.mode == 1 && Progress.choice == 0) {
				GameLoop.requestState(81);
			}
			break;

		case 81:
			showMenu(startCodesA, null, null);
			break;

		case 82:
			showMenu(modeCodes, null, null);
			break;

		case 83:
			// Math.abs of a remainder by 6 gives a tile from 0 to 5. A single column is used,
			// starting at entry 0.
			AchievementScreen.hitTimes[0] = Math.abs(GameCanvas.random.nextInt() % 6);
			AchievementScreen.columnWidth = 1;
			AchievementScreen.colIndex = 0;
			break;

		case 84:
			// The state 84 sequence starts at the first page with no lines revealed.
			sequencePage = 0;
			sequenceUpdates = 0;
			break;

		default:
			break;
		}
		restartScreenSound();
	}

	// ================================================================
	// Menu setup
	// ================================================================

	private static void showMenu(byte[][] codes, String message, String lineText) {
		// Builds the ReelPicker for the current state from codes. State 62 gets an image picker
		// with a varying entry count, state 63 a text picker whose rows are toggles, and every
		// other state a plain list of all rows. It then lays out the optional message strip:
		// message takes priority over lineText, and when both are null the strip stays cleared.
		int length = codes.length;
		switch (GameLoop.state) {
		case 62: {
			// Packs the shown entries into consecutive slots so that selectedIndex maps directly
			// to activeStates. Entry 2 needs mode3LevelUnlocked, and entry 6 needs Progress.mode
			// other than 0 with branch 1. For example, with neither condition met, slots 0..4 hold
			// entries 0, 1, 3, 4, 5 and idx ends at 5, the count passed to setupImages.
			activeCodes = new byte[codes.length][];
			activeStates = new byte[mainMenuStates.length];
			activeSprites = new byte[mainMenuSprites.length][];
			int idx = 0;
			activeCodes[0] = codes[0];
			activeSprites[0] = mainMenuSprites[0];
			activeStates[0] = mainMenuStates[0];
			idx++;
			activeCodes[1] = codes[1];
			activeSprites[1] = mainMenuSprites[1];
			activeStates[1] = mainMenuStates[1];
			if (mode3LevelUnlocked) {
				idx++;
				activeCodes[2] = codes[2];
				activeSprites[2] = mainMenuSprites[2];
				activeStates[2] = mainMenuStates[2];
			}
			idx++;
			activeCodes[idx] = codes[3];
			activeSprites[idx] = mainMenuSprites[3];
			activeStates[idx] = mainMenuStates[3];
			idx++;
			activeCodes[idx] = codes[4];
			activeSprites[idx] = mainMenuSprites[4];
			activeStates[idx] = mainMenuStates[4];
			idx++;
			activeCodes[idx] = codes[5];
			activeSprites[idx] = mainMenuSprites[5];
			activeStates[idx] = mainMenuStates[5];
			if (Progress.mode != 0 && Progress.branch == 1) {
				idx++;
				activeCodes[idx] = codes[6];
				activeSprites[idx] = mainMenuSprites[6];
				activeStates[idx] = mainMenuStates[6];
			}
			idx++;
			ReelPicker.setupImages(activeSprites, activeCodes, 120, 213, 0, idx, 120, 266, 3, 3, 0);
			ReelPicker.autoAdvance = true;
			break;
		}

		case 63: {
			// The second row exists only when GameCanvas.hasSecondOption. Both toggles are preset
			// from the current settings.
			activeCodes = new byte[codes.length][];
			activeStates = new byte[optionStates.length];
			int idx = 0;
			activeCodes[0] = codes[0];
			activeStates[0] = optionStates[0];
			idx++;
			if (GameCanvas.hasSecondOption) {
				activeCodes[1] = codes[1];
				activeStates[1] = optionStates[1];
				idx++;
			}
			ReelPicker.setupText(activeCodes, (short) 120, (short) (rowY + DrawUtil.layoutTable[2][6] + DrawUtil.sizes[2]), 0, idx, 3, 1, 1, 0, 0, rowHeight);
			ReelPicker.autoAdvance = true;
			// The two toggles use opposite encodings: sound on is option 1, while vibration on is
			// option 0. handleInput reads them back the same way.
			ReelPicker.setOptionIndex(0, SoundManager.soundEnabled ? 1 : 0);
			if (GameCanvas.hasSecondOption) {
				ReelPicker.setOptionIndex(1, GameCanvas.vibrationEnabled ? 0 : 1);
			}
			break;
		}

		default:
			// Every row is shown in order with autoAdvance off.
			activeCodes = new byte[codes.length][];
			for (int idx = 0; idx < length; idx++) {
				activeCodes[idx] = codes[idx];
			}
			ReelPicker.setupText(activeCodes, (short) 120, (short) (rowY + DrawUtil.layoutTable[2][6] + DrawUtil.sizes[2]), 0, length, 3, 1, 1, 0, 0,
					rowHeight);
			ReelPicker.autoAdvance = false;
			break;
		}
		// Cleared first so a previous screen's strip is not drawn when this state has no message.
		messageLines[0] = null;
		currentMessage = message;
		if (currentMessage != null) {
			// The title case places the strip one text line plus padding above the picker's
			// centerY. It returns early, so lineText is ignored.
			int lineHeight = DrawUtil.metrics[2] + 2 + msgPad;
			messageLines[0] = null;
			messageHeight = 2 + DrawUtil.metrics[2];
			messageY = ReelPicker.centerY - lineHeight;
			DrawUtil.measureText(2, currentMessage, 0);
			return;
		}
		if (lineText != null) {
			currentMessage = null;
			messageHolder[0] = 0;
			messageLines[0] = lineText;
			// Wraps lineText at width 230. The height is lines * msgLineHeight + 2, and the strip
			// ends msgPad above centerY. For example, 2 lines of 16 give a height of 34 and
			// messageY = centerY - 34 - msgPad.
			messageHeight = 2 + DrawUtil.layoutWrapped(messageHolder, messageLines, null, 230, 1, 0) * msgLineHeight;
			int lineHeight = messageHeight + msgPad;
			messageY = ReelPicker.centerY - lineHeight;
		}
	}

	// ================================================================
	// Input handling
	// ================================================================

	public static void handleInput() {
		// Runs once per update for the current state. It consumes keys with
		// GameCanvas.testAndClearKey and requests the next state. Most branches return right after
		// requesting a state so nothing else is consumed in that update.
		switch (GameLoop.state) {
		case 59:
			// Three phases of 30 updates each, then the sound prompt.
			if (GameLoop.stateUpdates >= 30 * splashSprites.length) {
				GameLoop.requestState(60);
				return;
			}
			break;

		case 60:
			ReelPicker.update();
			if (ReelPicker.stopped) {
				if (ReelPicker.selectedIndex == 0) {
					SoundManager.soundEnabled = true;
				} else {
					SoundManager.soundEnabled = false;
				}
				SoundManager.playSound((byte) 1);
				// With a non-zero Progress.mode and branch 0, the flow goes to state 78 instead of
				// the loading step 65.
				if (Progress.mode != 0 && Progress.branch == 0) {
					GameLoop.requestState(78);
					return;
				}
				GameLoop.requestState(65);
				return;
			}
			break;

		case 62:
			ReelPicker.update();
			// Saved every update, even while the picker moves, so a return to the menu lands on
			// the last highlighted entry.
			lastMenuSelection = ReelPicker.selectedIndex;
			if (ReelPicker.stopped) {
				GameLoop.requestState(activeStates[ReelPicker.selectedIndex]);
				return;
			}
			break;

		case 63:
			if (GameCanvas.testAndClearKey((byte) 6, true)) {
				GameLoop.requestState(62);
				return;
			}
			ReelPicker.update();
			if (ReelPicker.stopped) {
				// Rows flagged -1 are toggles only, so stopping on them leaves the screen open.
				if (activeStates[ReelPicker.selectedIndex] != -1) {
					GameLoop.requestState(activeStates[ReelPicker.selectedIndex]);
					return;
				}
				break;
			}
			// A toggle change is applied at once. Sound is on when its option is non-zero and
			// restarts sound playback; vibration is on when its option is 0 and gives a short
			// vibrate(150). Progress.save(2) runs only on devices with the second option.
			if (ReelPicker.changed) {
				if (ReelPicker.selectedIndex == 0) {
					SoundManager.soundEnabled = ReelPicker.options[ReelPicker.selectedIndex] != 0;
					SoundManager.reset();
					if (SoundManager.soundEnabled) {
						SoundManager.playSound((byte) 1);
					}
				}
				if (GameCanvas.hasSecondOption) {
					if (ReelPicker.selectedIndex == 1) {
						GameCanvas.vibrationEnabled = ReelPicker.options[1] == 0;
						if (GameCanvas.vibrationEnabled) {
							GameCanvas.vibrate(150);
						}
					}
					Progress.save(2);
					return;
				}
			}
			break;

		case 64:
			if (GameCanvas.testAndClearKey((byte) 6, true)) {
				GameLoop.requestState(62);
				return;
			}
			ReelPicker.update();
			if (ReelPicker.stopped) {
				// Index 0 returns to the main menu. Index 1 goes to state 80 under mode with
				// branch 2, otherwise it sets stopRequested and loadingState on GameLoop.
				switch (ReelPicker.selectedIndex) {
				case 0:
					GameLoop.requestState(62);
					break;

				case 1:
					if (Progress.mode != 0 && Progress.branch == 2) {
						GameLoop.requestState(80);
						break;
					}
					GameLoop.stopRequested = true;
					GameLoop.loadingState = true;
					break;

				default:
					break;
				}
				return;
			}
			break;

		case 66:
			// Cheat entry runs only before it succeeds and only when GameLoop.cheatEnabled. With
			// any key down, the step advances on key 0 or key 1 when the current step expects it,
			// and on any key for a step of 3. Step 2 is advanced below, by paging back.
			if (!cheatOn && GameLoop.cheatEnabled) {
				if (GameCanvas.keyMask != 0) {
					if (GameCanvas.testAndClearKey((byte) 9, true) && bonusCount < 10) {
						bonusCount++;
					}
					if ((GameCanvas.testAndClearKey((byte) 0, true) && cheatSequence[cheatStep] == 0)
							|| (GameCanvas.testAndClearKey((byte) 1, true) && cheatSequence[cheatStep] == 1)
							|| cheatSequence[cheatStep] == 3) {
						cheatStep++;
					}
				}
				if (cheatStep == cheatSequence.length) {
					unlockAll();
				}
				if (cheatStep == 10) {
					Progress.record("BZP");
					Progress.record("BZR");
				}
			}
			if (GameCanvas.testAndClearKey((byte) 6, true)) {
				GameLoop.requestState(62);
				return;
			}
			// Keys 3 or 15 go to the next page; keys 2 or 13 go to the previous one.
			if (!GameCanvas.testAndClearKey((byte) 3, true) && !GameCanvas.testAndClearKey((byte) 15, true)) {
				if (!GameCanvas.testAndClearKey((byte) 2, true) && !GameCanvas.testAndClearKey((byte) 13, true)) {
					break;
				}
				if (helpPage > 0) {
					helpPage--;
					// The shift binds after the subtraction, so this is (320 - lines * h) >> 1,
					// the same centring as in updateScreen.
					helpTextY = 320 - helpPages[helpPage].length * DrawUtil.metrics[0] >> 1;
				}
				// Paging back counts as a cheat step even on the first page, where the page itself
				// does not change.
				if (cheatStep < cheatSequence.length && cheatSequence[cheatStep] == 2) {
					cheatStep++;
					return;
				}
				break;
			}
			if (helpPage + 1 < helpPageCount) {
				helpPage++;
				helpTextY = 320 - helpPages[helpPage].length * DrawUtil.metrics[0] >> 1;
				return;
			}
			break;

		case 67:
			if (GameCanvas.testAndClearKey((byte) 6, true)) {
				GameLoop.requestState(62);
				return;
			}
			if (!GameCanvas.testAndClearKey((byte) 3, true) && !GameCanvas.testAndClearKey((byte) 15, true)) {
				// Paging back is ignored on the first page. Each page change recomputes controlsY
				// exactly as updateScreen does.
				if ((!GameCanvas.testAndClearKey((byte) 2, true) && !GameCanvas.testAndClearKey((byte) 13, true)) || controlsPage <= 0) {
					break;
				}
				controlsPage--;
				byte lineCount = DrawUtil.layoutWrapped(controlsPages[controlsPage], GameLoop.langTertiary, controlsAligns[controlsPage],
						240 - DrawUtil.layoutTable[20][3] - 10, 0, 2);
				controlsY = boardOffset + 1 + (306 - lineCount * controlsLineHeight - boardOffset - 1) / 2;
				return;
			}
			if (controlsPage + 1 < controlsPageCount) {
				controlsPage++;
				byte lineCount = DrawUtil.layoutWrapped(controlsPages[controlsPage], GameLoop.langTertiary, controlsAligns[controlsPage],
						240 - DrawUtil.layoutTable[20][3] - 10, 0, 2);
				controlsY = boardOffset + 1 + (306 - lineCount * controlsLineHeight - boardOffset - 1) / 2;
				return;
			}
			break;

		case 68:
			if (GameCanvas.testAndClearKey((byte) 6, true)) {
				GameLoop.requestState(82);
				return;
			}
			ReelPicker.update();
			if (ReelPicker.stopped) {
				// Picker index 0..2 becomes 2..4 players.
				AchievementScreen.columnWidth = ReelPicker.selectedIndex + 2;
				GameLoop.requestState(69);
				return;
			}
			break;

		case 69:
			// Once the wipe-out finishes, index 0 opens name entry with resumeNameEntry cleared.
			// Index 1 starts play directly.
			if (GameLoop.wipeOutActive) {
				if (GameLoop.wipeComplete) {
					if (ReelPicker.selectedIndex == 0) {
						resumeNameEntry = false;
						GameLoop.requestState(70);
						return;
					}
					// Random distinct tiles for every player
					AchievementScreen.hitTimes[0] = Math.abs(GameCanvas.random.nextInt() % 6);
					for (int idx = 1; idx < AchievementScreen.columnWidth; idx++) {
						AchievementScreen.hitTimes[idx] = (AchievementScreen.hitTimes[idx - 1] + 1) % 6;
					}
					for (int idx = 0; idx < AchievementScreen.columnWidth; idx++) {
						for (int slot = 0; slot < 4; slot++) {
							if (slot < enteredWords[0].length() && enteredWords[0].charAt(slot) != ' ') {
								if (enteredWords[0].charAt(slot) < 'A') {
									letterCodes[slot] = (byte) (enteredWords[0].charAt(slot) - 48 + 26);
								} else {
									letterCodes[slot] = (byte) (enteredWords[0].charAt(slot) - 65);
								}
							} else {
								letterCodes[slot] = 35;
							}
						}
					}
					AchievementScreen.resetStage();
					return;
				}
				break;
			}
			if (GameCanvas.testAndClearKey((byte) 6, true)) {
				// Back returns to the player-count screen 68 for gameMode 2, otherwise to 82.
				GameLoop.requestState(AchievementScreen.gameMode == 2 ? 68 : 82);
				return;
			}
			ReelPicker.update();
			// Both entries only start the wipe-out; the choice is acted on once wipeComplete is
			// set.
			if (ReelPicker.stopped) {
				if (ReelPicker.selectedIndex == 0) {
					GameLoop.wipeOutActive = true;
				}
				if (ReelPicker.selectedIndex == 1) {
					GameLoop.wipeOutActive = true;
					return;
				}
			}
			break;

		case 70: {
			// After the wipe-out, a wordTimer above 100 means the player backed out of the first
			// name (set to 199), so the flow returns to 69. Otherwise (99) all names are done and
			// the stage starts.
			if (GameLoop.wipeOutActive) {
				if (GameLoop.wipeComplete) {
					if (wordTimer > 100) {
						GameLoop.requestState(69);
						return;
					}
					AchievementScreen.resetStage();
					return;
				}
				break;
			}
			int changedFlag = 0;
			// Input is read only when no phase-change countdown is running.
			if (wordTimer <= 0) {
				if (inputActive) {
					// Keys 17 or 1 step to the next tile. The loop skips tiles held by earlier
					// players. For example, if players 0 and 1 hold 2 and 3, player 2 at tile 1
					// moves to 4. At most 4 players share 6 tiles, so a free tile always exists.
					if (GameCanvas.testAndClearKey((byte) 17, true) || GameCanvas.testAndClearKey((byte) 1, true)) {
						// Next tile not taken by an earlier player
						loopDone = false;
						while (!loopDone) {
							AchievementScreen.hitTimes[wordIndex] = (AchievementScreen.hitTimes[wordIndex] + 1) % 6;
							loopDone = true;
							if (AchievementScreen.columnWidth > 1) {
								for (int slot = 0; slot < wordIndex; slot++) {
									if (AchievementScreen.hitTimes[wordIndex] == AchievementScreen.hitTimes[slot]) {
										loopDone = false;
									}
								}
							}
						}
						shakeOffset = DrawUtil.sizes[1] >> 1;
					} else if (GameCanvas.testAndClearKey((byte) 11, true) || GameCanvas.testAndClearKey((byte) 0, true)) {
						// Previous tile not taken by an earlier player
						loopDone = false;
						while (!loopDone) {
							// Adding 5 mod 6 steps back one tile: 0 becomes 5.
							AchievementScreen.hitTimes[wordIndex] = (AchievementScreen.hitTimes[wordIndex] + 5) % 6;
							loopDone = true;
							if (AchievementScreen.columnWidth > 1) {
								for (int slot = 0; slot < wordIndex; slot++) {
									if (AchievementScreen.hitTimes[wordIndex] == AchievementScreen.hitTimes[slot]) {
										loopDone = false;
									}
								}
							}
						}
						shakeOffset = -(DrawUtil.sizes[1] >> 1);
					} else if (GameCanvas.testAndClearKey((byte) 4, true) || GameCanvas.testAndClearKey((byte) 5, true)
							|| GameCanvas.testAndClearKey((byte) 14, true)) {
						// Confirm keys start a 10-update countdown that switches to the letter
						// phase.
						wordTimer = 10;
					} else if (GameCanvas.testAndClearKey((byte) 6, true)) {
						// Back moves to the previous player's letters, reloaded from their stored
						// name. On the first player it starts the wipe-out with 199 to return to
						// 69.
						if (wordIndex - 1 >= 0) {
							inputActive = false;
							wordIndex--;
							cursorIndex = 0;
							for (int slot = 0; slot < 4; slot++) {
								if (slot < enteredWords[wordIndex].length() && enteredWords[wordIndex].charAt(slot) != ' ') {
									if (enteredWords[wordIndex].charAt(slot) < 'A') {
										letterCodes[slot] = (byte) (enteredWords[wordIndex].charAt(slot) - 48 + 26);
									} else {
										letterCodes[slot] = (byte) (enteredWords[wordIndex].charAt(slot) - 65);
									}
								} else {
									letterCodes[slot] = 35;
								}
							}
						} else {
							GameLoop.wipeOutActive = true;
							wordTimer = 199;
						}
					}
				} else {
					// Confirming letters is allowed only if hasLetters holds and, with several
					// players, the trimmed name differs from every earlier player's name.
					if (GameCanvas.testAndClearKey((byte) 4, true) || GameCanvas.testAndClearKey((byte) 5, true)
							|| GameCanvas.testAndClearKey((byte) 14, true)) {
						if (AchievementScreen.columnWidth > 1) {
							for (int slot = 0; slot < wordIndex; slot++) {
								String built = "";
								for (int pos = 0; pos < 4; pos++) {
									built = built + letterTable[letterCodes[pos]];
								}
								String trimmed = built.trim();
								if (enteredWords[slot].equals(trimmed)) {
									hasLetters = false;
									break;
								}
							}
						}
						if (hasLetters) {
							wordTimer = 10;
						}
					} else if (GameCanvas.testAndClearKey((byte) 6, true)) {
						hasLetters = true;
						inputActive = true;
						wordTimer = 0;
					} else if (GameCanvas.testAndClearKey((byte) 3, true) || GameCanvas.testAndClearKey((byte) 15, true)) {
						cursorIndex = (cursorIndex + 1) % 4;
					} else if (GameCanvas.testAndClearKey((byte) 2, true) || GameCanvas.testAndClearKey((byte) 13, true)) {
						// Adding 3 mod 4 moves the cursor left with wrap, so slot 0 goes to 3.
						cursorIndex = (cursorIndex + 3) % 4;
					}
					// Held letter keys are tested with false as the second argument. The letter
					// changes on the first held update, then from the seventh on it changes every
					// update; repeatCount drops back to 0 when none is held.
					if (repeatCount == 0 || repeatCount > repeatLimit) {
						if (GameCanvas.testAndClearKey((byte) 0, false) || GameCanvas.testAndClearKey((byte) 11, false)) {
							// Cycles through all 36 characters: 25 ('Z') goes to 26 ('0') and 35
							// wraps to 0. Adding 35 steps back by one.
							letterCodes[cursorIndex] = (byte) ((letterCodes[cursorIndex] + 1) % 36);
							changedFlag = 1;
						} else if (GameCanvas.testAndClearKey((byte) 1, false) || GameCanvas.testAndClearKey((byte) 17, false)) {
							letterCodes[cursorIndex] = (byte) ((letterCodes[cursorIndex] + 35) % 36);
							changedFlag = 1;
						}
					}
					repeatCount++;
					if (!(GameCanvas.testAndClearKey((byte) 0, false) || GameCanvas.testAndClearKey((byte) 11, false)
							|| GameCanvas.testAndClearKey((byte) 1, false) || GameCanvas.testAndClearKey((byte) 17, false))) {
						repeatCount = 0;
					}
					// After a change, hasLetters is recomputed and the duplicate-name check
					// repeated. When false, the confirm soft key is hidden and langSecondary[72]
					// is shown.
					if (changedFlag != 0) {
						hasLetters = false;
						for (int slot = 0; slot < 4; slot++) {
							if (letterCodes[slot] != 36) {
								hasLetters = true;
								break;
							}
						}
						if (AchievementScreen.columnWidth > 1) {
							for (int slot = 0; slot < wordIndex; slot++) {
								String built = "";
								for (int pos = 0; pos < 4; pos++) {
									built = built + letterTable[letterCodes[pos]];
								}
								String trimmed = built.trim();
								if (enteredWords[slot].equals(trimmed)) {
									hasLetters = false;
									break;
								}
							}
						}
					}
				}
			}
			// When the countdown reaches 0, the phase flips. Returning to the tile phase means the
			// name was confirmed: it is stored trimmed, and then either the wipe-out starts with
			// 99 after the last player, or the next player's letters are loaded and its tile moved
			// at least one step to a free one.
			if (wordTimer > 0) {
				wordTimer--;
				if (wordTimer <= 0) {
					wordTimer = 0;
					inputActive = !inputActive;
					if (inputActive) {
						enteredWords[wordIndex] = "";
						for (int slot = 0; slot < 4; slot++) {
							StringBuffer buffer = new StringBuffer();
							enteredWords[wordIndex] = buffer.append(enteredWords[wordIndex]).append(letterTable[letterCodes[slot]]).toString();
						}
						enteredWords[wordIndex] = enteredWords[wordIndex].trim();
						if (wordIndex + 1 >= AchievementScreen.columnWidth) {
							GameLoop.wipeOutActive = true;
							wordTimer = 99;
							return;
						}
						cursorIndex = 0;
						wordIndex++;
						for (int slot = 0; slot < 4; slot++) {
							if (slot < enteredWords[wordIndex].length() && enteredWords[wordIndex].charAt(slot) != ' ') {
								if (enteredWords[wordIndex].charAt(slot) < 'A') {
									letterCodes[slot] = (byte) (enteredWords[wordIndex].charAt(slot) - 48 + 26);
								} else {
									letterCodes[slot] = (byte) (enteredWords[wordIndex].charAt(slot) - 65);
								}
							} else {
								letterCodes[slot] = 35;
							}
						}
						loopDone = false;
						while (!loopDone) {
							AchievementScreen.hitTimes[wordIndex] = (AchievementScreen.hitTimes[wordIndex] + 1) % 6;
							loopDone = true;
							for (int slot = 0; slot < wordIndex; slot++) {
								if (AchievementScreen.hitTimes[wordIndex] == AchievementScreen.hitTimes[slot]) {
									loopDone = false;
								}
							}
						}
					}
				}
			}
			break;
		}

		case 71:
		case 73:
			// Back returns to 82. Index 0 sets forceRefresh and starts the stage; index 1
			// continues to 68 (from 73) or 69 (from 71).
			if (GameCanvas.testAndClearKey((byte) 6, true)) {
				GameLoop.requestState(82);
				return;
			}
			ReelPicker.update();
			if (ReelPicker.stopped) {
				if (ReelPicker.selectedIndex == 0) {
					forceRefresh = true;
					AchievementScreen.resetStage();
				} else if (ReelPicker.selectedIndex == 1) {
					forceRefresh = false;
					if (GameLoop.state == 73) {
						GameLoop.requestState(68);
					} else {
						GameLoop.requestState(69);
					}
				}
			}
			// When the highlight moves, the wrapped line is rebuilt with suffix 30 minus the index
			// and its strip remeasured.
			if (GameLoop.state == 71) {
				if (ReelPicker.moved) {
					messageLines[0] = GameLoop.langSecondary[27] + GameLoop.langSecondary[30 - ReelPicker.selectedIndex];
					messageHeight = 2 + DrawUtil.layoutWrapped(messageHolder, messageLines, null, 230, 1, 0) * msgLineHeight;
					int lineHeight = messageHeight + msgPad;
					messageY = ReelPicker.centerY - lineHeight;
					return;
				}
				break;
			}
			if (GameLoop.state == 73 && ReelPicker.moved) {
				messageLines[0] = GameLoop.langSecondary[28] + GameLoop.langSecondary[30 - ReelPicker.selectedIndex];
				messageHeight = 2 + DrawUtil.layoutWrapped(messageHolder, messageLines, null, 230, 1, 0) * msgLineHeight;
				int lineHeight = messageHeight + msgPad;
				messageY = ReelPicker.centerY - lineHeight;
				return;
			}
			break;

		case 75:
			if (GameCanvas.testAndClearKey((byte) 6, true)) {
				GameLoop.requestState(62);
				return;
			}
			ReelPicker.update();
			if (ReelPicker.stopped) {
				switch (ReelPicker.selectedIndex) {
				case 0:
					hardMode = false;
					GameLoop.requestState(76);
					break;

				case 1:
					hardMode = true;
					GameLoop.requestState(76);
					break;

				case 2:
					GameLoop.requestState(77);
					break;

				default:
					break;
				}
				return;
			}
			break;

		case 76:
			// Leaving resets the table to page 0 and sets AchievementScreen.insertPos to 3.
			if (GameLoop.wipeComplete) {
				tablePage = 0;
				GameLoop.requestState(75);
				AchievementScreen.insertPos = 3;
				return;
			}
			// Eases the rows' slide toward 0 each update.
			rowOffset = rowOffset * 2 / 3;
			if (GameCanvas.testAndClearKey((byte) 6, true)) {
				GameLoop.wipeOutActive = true;
				return;
			}
			if (!GameCanvas.testAndClearKey((byte) 3, true) && !GameCanvas.testAndClearKey((byte) 15, true) && !GameCanvas.isVibrating()) {
				if (!GameCanvas.testAndClearKey((byte) 2, true) && !GameCanvas.testAndClearKey((byte) 13, true) && !GameCanvas.isVibrating()) {
					break;
				}
				// Eight pages, wrapping. Adding 7 mod 8 steps back, so page 0 goes to 7.
				tablePage = (tablePage + 8 - 1) % 8;
				return;
			}
			tablePage = (tablePage + 1) % 8;
			return;

		case 77:
			if (GameLoop.wipeComplete) {
				// Leaving resets to the first of the five challenge pages.
				challengeIndex = 0;
				GameLoop.requestState(75);
				return;
			}
			if (GameCanvas.testAndClearKey((byte) 6, true)) {
				GameLoop.wipeOutActive = true;
				return;
			}
			if (!GameCanvas.testAndClearKey((byte) 2, true) && !GameCanvas.testAndClearKey((byte) 13, true) && !GameCanvas.isVibrating()) {
				if (!GameCanvas.testAndClearKey((byte) 3, true) && !GameCanvas.testAndClearKey((byte) 15, true) && !GameCanvas.isVibrating()) {
					break;
				}
				challengeIndex = (challengeIndex + 1) % 5;
				return;
			}
			challengeIndex = (challengeIndex - 1 + 5) % 5;
			return;

		case 78:
			// On wipe completion the flow returns to the loading step 65.
			if (GameLoop.wipeComplete) {
				GameLoop.requestState(65);
				return;
			}
			// Left and right move choiceIndex within 0..choiceMax without wrapping.
			if (!GameCanvas.testAndClearKey((byte) 2, true) && !GameCanvas.testAndClearKey((byte) 13, true)) {
				if ((GameCanvas.testAndClearKey((byte) 3, true) || GameCanvas.testAndClearKey((byte) 15, true)) && choiceIndex < choiceMax) {
					choiceIndex++;
				}
			} else if (choiceIndex > 0) {
				choiceIndex--;
			}
			if (Progress.choice == 0) {
				if (GameCanvas.testAndClearKey((byte) 5, true) || GameCanvas.testAndClearKey((byte) 4, true)
						|| GameCanvas.testAndClearKey((byte) 14, true)) {
					GameLoop.requestState(81);
				}
				if (GameCanvas.testAndClearKey((byte) 5, true)) {
					GameLoop.wipeOutActive = true;
					return;
				}
				break;
			}
			// With choice 1, any of these keys starts the wipe-out.
			if (Progress.choice == 1
					&& (GameCanvas.testAndClearKey((byte) 6, true) || GameCanvas.testAndClearKey((byte) 5, true)
							|| GameCanvas.testAndClearKey((byte) 4, true) || GameCanvas.testAndClearKey((byte) 14, true))) {
				GameLoop.wipeOutActive = true;
				return;
			}
			break;

		case 79:
			if (!GameCanvas.testAndClearKey((byte) 2, true) && !GameCanvas.testAndClearKey((byte) 13, true)) {
				if ((GameCanvas.testAndClearKey((byte) 3, true) || GameCanvas.testAndClearKey((byte) 15, true)) && choiceIndex < choiceMax) {
					choiceIndex++;
				}
			} else if (choiceIndex > 0) {
				choiceIndex--;
			}
			// With choice 0, confirm keys go to 81 and key 6 goes to 65.
			if (Progress.choice == 0) {
				if (!GameCanvas.testAndClearKey((byte) 5, true) && !GameCanvas.testAndClearKey((byte) 4, true)
						&& !GameCanvas.testAndClearKey((byte) 14, true) && !GameCanvas.isVibrating()) {
					if (!GameCanvas.testAndClearKey((byte) 6, true) && !GameCanvas.isVibrating()) {
						break;
					}
					GameLoop.requestState(65);
					return;
				}
				GameLoop.requestState(81);
				return;
			}
			if (Progress.choice == 1 && GameCanvas.testAndClearKey((byte) 6, true)) {
				GameLoop.requestState(65);
				return;
			}
			break;

		case 80:
			if (!GameCanvas.testAndClearKey((byte) 2, true) && !GameCanvas.testAndClearKey((byte) 13, true)) {
				if ((GameCanvas.testAndClearKey((byte) 3, true) || GameCanvas.testAndClearKey((byte) 15, true)) && choiceIndex < choiceMax) {
					choiceIndex++;
				}
			} else if (choiceIndex > 0) {
				choiceIndex--;
			}
			// Key 6 and the choice-1 keys hand control back through GameLoop.requestStateDefault.
			if (Progress.choice == 0) {
				if (!GameCanvas.testAndClearKey((byte) 5, true) && !GameCanvas.testAndClearKey((byte) 4, true)
						&& !GameCanvas.testAndClearKey((byte) 14, true)) {
					if (GameCanvas.testAndClearKey((byte) 6, true)) {
						GameLoop.requestStateDefault();
						return;
					}
					break;
				}
				GameLoop.requestState(81);
				return;
			}
			if (Progress.choice == 1
					&& (GameCanvas.testAndClearKey((byte) 6, true) || GameCanvas.testAndClearKey((byte) 5, true)
							|| GameCanvas.testAndClearKey((byte) 4, true) || GameCanvas.testAndClearKey((byte) 14, true))) {
				GameLoop.requestStateDefault();
				return;
			}
			break;

		case 81:
			// Index 1 commits the choice value for the page shown in 78-80 and continues by
			// default. Index 0 continues by default on branch 2 and otherwise goes to 65.
			ReelPicker.update();
			if (ReelPicker.stopped) {
				if (ReelPicker.selectedIndex == 1) {
					Progress.selectChoice(Progress.choiceValues[choiceIndex]);
					GameLoop.requestStateDefault();
				}
				if (ReelPicker.selectedIndex == 0) {
					if (Progress.branch == 2) {
						GameLoop.requestStateDefault();
					} else {
						GameLoop.requestState(65);
					}
				}
			}
			// Key 6 leads to 65 regardless of the picker.
			if (GameCanvas.testAndClearKey((byte) 6, true)) {
				GameLoop.requestState(65);
				return;
			}
			break;

		case 82:
			if (GameCanvas.testAndClearKey((byte) 6, true)) {
				GameLoop.requestState(62);
				return;
			}
			ReelPicker.update();
			if (ReelPicker.stopped) {
				switch (ReelPicker.selectedIndex) {
				case 0:
					AchievementScreen.gameMode = 0;
					AchievementScreen.columnWidth = 1;
					// Once demoSeen is set, this entry goes through the question in state 71.
					// Otherwise it saves Progress slot 0 and goes straight to the menu 69.
					if (demoSeen) {
						GameLoop.requestState(71);
						break;
					}
					demoSeen = false;
					forceRefresh = false;
					System.gc();
					Progress.save(0);
					GameLoop.requestState(69);
					break;

				case 1:
					AchievementScreen.gameMode = 2;
					if (skipSeen) {
						GameLoop.requestState(73);
						break;
					}
					skipSeen = false;
					forceRefresh = false;
					AchievementScreen.columnWidth = 1;
					System.gc();
					Progress.save(0);
					GameLoop.requestState(68);
					break;

				case 2:
					AchievementScreen.gameMode = 1;
					GameLoop.requestState(83);
					break;

				default:
					break;
				}
				return;
			}
			break;

		case 83:
			// Left and right cycle through the eight entries with wrap. Confirm starts a stage
			// only on a solved entry, and key 6 returns to 82.
			if (!GameCanvas.testAndClearKey((byte) 2, true) && !GameCanvas.testAndClearKey((byte) 13, true) && !GameCanvas.isVibrating()) {
				if (!GameCanvas.testAndClearKey((byte) 3, true) && !GameCanvas.testAndClearKey((byte) 15, true) && !GameCanvas.isVibrating()) {
					if (!GameCanvas.testAndClearKey((byte) 4, true) && !GameCanvas.testAndClearKey((byte) 5, true)
							&& !GameCanvas.testAndClearKey((byte) 14, true)) {
						if (GameCanvas.testAndClearKey((byte) 6, true)) {
							GameLoop.requestState(82);
							return;
						}
						break;
					}
					if (wordSolved[AchievementScreen.colIndex]) {
						AchievementScreen.resetStage();
						return;
					}
					break;
				}
				AchievementScreen.colIndex = (byte) ((AchievementScreen.colIndex + 8 - 1) % 8);
				return;
			}
			AchievementScreen.colIndex = (byte) ((AchievementScreen.colIndex + 1) % 8);
			return;

		case 84:
			// sequenceUpdates both reveals lines and times the page. Confirm, or more than 100 updates,
			// moves to the next page; after the last page the flow returns to 62.
			sequenceUpdates++;
			if (!GameCanvas.testAndClearKey((byte) 4, true) && !GameCanvas.testAndClearKey((byte) 5, true)
					&& !GameCanvas.testAndClearKey((byte) 14, true) && sequenceUpdates <= 100) {
				if (GameCanvas.testAndClearKey((byte) 6, true)) {
					GameLoop.requestState(62);
					return;
				}
				break;
			}
			if (sequencePage + 1 < helpPageCount) {
				sequencePage++;
				sequenceUpdates = 0;
				return;
			}
			GameLoop.requestState(62);
			return;

		case 85:
			if (!GameCanvas.testAndClearKey((byte) 4, true) && !GameCanvas.testAndClearKey((byte) 5, true)
					&& !GameCanvas.testAndClearKey((byte) 14, true)) {
				break;
			}
			// Returning to name entry keeps the names already typed.
			if (GameLoop.previousState == 70) {
				resumeNameEntry = true;
			}
			GameLoop.requestState(GameLoop.previousState);
			// Called directly so the previous state's sound restarts.
			restartScreenSound();
			break;

		default:
			break;
		}
	}

	// ================================================================
	// Rendering
	// ================================================================

	public static void drawEffects(Graphics graphics, int flags) {
		// Draws background and frame layers chosen by bits of flags: 1 blue bands, 2 scrolling
		// sprite 18, 4 fireworks, 0x10/0x20/0x40 frame variants, and 8 an extra sprite inside
		// those frames. For example, 41 is 1 + 8 + 0x20 and 74 is 2 + 8 + 0x40.
		if ((flags & 1) != 0) {
			// 21 bands of 16 pixels each (17 tall so they overlap by one) cover 320 rows, with
			// blue rising from 0 to 200.
			for (int band = 0; band < 21; band++) {
				graphics.setColor(0, 0, 200 * band / 20);
				graphics.fillRect(0, band * 16, 240, 17);
			}
		}
		if ((flags & 2) != 0) {
			// The offset wraps at layoutTable[41][3]. Copies at one step either side, on two rows,
			// keep the scrolling strip free of gaps.
			int offset = GameLoop.frameCounter % DrawUtil.layoutTable[41][3];
			DrawUtil.drawSprite(18, offset, 0, 0, 0);
			DrawUtil.drawSprite(18, offset, DrawUtil.layoutTable[41][4], 0, 0);
			DrawUtil.drawSprite(18, offset - DrawUtil.layoutTable[41][3], 0, 0, 0);
			DrawUtil.drawSprite(18, offset - DrawUtil.layoutTable[41][3], DrawUtil.layoutTable[41][4], 0, 0);
			DrawUtil.drawSprite(18, offset + DrawUtil.layoutTable[41][3], 0, 0, 0);
			DrawUtil.drawSprite(18, offset + DrawUtil.layoutTable[41][3], DrawUtil.layoutTable[41][4], 0, 0);
		}
		if ((flags & 4) != 0) {
			// A new burst starts every 20 frames. The origin is random within 240 by 320, in 16.16
			// fixed point.
			if (GameLoop.frameCounter % 20 == 0) {
				// Fixed-point (16.16) burst origin
				int originX = Math.abs(GameCanvas.random.nextInt() % 240) << 16;
				int originY = Math.abs(GameCanvas.random.nextInt() % 320) << 16;
				int color = fireworkColors[fireworkIndex++ % fireworkColors.length];
				for (int spark = 0; spark < 20; spark++) {
					// Twenty sparks are spread evenly over the 512-entry sine table; the second
					// lookup is offset by 127 entries. Each speed is tripled and given a random
					// jitter of up to one unit, where 65536 is one unit in 16.16.
					int angle = spark * 512 / 20;
					int sin = DrawUtil.sinTable[angle % 512] * 3;
					int cos = DrawUtil.sinTable[(angle + 127) % 512] * 3;
					int speedX = cos + GameCanvas.random.nextInt() % 65536;
					int speedY = sin + GameCanvas.random.nextInt() % 65536;
					// The next two arguments are the speeds shifted right by 5, with 3000
					// subtracted from the vertical one.
					DrawUtil.spawnParticle(originX, originY, speedX, speedY, speedX >> 5, (speedY >> 5) - 3000, (byte) 28, color, (byte) 1);
				}
			}
			DrawUtil.drawParticles(graphics, true);
		}
		if ((flags & 0x10) != 0) {
			DrawUtil.drawSprite(20, (-DrawUtil.layoutTable[20][3] >> 1) + DrawUtil.layoutTable[19][5], 0, 0, 0);
			DrawUtil.drawSprite(19, (DrawUtil.layoutTable[20][3] >> 1) + DrawUtil.layoutTable[19][3] - DrawUtil.layoutTable[19][5], 0, 0, 2);
			if ((flags & 8) != 0) {
				DrawUtil.drawSprite(3, 40, 40, 0, cheatOn ? 3 : 0);
			}
		}
		if ((flags & 0x20) != 0) {
			int left = 60 - DrawUtil.layoutTable[19][5];
			int right = 180 + DrawUtil.layoutTable[19][5];
			// Tiles sprite 20 across the span. The last tile is pulled left so it ends exactly at
			// right: with a span of 130 and a step of 40, the fourth tile moves from +120 to +90.
			for (int x = left; x < right; x += DrawUtil.layoutTable[20][3]) {
				int shift = 0;
				if (x + DrawUtil.layoutTable[20][3] > right) {
					shift = -(x + DrawUtil.layoutTable[20][3] - right);
				}
				DrawUtil.drawSprite(20, x + shift, 0, 0, 0);
			}
			DrawUtil.drawSprite(19, 60 - DrawUtil.layoutTable[19][3] + DrawUtil.layoutTable[19][5], 0, 0, 0);
			DrawUtil.drawSprite(19, 180 + DrawUtil.layoutTable[19][3] - DrawUtil.layoutTable[19][5], 0, 0, 2);
			if ((flags & 8) != 0) {
				DrawUtil.drawSprite(2, 120, rowY, 0, cheatOn ? 3 : 0);
			}
		}
		if ((flags & 0x40) != 0) {
			// Fills the same column as the tiled variant with a solid colour instead.
			graphics.setColor(1852825);
			graphics.fillRect(60 - DrawUtil.layoutTable[19][5], 0, 120 + (DrawUtil.layoutTable[19][5] << 1), 320);
			DrawUtil.drawSprite(19, 60 - DrawUtil.layoutTable[19][3] + DrawUtil.layoutTable[19][5], 0, 0, 0);
			DrawUtil.drawSprite(19, 180 + DrawUtil.layoutTable[19][3] - DrawUtil.layoutTable[19][5], 0, 0, 2);
			if ((flags & 8) != 0) {
				DrawUtil.drawSprite(2, 120, rowY, 0, cheatOn ? 3 : 0);
			}
		}
	}

	public static void paintScreen(Graphics graphics) {
		// Draws the current state. The cases mirror handleInput, and most end with drawSoftKeys.
		switch (GameLoop.state) {
		case 59: {
			int index;
			// The phase is stateUpdates / 30, clamped to the last colour. Earlier phases centre
			// their sprite at (120, 160); the last one is drawn at the origin.
			if ((index = GameLoop.stateUpdates / 30) >= bgColors.length) {
				index = bgColors.length - 1;
			}
			graphics.setColor(bgColors[index]);
			graphics.fillRect(0, 0, 240, 320);
			if (index < bgColors.length - 1) {
				DrawUtil.drawSprite(splashSprites[index], 120, 160, 0, 0);
				return;
			}
			DrawUtil.drawSprite(splashSprites[index], 0, 0, 0, 0);
			return;
		}

		case 60:
			drawEffects(graphics, 41);
			ReelPicker.paint(graphics);
			GameLoop.drawSoftKeys(9, -1);
			return;

		case 62:
			// Painting the main menu resets both page positions, then falls through to the shared
			// menu drawing.
			helpPage = 0;
			controlsPage = 0;
		case 63:
		case 64:
		case 68:
		case 69:
		case 71:
		case 73:
		case 75:
		case 82:
			drawEffects(graphics, 74);
			drawMessage(graphics);
			ReelPicker.paint(graphics);
			// The main menu is the only one of these screens without the second soft key.
			if (GameLoop.state == 62) {
				GameLoop.drawSoftKeys(9, -1);
				return;
			}
			GameLoop.drawSoftKeys(9, 10);
			return;

		case 66: {
			drawEffects(graphics, 29);
			int y = helpTextY;
			for (int idx = 0; idx < helpPages[helpPage].length; idx++) {
				// The text column is shifted right of centre by a quarter of layoutTable[20][3].
				DrawUtil.drawText(graphics, 0, GameLoop.langTertiary[helpPages[helpPage][idx]], 120 + (DrawUtil.layoutTable[20][3] >> 2), y, 2, 17, -1);
				y += DrawUtil.metrics[0];
			}
			DrawUtil.drawText(graphics, 0, (helpPage + 1) + "/" + helpPages.length, 120, 319, 2, 64, -1);
			if (cheatOn) {
				DrawUtil.drawText(graphics, 1, "CHEAT OK!!!", 1, 1, 1, 20, -1);
			}
			arrowLeftX = 90;
			arrowLeftY = 320 - (DrawUtil.sizes[0] >> 1);
			// Arrows blink off one frame in four and appear only when a page exists in that
			// direction.
			if (helpPage > 0 && (GameLoop.frameCounter & 3) >= 1) {
				DrawUtil.drawSprite(16, arrowLeftX + 15, arrowLeftY, 0, 0);
			}
			arrowRightX = 150;
			arrowRightY = 320 - (DrawUtil.sizes[0] >> 1);
			if (helpPage < helpPages.length - 1 && (GameLoop.frameCounter & 3) >= 1) {
				DrawUtil.drawSprite(17, arrowRightX + 5, arrowRightY, 0, 0);
			}
			GameLoop.drawSoftKeys(-1, 10);
			return;
		}

		case 67:
			drawEffects(graphics, 29);
			DrawUtil.drawWrapped(graphics, controlsPages[controlsPage], GameLoop.langTertiary, controlsAligns[controlsPage], DrawUtil.layoutTable[20][3] - 1,
					controlsY, 240 - DrawUtil.layoutTable[20][3] - 10, 0, 2, controlsLineHeight, 20, -1, false, true);
			DrawUtil.drawText(graphics, 0, (controlsPage + 1) + "/" + controlsPages.length, 120, 319, 2, 65, -1);
			arrowLeftX = 90;
			arrowLeftY = 320 - (DrawUtil.sizes[0] >> 1);
			if (controlsPage > 0 && (GameLoop.frameCounter & 3) >= 1) {
				DrawUtil.drawSprite(16, arrowLeftX, arrowLeftY, 0, 0);
			}
			arrowRightX = 150;
			arrowRightY = 320 - (DrawUtil.sizes[0] >> 1);
			if (controlsPage < controlsPageCount - 1 && (GameLoop.frameCounter & 3) >= 1) {
				DrawUtil.drawSprite(17, arrowRightX, arrowRightY, 0, 0);
			}
			GameLoop.drawSoftKeys(-1, 10);
			return;

		case 70: {
			drawEffects(graphics, 5);
			if (AchievementScreen.columnWidth > 1) {
				for (int idx = 0; idx < AchievementScreen.columnWidth; idx++) {
					// The small tiles share the row. With 3 players, the step is 180 / 4 + 4 = 49,
					// so x is 105, 154 and 203.
					int slotX = 56 + (180 / (AchievementScreen.columnWidth + 1) + 4) * (idx + 1);
					// "?" hides the current and later players, except during the final wipe
					// (wordTimer below 100). The current player's tile is also shown once that
					// player is in the letter phase.
					if (idx >= wordIndex && (!GameLoop.wipeOutActive || wordTimer >= 100) && (idx != wordIndex || inputActive)) {
						DrawUtil.drawText(graphics, 2, "?", slotX + 1, smallTileY + 1, 0, 3, -1);
					} else {
						DrawUtil.drawSpriteTinted(21 + AchievementScreen.hitTimes[idx], slotX + 1, smallTileY + 1, 128, 128, 255, 0);
					}
					graphics.setColor(9868950);
					// The current player's frame flashes white for 5 of every 10 frames.
					if (idx == wordIndex && GameLoop.frameCounter % 10 < 5) {
						graphics.setColor(16777215);
					}
					graphics.drawRect(slotX - (gridSize >> 2), smallTileY - (gridSize >> 2), gridSize >> 1, gridSize >> 1);
					if (idx < wordIndex || (GameLoop.wipeOutActive && wordTimer < 100)) {
						DrawUtil.drawText(graphics, 0, enteredWords[idx], slotX, smallTileY + (gridSize >> 2) + 3, 1, 17, -1);
					}
				}
			}
			drawShadowBox(graphics, 150, 160, gridSize);
			DrawUtil.drawSprite(21 + AchievementScreen.hitTimes[wordIndex], 150, 160, 0, 0);
			// The selectors blink on odd countdown values. shakeOffset is moved one step toward 0
			// here, so the kick fades over frames.
			if (inputActive && (wordTimer & 1) == 0) {
				int upperShift = 0;
				int lowerShift = 0;
				if (shakeOffset < 0) {
					upperShift = shakeOffset++;
				}
				if (shakeOffset > 0) {
					lowerShift = shakeOffset--;
				}
				ReelPicker.drawSelector(graphics, 150, 160 - (gridSize >> 1) - 20 + upperShift, gridSize - (gridSize >> 2) - upperShift, 2);
				ReelPicker.drawSelector(graphics, 150, 160 + (gridSize >> 1) + 20 + lowerShift, gridSize - (gridSize >> 2) + lowerShift, 3);
			}
			// The letter phase covers the panel with a black band and a labelled dialog box.
			if (!inputActive) {
				graphics.setColor(0);
				graphics.fillRect(0, panelTop, 240, panelHeight);
				graphics.setColor(9868950);
				graphics.fillRect(0, panelTop - 1, 240, 1);
				graphics.fillRect(0, panelTop + panelHeight, 240, 1);
				drawDialogBox(graphics, 150, panelTop, 144, DrawUtil.metrics[1], GameLoop.langSecondary[17]);
			}
			for (int idx = 0; idx < 4; idx++) {
				// In the letter phase, the letters blink during the countdown. The slot cursor
				// shows only when idle, on 2 of every 4 frames.
				if (inputActive || (wordTimer & 1) != 1) {
					DrawUtil.drawText(graphics, 2, letterTable[letterCodes[idx]], 114 + idx * 24, wordY, 0, 3, -1);
				}
				if ((GameLoop.frameCounter & 3) < 2 && idx == cursorIndex && !inputActive && wordTimer == 0) {
					DrawUtil.drawSprite(14, 114 + idx * 24 - 1, wordY - (DrawUtil.metrics[2] >> 1), 0, 0);
					DrawUtil.drawSprite(15, 114 + idx * 24 - 1, wordY - 1 + (DrawUtil.metrics[2] >> 1), 0, 0);
				}
			}
			// The frame overlays are drawn last so they sit above the tiles and letters.
			drawEffects(graphics, 24);
			// An invalid name hides the confirm soft key and shows the warning under the panel.
			if (!hasLetters && !inputActive) {
				GameLoop.drawSoftKeys(-1, 10);
				DrawUtil.drawText(graphics, 0, GameLoop.langSecondary[72], 144, panelTop + panelHeight + DrawUtil.metrics[0], 1, 3, -1);
				return;
			}
			GameLoop.drawSoftKeys(12, 10);
			return;
		}

		case 76: {
			// Hard mode reads pages 8..15 of both the score tables and titleTextIds. The header
			// sprite is shifted by 2 instead.
			byte pairOffset = (byte) (hardMode ? 8 : 0);
			drawEffects(graphics, 3);
			DrawUtil.drawText(graphics, 2, GameLoop.langSecondary[34], 120, bodyY - 1, 0, 65, -1);
			DrawUtil.drawText(graphics, 0, "-" + GameLoop.langSecondary[hardMode ? 1 : 0] + "-", 120, bodyY + 1, 1, 17, -1);
			AchievementScreen.drawPanel(graphics, 15, headerEnd, 210, headerHeight);
			DrawUtil.drawSprite(152 + tablePage + (hardMode ? 2 : 0), 30 + (headerHeight >> 1), headerEnd + (headerHeight >> 1), 0, 0);
			DrawUtil.drawText(graphics, 0,
					GameLoop.langPrimary[AchievementScreen.titleTextIds[tablePage + pairOffset][0]] + " "
					+ GameLoop.langPrimary[AchievementScreen.titleTextIds[tablePage + pairOffset][1]],
					209, headerEnd + (headerHeight >> 1), 1, 10, -1);
			if ((GameLoop.frameCounter & 3) >= 1) {
				arrowLeftX = 26;
				arrowLeftY = headerEnd + (headerHeight >> 1);
				arrowRightX = 214;
				arrowRightY = headerEnd + (headerHeight >> 1);
				DrawUtil.drawSprite(16, arrowLeftX, arrowLeftY, 0, 0);
				DrawUtil.drawSprite(17, arrowRightX, arrowRightY, 0, 0);
			}
			AchievementScreen.drawPanel(graphics, 15, tableY, 210, tableHeight);
			int markTint = 256;
			int barSize;
			// The bar is capped at rowSpacing - 10, and the mark tint is scaled by the same ratio
			// out of 256. For example, with a base of 60 and a rowSpacing of 50, the bar is 40 and
			// the tint 256 * 40 / 60 = 170. At full size the mark is drawn untinted.
			if ((barSize = barBaseSize) > rowSpacing - 10) {
				markTint = 256 * (rowSpacing - 10) / barSize;
				barSize = rowSpacing - 10;
			}
			for (int idx = 0; idx < 3; idx++) {
				int offsetX;
				if ((idx & 1) == 0) {
					offsetX = rowOffset;
				} else {
					offsetX = -rowOffset;
				}
				int rowCenterY = tableY + idx * rowSpacing + (rowSpacing >> 1);
				DrawUtil.drawText(graphics, 1, String.valueOf(rowScores[tablePage + pairOffset][idx]), 210 + offsetX, rowCenterY, 0, 10, -1);
				DrawUtil.drawText(graphics, 1, rowTexts[tablePage + pairOffset][idx], 30 + offsetX + barSize + 4, rowCenterY, 0, 6, -1);
				DrawUtil.drawBar(graphics, 30 + offsetX, rowCenterY - (barSize >> 1), barSize, barSize, 48, 0, 160, 16, 8, 80, 8);
				if (rowMarks[tablePage + pairOffset][idx] != -1) {
					if (markTint == 256) {
						DrawUtil.drawSprite(27 + rowMarks[tablePage + pairOffset][idx], 30 + offsetX + (barSize >> 1), rowCenterY, 0, 0);
					} else {
						DrawUtil.drawSpriteTinted(27 + rowMarks[tablePage + pairOffset][idx], 30 + offsetX + (barSize >> 1), rowCenterY, markTint, markTint, 255, 0);
					}
				}
				graphics.setColor(16777215);
				graphics.drawRect(30 + offsetX, rowCenterY - (barSize >> 1), barSize - 1, barSize - 1);
			}
			GameLoop.drawSoftKeys(-1, 10);
			return;
		}

		case 77: {
			drawEffects(graphics, 5);
			DrawUtil.drawText(graphics, 2, GameLoop.langSecondary[49], 120, bodyY - 1, 0, 65, -1);
			AchievementScreen.drawPanel(graphics, 15, 40, 210, 240);
			for (int idx = 0; idx < 2; idx++) {
				// Two challenges per page. Titles come from langSecondary[51 + 2 * page + i], the
				// done flag from index 2 * page + i, and the description from ten entries further
				// on; page 2 uses titles 55 and 56 and descriptions 65 and 66.
				int rowYPos = idx == 0 ? 40 + DrawUtil.metrics[0] : 160;
				short textIndex = (short) (51 + idx + challengeIndex * 2);
				DrawUtil.drawText(graphics, 0, GameLoop.langSecondary[textIndex], 30, rowYPos, 2, 518, -1);
				if (challengeDone[textIndex - 51]) {
					DrawUtil.drawText(graphics, 0, GameLoop.langSecondary[71], 210, rowYPos, 2, 10, -1);
				}
				DrawUtil.drawWrapped(graphics, new short[] { (short) (textIndex + 10) }, GameLoop.langSecondary, null, 30, rowYPos + DrawUtil.metrics[1], 180,
						0, 2, msgLineHeight, 6, -1, false, true);
			}
			int footerY = 280 - DrawUtil.metrics[0];
			// The arrows flank the page counter at half the measured width of "WWWW" either side
			// of centre.
			int measured = DrawUtil.measureText(0, "WWWW", 2);
			DrawUtil.drawText(graphics, 0, (challengeIndex + 1) + "/" + 5, 120, footerY, 2, 3, -1);
			if ((GameLoop.frameCounter & 3) >= 1) {
				arrowLeftX = 120 - (measured >> 1);
				arrowLeftY = footerY;
				arrowRightX = 120 + (measured >> 1);
				arrowRightY = footerY;
				DrawUtil.drawSprite(16, arrowLeftX, arrowLeftY, 0, 0);
				DrawUtil.drawSprite(17, arrowRightX, arrowRightY, 0, 0);
			}
			GameLoop.drawSoftKeys(-1, 10);
			return;
		}

		case 78:
		case 79:
		case 80: {
			// Nothing is drawn while this state is about to jump to 81.
			if (Progress.mode == 1 && Progress.choice == 0) {
				return;
			}
			drawEffects(graphics, 6);
			// By default, the text starts high enough to fit DrawUtil.rowCount + 1 lines above the
			// bottom. A shown banner moves it to 240 plus one line.
			int textY = 320 - DrawUtil.metrics[0] * (DrawUtil.rowCount + 1);
			if (Progress.mode == 1) {
				if (Progress.bannerShown) {
					DrawUtil.drawSprite(200, 0, 160 - ((Image) DrawUtil.images[57][0]).getHeight() / 2, 0, 0);
					textY = 240 + DrawUtil.metrics[0];
				}
				DrawUtil.drawWrapped(graphics, new short[] { 3, 4 }, Progress.labels, null, 120, textY, 228, 0,
						2, DrawUtil.metrics[0], 3, -1, false, true);
			} else {
				// Shows sprite 197 + choiceIndex, centred vertically using the height of the
				// matching image in DrawUtil.images.
				DrawUtil.drawSprite(197 + choiceIndex, 0, 160 - ((Image) DrawUtil.images[57 + choiceIndex][0]).getHeight() / 2, 0, 0);
				int counterY = 320 - DrawUtil.sizes[0] + 1;
				DrawUtil.drawText(graphics, 0, (choiceIndex + 1) + "/" + (choiceMax + 1), 120, counterY, 2, 3, -1);
				arrowLeftX = 90;
				arrowLeftY = counterY;
				if (choiceIndex > 0 && (GameLoop.frameCounter & 3) >= 1) {
					DrawUtil.drawSprite(16, arrowLeftX, arrowLeftY, 0, 0);
				}
				arrowRightX = 150;
				arrowRightY = counterY;
				if (choiceIndex < choiceMax && (GameLoop.frameCounter & 3) >= 1) {
					DrawUtil.drawSprite(17, arrowRightX, arrowRightY, 0, 0);
				}
			}
			AchievementScreen.drawPanel(graphics, 15, 3, 210, DrawUtil.metrics[0]);
			DrawUtil.drawText(graphics, 0, Progress.labels[1], 120, (DrawUtil.metrics[0] >> 1) + 3, 2, 3, -1);
			if (Progress.branch == 1) {
				if (Progress.choice == 1) {
					GameLoop.drawSoftKeys(-1, 10);
					return;
				}
				GameLoop.drawSoftKeys(9, 10);
				return;
			}
			GameLoop.drawSoftKeys(9, -1);
			return;
		}

		case 81: {
			drawEffects(graphics, 6);
			AchievementScreen.drawPanel(graphics, 15, 3, 210, DrawUtil.metrics[0]);
			DrawUtil.drawText(graphics, 0, Progress.labels[1], 120, (DrawUtil.metrics[0] >> 1) + 3, 2, 3, -1);
			AchievementScreen.drawPanel(graphics, -5, DrawUtil.metrics[0] << 1, 250, DrawUtil.metrics[0] * (DrawUtil.rowCount + 1));
			short[] layoutIndices = { 0 };
			// Layout 0 adds label 2 beneath label 0.
			if (Progress.layout == 0) {
				layoutIndices = new short[2];
				layoutIndices[0] = 0;
				layoutIndices[1] = 2;
			}
			DrawUtil.drawWrapped(graphics, layoutIndices, Progress.labels, null, 120, DrawUtil.metrics[0] * 3, 200, 0, 1,
					DrawUtil.metrics[0], 3, -1, false, true);
			ReelPicker.paint(graphics);
			if (Progress.branch == 1) {
				GameLoop.drawSoftKeys(9, 10);
				return;
			}
			GameLoop.drawSoftKeys(9, -1);
			return;
		}

		case 83: {
			drawEffects(graphics, 29);
			int shade = 0;
			if (!wordSolved[AchievementScreen.colIndex]) {
				// Unsolved entries add bit 256 to the drawText flags, show langSecondary[44] and
				// lose the confirm soft key.
				shade = 256;
			}
			graphics.setColor(0);
			graphics.fillRect(0, dialogTop, 240, dialogHeight);
			graphics.setColor(9868950);
			graphics.fillRect(0, dialogTop - 1, 240, 1);
			graphics.fillRect(0, dialogTop + dialogHeight, 240, 1);
			drawDialogBox(graphics, 120, dialogTop, 210, DrawUtil.metrics[1], GameLoop.langSecondary[42]);
			String pairText = GameLoop.langPrimary[AchievementScreen.titleTextIds[AchievementScreen.colIndex][0]] + " "
					+ GameLoop.langPrimary[AchievementScreen.titleTextIds[AchievementScreen.colIndex][1]];
			DrawUtil.drawText(graphics, 1, pairText, 120, 160, 0, 3 | shade, -1);
			if ((GameLoop.frameCounter & 3) >= 1) {
				// The arrows sit 15 pixels outside the measured width of the pair text.
				arrowLeftX = 120 - (DrawUtil.measureText(1, pairText, 0) >> 1) - 15;
				arrowLeftY = 160;
				arrowRightX = 120 + (DrawUtil.measureText(1, pairText, 0) >> 1) + 15;
				arrowRightY = 160;
				DrawUtil.drawSprite(16, arrowLeftX, arrowLeftY, 0, 0);
				DrawUtil.drawSprite(17, arrowRightX, arrowRightY, 0, 0);
			}
			if (!wordSolved[AchievementScreen.colIndex]) {
				DrawUtil.drawText(graphics, 0, GameLoop.langSecondary[44], 237, dialogTop + dialogHeight - 2, 2, 72, -1);
			}
			if (wordSolved[AchievementScreen.colIndex]) {
				GameLoop.drawSoftKeys(9, 10);
				return;
			}
			GameLoop.drawSoftKeys(-1, 10);
			return;
		}

		case 84:
			drawEffects(graphics, 29);
			// Lines appear one per update while sequenceUpdates exceeds their index.
			for (int idx = 0; idx < helpPages[sequencePage].length && sequenceUpdates > idx; idx++) {
				DrawUtil.drawText(graphics, 0, GameLoop.langTertiary[helpPages[sequencePage][idx]], 85, (idx + 1) * DrawUtil.metrics[0], 2, 80, -1);
			}
			GameLoop.drawSoftKeys(12, 10);
			return;

		case 85:
			drawEffects(graphics, 45);
			DrawUtil.drawText(graphics, 1, GameLoop.langSecondary[32], 120, 159, 0, 3, -1);
			GameLoop.drawSoftKeys(9, -1);
			break;

		default:
			break;
		}
	}

	private static void drawDialogBox(Graphics graphics, int centerX, int centerY, int width, int height, String text) {
		// Draws a band height + 6 tall centred on the point, with a rounded fill inset 12 pixels.
		// The 1-pixel lines above and below fade from frame to fill in 19 steps of width / 20: the
		// top line from left to right, the bottom from right to left. Optional text is centred on
		// top.
		int frameColor = 9868950;
		int fillColor = 1052688;
		int left = centerX - width / 2;
		int top = centerY - height / 2;
		graphics.setColor(frameColor);
		graphics.fillRect(left, top - 3, width, height + 6);
		graphics.setColor(fillColor);
		graphics.fillRoundRect(left + 12, top, width - 24, height, 3, 3);
		graphics.fillRect(left + 1, top - 3 - 1, width - 2, 1);
		graphics.fillRect(left + 1, top + 3 + height, width - 2, 1);
		for (int step = 0; step < 19; step++) {
			graphics.setColor(DrawUtil.blendColor(frameColor, fillColor, step * 12));
			graphics.fillRect(left + 1 + width / 20 * step, top - 3 - 1, width / 20, 1);
			graphics.fillRect(left + width - 1 - width / 20 * (step + 1), top + 3 + height, width / 20, 1);
		}
		if (text != null) {
			DrawUtil.drawText(graphics, 1, text, centerX, centerY + 1, 0, 3, -1);
		}
	}

	private static void drawMessage(Graphics graphics) {
		// Nothing is drawn unless showMenu or handleInput set messageLines[0].
		if (messageLines[0] != null) {
			graphics.setColor(55, 40, 75);
			graphics.fillRect(0, messageY, 240, messageHeight);
			graphics.setColor(128, 100, 167);
			graphics.fillRect(0, messageY, 240, 1);
			graphics.fillRect(0, messageY + messageHeight - 1, 240, 1);
			// Centres DrawUtil.rowCount lines in the strip. For example, a height of 34, line
			// height 16 and 2 lines give messageY + (16 + 34) / 2 - 16 = messageY + 9.
			int textY = messageY + (msgLineHeight + messageHeight >> 1) - msgLineHeight * DrawUtil.rowCount / 2;
			DrawUtil.drawWrapped(graphics, messageHolder, messageLines, null, 120, textY, 230, 1, 0,
					msgLineHeight, 3, -1, false, true);
		}
	}

	private static void drawShadowBox(Graphics graphics, int centerX, int centerY, int size) {
		// The outer square is size plus a tenth (66 for a size of 60), with a one-pixel darker
		// border. The inner square is split into ten horizontal bands that darken from grey 140 by
		// 8 per band.
		int tenth = size / 10;
		graphics.setColor(200, 200, 200);
		graphics.fillRect(centerX - (size + tenth >> 1), centerY - (size + tenth >> 1), size + tenth, size + tenth);
		graphics.setColor(150, 150, 150);
		graphics.fillRect(centerX - (size + tenth >> 1) - 1, centerY - (size + tenth >> 1), 1, size + tenth);
		graphics.fillRect(centerX + (size + tenth >> 1) + 0, centerY - (size + tenth >> 1), 1, size + tenth);
		graphics.fillRect(centerX - (size + tenth >> 1), centerY - (size + tenth >> 1) - 1, size + tenth, 1);
		graphics.fillRect(centerX - (size + tenth >> 1), centerY + (size + tenth >> 1), size + tenth, 1);
		for (int band = 0; band < 10; band++) {
			graphics.setColor(140 - (band << 3), 140 - (band << 3), 140 - (band << 3));
			graphics.fillRect(centerX - (size >> 1), centerY - (size >> 1) + size * band / 10, size, size / 10 + 1);
		}
	}

	/**
	 * Unlocks every entry (cheat code).
	 */
	private static void unlockAll() {
		// Sets cheatOn, which also stops the sequence check in state 66, after saving with
		// Progress.save(1).
		for (int idx = 0; idx < wordSolved.length; idx++) {
			wordSolved[idx] = true;
		}
		Progress.save(1);
		cheatOn = true;
	}

	// ================================================================
	// Asset loading
	// ================================================================

	private static void restartScreenSound() {
		// This only restarts sound. Menu states play sound 1 when
		// AudioPlayer.currentClip is null, and name entry plays sound 2 when
		// SoundManager.players[2] is null.
		switch (GameLoop.state) {
		case 62:
		case 63:
		case 64:
		case 66:
		case 67:
		case 68:
		case 69:
		case 71:
		case 73:
		case 75:
		case 76:
		case 77:
		case 78:
		case 79:
		case 80:
		case 81:
		case 82:
		case 83:
			if (AudioPlayer.currentClip == null) {
				SoundManager.reset();
				SoundManager.playSound((byte) 1);
				return;
			}
			break;

		case 70:
			if (SoundManager.players[2] == null) {
				SoundManager.reset();
				SoundManager.playSound((byte) 2);
			}
			break;

		default:
			break;
		}
	}
}
