/*
 * Drives the game's front-end screens from one shared state number, GameLoop.state. advanceScene
 * prepares the state just entered, handleInput runs that state's per-tick key and popup logic and
 * requests the next state through GameLoop.setNextState, and paintScene draws it. The three
 * methods share data only through static fields. For example, the popup rows and target states
 * that setupMenu builds during advanceScene are what handleInput indexes on confirm, and the
 * text-box position it computes is what paintScene draws. Static code tables supply popup rows and
 * page contents, and layout constants are derived once from Renderer font and sprite metrics.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Holds only static state and helpers; creating an instance does nothing beyond the constructor's
 * frame-rate call.
 */
public final class GameData {

    /**
     * Values of GameLoop.state that the switches below handle by name; states 82 and 85 are also
     * handled, but as bare numbers.
     */
    private static final int STATE_LOGO = 59;

    private static final int STATE_INTRO = 60;

    private static final int STATE_MENU = 62;

    private static final int STATE_SELECT_LEVEL = 63;

    private static final int STATE_EXIT = 64;

    private static final int STATE_INIT = 65;

    private static final int STATE_PREVIEW = 66;

    private static final int STATE_SHOW_LEVEL = 67;

    private static final int STATE_ENTER_NAME = 69;

    private static final int STATE_SHOW_NAME = 70;

    private static final int STATE_RESUME = 71;

    private static final int STATE_RANKINGS = 76;

    private static final int STATE_CHOOSE_STAGE = 83;

    private static final int STATE_TUTORIAL = 84;

    /**
     * Main-menu rows as code arrays, one per popup entry; setupMenu copies rows 0 to 5 in order
     * and drops row 2 when _hasExtraLevel is false.
     */
    public static final byte[][] menuCodes = {
        {41},
        {48},
        {2},
        {3},
        {4},
        {5},
        {39}
    };

    /**
     * Target state for each main-menu row, index-aligned with menuCodes: 76 is STATE_RANKINGS, 63
     * STATE_SELECT_LEVEL, 67 STATE_SHOW_LEVEL, 66 STATE_PREVIEW and 64 STATE_EXIT. Entry 0 is
     * not read on confirm, because handleInput handles row 0 separately.
     */
    public static final byte[] nextSceneIds = {
        82, 76, 63, 67, 66, 64
    };

    /**
     * Level-select rows; setupMenu shows only row 1, and only when GameScreen2.hidden is true.
     */
    public static final byte[][] levelCodes = {
        {11, 12, 13, 14},
        {15, 16}
    };

    /**
     * Targets for the level-select rows; a value of -1 makes handleInput ignore the confirm, so
     * the popup stays open.
     */
    public static final byte[] levelNextIds = {
        -1, -1
    };

    /**
     * Popup rows for STATE_ENTER_NAME. Either confirmed row starts a fade-out; afterwards row 0
     * opens the name editor and row 1 goes straight to GameScreen.openMenu.
     */
    public static final byte[][] namePromptCodes = {
        {36},
        {35}
    };

    /**
     * Popup rows for STATE_EXIT: row 0 returns to the menu, and row 1 sets
     * GameLoop.exitRequested and GameLoop.loading.
     */
    public static final byte[][] exitCodes = {
        {8},
        {7}
    };

    /**
     * Popup rows for STATE_RESUME: row 0 sets _resumeSavedGame and calls GameScreen.openMenu, and
     * row 1 clears _resumeSavedGame and goes to STATE_ENTER_NAME.
     */
    public static final byte[][] resumeCodes = {
        {32},
        {33}
    };

    /**
     * Rows handed to Popup.setup by setupMenu. The array has codes.length slots, but in the main
     * menu only the first count of them are filled.
     */
    public static byte[][] popupItems;

    /**
     * Target states index-aligned with popupItems, read by handleInput when a row is confirmed.
     * Only the main menu and level select rebuild it; other states leave the previous contents.
     */
    public static byte[] popupTargets;

    /**
     * Sprite shown in each 30-update slice of the logo screen; with three entries, handleInput
     * leaves STATE_LOGO after 90 updates.
     */
    public static final int[] logoSprites = {
        1, 0, 2
    };

    /**
     * Background colour for each logo slice, indexed the same way as logoSprites.
     */
    public static final int[] logoColors = {
        0x000000, 0x000000, 0x222266
    };

    /**
     * Arrow positions are rewritten during painting just before sprites 16 and 17 are drawn at
     * them, so they hold the spot of the last arrows drawn.
     */
    public static int arrowLeftX;

    public static int arrowLeftY;

    public static int arrowRightX;

    public static int arrowRightY;

    /**
     * Pages of dataStrings indices, one index per text line. STATE_PREVIEW pages through these
     * rows with _pageIndex, and STATE_TUTORIAL walks the same rows with _tutorialIndex.
     */
    public static final short[][] previewPages = {
        {1, 2, 3},
        {1, 2, 8, 12, 13},
        {4, 66, 16, 17, 11},
        {6, 7},
        {5, 9, 0, 7, 10},
        {14, 15, 12, 13, 11},

        {18, 0, 19, 20, 21, 22, 23},
        {18, 0, 33, 34, 35, 36, 37},
        {18, 0, 39, 40, 41, 42, 43},
        {18, 0, 39, 44, 45, 46, 47},
        {24, 0, 25, 26, 0, 27, 28},
        {24, 0, 29, 30, 0, 31, 32},

        {48, 49}
    };

    /**
     * Thirteen pages; this bounds both _pageIndex and _tutorialIndex.
     */
    public static final int pageCount = previewPages.length;

    /**
     * Current preview page, from 0 to pageCount - 1. paintScene zeroes it whenever the main menu
     * is drawn.
     */
    public static int _pageIndex;

    /**
     * Y coordinate of the first preview line, chosen so the page is centred in the 160-pixel
     * height: with 5 lines and a lineHeight of 10 it is (160 - 50) / 2 = 55.
     */
    public static int _previewY;

    /**
     * Info pages for STATE_SHOW_LEVEL. Each is a list of dataStrings indices that
     * Renderer.wrapText and drawWrappedText lay out as one wrapped block.
     */
    public static final short[][] levelPages = {
        {50, 0, 51},
        {50, 0, 52},
        {50, 0, 53},
        {56, 0, 57, 0, 58},
        {59, 0, 60, 0, 61},
        {59, 0, 62, 0, 63},
        {64, 0, 65}
    };

    /**
     * Seven pages; this bounds _levelIndex.
     */
    public static final int levelPageCount = levelPages.length;

    /**
     * Metric of font 0, used throughout as the vertical step between text lines.
     */
    public static final int lineHeight = Renderer.fontMaxWidth[0];

    /**
     * Current STATE_SHOW_LEVEL page; reset to 0 whenever the main menu is painted.
     */
    public static int _levelIndex;

    /**
     * Y coordinate of the wrapped block, centred between contentTop and 150: with contentTop 12, 4
     * lines and lineHeight 10 it is 12 + (150 - 40 - 12) / 2 = 61.
     */
    public static int _levelTextY;

    /**
     * Y at which drawBackdrop places sprite 2: 8 pixels plus that sprite's spriteDefs[2][6] value.
     * Popups start a further spriteDefs[2][6] plus font 2's baseline below it.
     */
    public static final int titleY = 8 + Renderer.spriteDefs[2][6];

    /**
     * Twice font 1's metric, passed as the last Popup.setup argument for the level-select and
     * generic popups.
     */
    public static final int menuSpacing = Renderer.fontMaxWidth[1] << 1;

    /**
     * Gap left between a text box and the popup's first row, Popup.itemY0.
     */
    public static final int textBoxMargin = Renderer.fontMaxWidth[2];

    /**
     * Height given to each wrapped line of the popup message box.
     */
    public static final int textLineHeight = Renderer.fontMaxWidth[1];

    /**
     * Upper bound used when centring the STATE_SHOW_LEVEL text.
     */
    public static final int contentTop = Renderer.fontMaxWidth[2] + 0;

    /**
     * Header passed to setupMenu. When it is non-null, the box height comes from font 2 instead of
     * from a wrapped message.
     */
    public static String headerText;

    /**
     * One-entry index list for Renderer.wrapText. It only ever holds 0, pointing at
     * _messageLines[0] as its string table.
     */
    public static short[] _messageIds = new short[1];

    /**
     * String table for _messageIds. Its single entry is the popup message, and a null there tells
     * drawTextBox to draw nothing.
     */
    public static String[] _messageLines = new String[1];

    /**
     * Top and height of the message box, placed so its bottom sits textBoxMargin above
     * Popup.itemY0.
     */
    public static int contentY;

    /**
     * Recomputed whenever the message is rewrapped, as number of lines times textLineHeight.
     */
    public static int contentH;

    /**
     * Side of the square input box in the name editor, taken from sprite 20's definition; the
     * shadow box and the arrow lengths scale with it.
     */
    public static final int _inputBoxH = Renderer.spriteDefs[20][4];

    /**
     * The editor's box is centred on y 80, so 80 + _inputBoxH lies half a box height below its
     * lower edge.
     */
    public static final int _instrPanelY = 80 + _inputBoxH;

    public static final int _instrPanelH = Renderer.fontMaxWidth[2] << 1;

    /**
     * Baseline for the four name characters: the middle of the instruction panel plus half of font
     * 0's metric.
     */
    public static final int nameTextY = _instrPanelY + (_instrPanelH >> 1) + (Renderer.fontMaxWidth[0] >> 1);

    /**
     * Name editor phase: true while keys cycle GameScreen.paletteIndex, false while the four
     * characters are edited. Each countdown that runs out flips it.
     */
    public static boolean _choosingPalette;

    /**
     * Editor countdown, set to 10 on a confirm and decremented each tick, which makes the arrows
     * or characters blink. During the exit fade it is parked at 99 or 199, and handleInput's test
     * against 100 then picks the destination.
     */
    public static int _ticks;

    /**
     * Arrow nudge, set to plus or minus half of font 1's baseline on a palette change and moved
     * back toward 0 by one pixel per paint.
     */
    public static int _pixelOffset;

    /**
     * Whether the current name may be confirmed; it also selects soft key 12 in paintScene.
     */
    public static boolean _hasName;

    /**
     * Key-repeat counter for character changes, compared against _repeatDelay in handleInput.
     */
    public static int _repeatCount;

    public static int _repeatDelay = 5;

    /**
     * One-letter strings indexed by name code, filled in the static block.
     */
    public static final String[] _nameChars = new String[36];

    /**
     * The four name codes being edited, each from 0 to 35.
     */
    public static byte[] _nameCodes = new byte[4];

    /**
     * Name loaded into the editor each time STATE_ENTER_NAME is set up.
     */
    public static String defaultName = "PYR1";

    /**
     * Name as edited. It is converted to _nameCodes on entry and rebuilt from them when the editor
     * closes.
     */
    public static String _enteredName;

    /**
     * Stage-chooser band, twice font 2's metric in height and centred on y 80.
     */
    public static final int panelH = Renderer.fontMaxWidth[2] << 1;

    public static final int panelTop = 80 - (panelH >> 1);

    /**
     * Slot under the editing cursor, from 0 to 3. Keys 3 or 15 add 1 and keys 2 or 13 add 3, both
     * modulo 4, so slot 0 steps back to 3.
     */
    public static int _cursorPos;

    /**
     * When true, choosing the first main-menu row leads to STATE_RESUME instead of
     * STATE_ENTER_NAME.
     */
    public static boolean _savedGame;

    /**
     * Set by the STATE_RESUME popup: true for row 0, false for row 1 or for a fresh start from the
     * menu.
     */
    public static boolean _resumeSavedGame;

    /**
     * Rankings: five pages of three rows. The static block fills them with placeholders, and a
     * highScorePalettes value of -1 means no icon is drawn.
     */
    public static String[][] highScoreNames;

    public static int[][] highScores;

    public static int[][] highScorePalettes;

    public static int[][] highScoreExtras;

    /**
     * Ranking page shown, from 0 to 4; it also selects the GameScreen.stageLabelKeys row used for
     * the page title.
     */
    public static int _rankingPage;

    /**
     * Rankings layout chain: the title, then the stage label one font-0 line lower, then the table
     * 6 pixels and another line below that. The table reaches to one line above the bottom edge,
     * and each of its three rows gets a third of that height.
     */
    public static final int _rankTitleY = Renderer.fontMaxWidth[2];

    public static final int _rankStageY = _rankTitleY + Renderer.fontMaxWidth[0];

    public static final int _rankTableYStart = _rankStageY + 6 + Renderer.fontMaxWidth[0];

    public static final int _rankTotalH = 160 - _rankTableYStart - Renderer.fontMaxWidth[0];

    public static final int _rankItemH = _rankTotalH / 3;

    /**
     * Icon size from sprite 26's definition; paintScene shrinks it when it does not fit a row.
     */
    public static final int _rankIconSize = Renderer.spriteDefs[26][3];

    /**
     * Horizontal offset of the ranking rows, cut to two thirds each tick (9, 6, 4, 2, 1, 0). Even
     * rows move right by it and odd rows move left.
     */
    public static int _rankScrollOffset;

    public static final int marginTop = 8 + Renderer.fontMaxWidth[2];

    public static final int marginBottom = 8 + marginTop;

    /**
     * Per-stage flag indexed by GameScreen.levelNumber. A true entry lets the confirm keys call
     * GameScreen.openMenu and shows soft key 9.
     */
    public static boolean[] levelUnlocked = new boolean[5];

    /**
     * Tutorial page and the ticks spent on it. Lines appear one per tick, and the page advances
     * after 100 ticks.
     */
    public static int _tutorialIndex;

    public static int _tutorialTimer;

    public static boolean _showDebug = false;

    /**
     * Main-menu row to restore. It indexes the compacted popup, so it points at the same entry
     * only while _hasExtraLevel is unchanged.
     */
    public static int _menuSelection;

    /**
     * Whether main-menu row 2, targeting STATE_SELECT_LEVEL, is offered; decided during the
     * STATE_LOGO setup.
     */
    public static boolean _hasExtraLevel;

    /**
     * When false, setting up STATE_SHOW_NAME resets the editor. State 85 sets it on the way back
     * to STATE_SHOW_NAME, so the edit in progress is kept.
     */
    public static boolean _resumeNameEdit;

    static {
        // Name characters: codes 0-25 are A-Z, 26-35 are 0-9
        char[] chars = new char[1];
        // 65 and 48 are the character codes of 'A' and '0'. The one-element array can be reused
        // because new String(char[]) copies its contents.
        for (int i = 0; i < 26; i++) {
            chars[0] = (char) (65 + i);
            _nameChars[i] = new String(chars);
        }
        for (int i = 0; i < 10; i++) {
            chars[0] = (char) (48 + i);
            _nameChars[26 + i] = new String(chars);
        }

        // Placeholder rows: a four-character dash name, zero score and no icon.
        highScoreNames = new String[5][3];
        highScores = new int[5][3];
        highScorePalettes = new int[5][3];
        highScoreExtras = new int[5][3];
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 3; j++) {
                highScoreNames[i][j] = "-   ";
                highScores[i][j] = 0;
                highScorePalettes[i][j] = -1;
                highScoreExtras[i][j] = 0;
            }
        }
    }

    /**
     * Only asks GameLoop for 20 frames per second.
     */
    public GameData() {
        GameLoop.setFps(20);
    }

    /**
     * Prepares the state held in GameLoop.state. It clears all three fade flags first so no fade
     * carries over, then loads resources, builds the popup through setupMenu or resets that
     * state's counters. States that want a fade-in set fadeInActive again afterwards.
     */
    public static void advanceScene() {
        GameLoop.fadeInActive = false;
        GameLoop.fadeOutActive = false;
        GameLoop.fadeDone = false;

        switch (GameLoop.state) {
            case STATE_LOGO:

                // Two load passes: resources 5 and 6 load with showProgress off, then 6 to 9, 2, 0
                // and 1 load with it on.
                Renderer.clearLoaded();

                Renderer.markLoaded(5);

                Renderer.showProgress = false;

                Renderer.markLoaded(6);
                Renderer.loadMarked();

                Renderer.showProgress = true;

                Renderer.markLoaded(6);
                Renderer.markLoaded(7);
                Renderer.markLoaded(8);
                Renderer.markLoaded(9);
                Renderer.markLoaded(2);
                Renderer.markLoaded(0);
                Renderer.markLoaded(1);
                Renderer.loadMarked();
                GameScreen2.unhide();
                // _hasExtraLevel stays true only if GameScreen2.hidden is still true after unhide.
                // The literal's length test always holds, so a false hidden clears the flag and
                // returns before the break.
                _hasExtraLevel = true;
                if (!GameScreen2.hidden && "EN".length() == 2) {
                    _hasExtraLevel = false;
                    return;
                }

                break;

            case STATE_MENU:
                // Fades in only when coming back from the name editor, the loader or the rankings.
                if (GameLoop.prevState == STATE_SHOW_NAME || GameLoop.prevState == STATE_INIT ||
                    GameLoop.prevState == STATE_RANKINGS) {
                    GameLoop.fadeInActive = true;
                }
                setupMenu(menuCodes, null, null);
                Popup.selectedIndex = _menuSelection;
                return;

            case STATE_SELECT_LEVEL:
                // Level select uses text 2 as its header.
                setupMenu(levelCodes, GameLoop.textStrings[2], null);
                return;

            case STATE_EXIT:
                headerText = GameLoop.textStrings[6];
                contentH = 0 + Renderer.fontMaxWidth[2];
                contentY = 0;
                Renderer.textWidth(2, headerText, 0);
                setupMenu(exitCodes, null, GameLoop.textStrings[31]);
                return;

            case STATE_INIT:
                // Only the first pass after the logo loads the string tables, running System.gc
                // after each one, and appends the MIDlet-Version application property to
                // dataStrings[3].
                if (GameLoop.prevState == STATE_LOGO) {
                    Effects.loadStrings(0, GameLoop.lngStrings, null);
                    System.gc();
                    Effects.loadStrings(2, GameLoop.dataStrings, null);
                    System.gc();
                    StringBuffer s = new StringBuffer();
                    String[] dataStrings = GameLoop.dataStrings;
                    dataStrings[3] = s.append(dataStrings[3]).
                                     append(Buzz.instance.getAppProperty("MIDlet-Version")).
                                     toString();
                }
                Renderer.clearLoaded();

                Renderer.markLoaded(5);
                Renderer.markLoaded(6);
                Renderer.markLoaded(7);
                Renderer.markLoaded(8);
                Renderer.markLoaded(9);
                Renderer.markLoaded(2);
                Renderer.markLoaded(11);
                Renderer.markLoaded(13);
                Renderer.loadMarked();

                // Effects slots 0 to 2 are released only on that first pass, after the marked
                // resources have loaded.
                if (GameLoop.prevState == STATE_LOGO) {
                    Effects.release(0);
                    Effects.release(1);
                    Effects.release(2);
                }

                // Resetting the saved row makes the menu open on its first row after this state.
                _menuSelection = 0;
                GameScreen.menuState = 0;
                // Coming from state 50 shows the tutorial first; every other source goes straight
                // to the menu.
                if (GameLoop.prevState == 50) {
                    GameLoop.setNextState(STATE_TUTORIAL);
                    return;
                }
                GameLoop.setNextState(STATE_MENU);
                return;

            case STATE_PREVIEW:
                // Centres the current preview page vertically.
                _previewY = (160 - previewPages[_pageIndex].length * lineHeight) / 2;
                return;

            case STATE_SHOW_LEVEL: {
                // The result of wrapText is used as a line count. The wrap width is 128 minus
                // sprite 19's width field minus 10, the same width paintScene draws with.
                byte n = Renderer.wrapText(levelPages[_levelIndex], GameLoop.dataStrings, null,
                                           128 - Renderer.spriteDefs[19][3] - 10, 0, 1);
                _levelTextY = contentTop + 0 + (150 - n * lineHeight - contentTop - 0) / 2;
                return;
            }

            case STATE_ENTER_NAME:
                // Each visit restarts from defaultName.
                _enteredName = defaultName;

                setupMenu(namePromptCodes, GameLoop.textStrings[1], null);
                return;

            case STATE_SHOW_NAME:
                // Skipped when returning from state 85, so a half-edited name survives.
                if (!_resumeNameEdit) {
                    GameLoop.fadeInActive = true;

                    _hasName = true;
                    _choosingPalette = true;
                    _ticks = 0;
                    _pixelOffset = 0;
                    GameScreen.paletteIndex = 0;
                    _cursorPos = 0;
                    // Maps the name to codes. A position past the end or a space gives 35, a
                    // character below 'A' gives digit + 26, and anything else gives letter - 'A';
                    // for example "A1" becomes 0, 27, 35, 35.
                    for (int i = 0; i < 4; ++i) {
                        if (i >= _enteredName.length() ||
                            _enteredName.charAt(i) == ' ')
                            _nameCodes[i] = 35;

                        else if (_enteredName.charAt(i) < 'A')
                            _nameCodes[i] = (byte) (_enteredName.charAt(i) - '0' + 26);
                        else
                            _nameCodes[i] = (byte) (_enteredName.charAt(i) - 'A');
                    }
                }
                GameLoop.prevIndexA = 9;
                GameLoop.prevIndexA = 10;
                return;

            case STATE_RESUME:
                // The message starts as texts 27 and 30; handleInput swaps the second part as the
                // selection moves.
                setupMenu(resumeCodes, null,
                          new StringBuffer().append(
                                  GameLoop.textStrings[27]).append(
                                  GameLoop.textStrings[30]).toString());
                return;

            case STATE_RANKINGS:
                return;

            case STATE_CHOOSE_STAGE:
                // nextInt() % 6 lies in -5..5, so Math.abs yields a palette index from 0 to 5.
                GameScreen.paletteIndex = Math.abs(GameScreen2.random.nextInt() % 6);

                GameScreen.levelNumber = (byte) 0;
                return;

            case STATE_TUTORIAL:
                _tutorialIndex = 0;
                _tutorialTimer = 0;
                break;

            default:
                break;
        }
    }

    /**
     * Builds popupItems and popupTargets for the current state and lays out the popup with
     * Popup.setup, then places the text box above it. A header only sets contentY and contentH,
     * while a message is wrapped into _messageLines so that drawTextBox shows it. The switch reads
     * GameLoop.state, so the state must already be set when this runs.
     */
    private static void setupMenu(byte[][] codes, String header, String message) {
        int n = codes.length;

        switch (GameLoop.state) {
            case STATE_MENU: {
                // Copies rows 0 to 5 compactly. Without _hasExtraLevel, rows 3, 4 and 5 move up to
                // slots 2, 3 and 4, their targets move with them, and count ends at 5 instead of
                // 6.
                popupItems = new byte[codes.length][];
                popupTargets = new byte[nextSceneIds.length];
                int count = 0;
                popupItems[0] = codes[0];
                popupTargets[0] = nextSceneIds[0];
                count++;
                popupItems[1] = codes[1];
                popupTargets[1] = nextSceneIds[1];
                if (_hasExtraLevel) {
                    count++;
                    popupItems[2] = codes[2];
                    popupTargets[2] = nextSceneIds[2];
                }
                count++;
                popupItems[count] = codes[3];
                popupTargets[count] = nextSceneIds[3];
                count++;
                popupItems[count] = codes[4];
                popupTargets[count] = nextSceneIds[4];
                count++;
                popupItems[count] = codes[5];
                popupTargets[count] = nextSceneIds[5];
                count++;

                Popup.setup(popupItems, 64, 106, 0, count, 64, 132, 3, 3);

                Popup.headerVisible = true;

                break;
            }
            case STATE_SELECT_LEVEL: {
                popupItems = new byte[codes.length][];
                popupTargets = new byte[levelNextIds.length];
                int count = 0;
                // Only row 1 is offered, and only when GameScreen2.hidden is true; otherwise count
                // stays 0 and the popup has no rows.
                if (GameScreen2.hidden) {
                    popupItems[0] = codes[1];
                    popupTargets[0] = levelNextIds[1];
                    count++;
                }
                Popup.setup(popupItems, (short) 64,
                            (short) (titleY + Renderer.spriteDefs[2][6] + Renderer.fontBaseline[2]),
                            0, count, 3, 1, 0, menuSpacing);

                Popup.headerVisible = true;
                if (GameScreen2.hidden) {
                    // Row 0's option is set to 0 when GameScreen2.ready is true and to 1
                    // otherwise.
                    Popup.setOption(0, GameScreen2.ready ? 0 : 1);
                }
                break;
            }
            default:
                // Any other state shows every row and builds no target table.
                popupItems = new byte[codes.length][];
                for (int i = 0; i < n; i++) {
                    popupItems[i] = codes[i];
                }
                Popup.setup(popupItems, (short) 64,
                            (short) (titleY + Renderer.spriteDefs[2][6] + Renderer.fontBaseline[2]),
                            0, n, 3, 1, 0, menuSpacing);

                Popup.headerVisible = false;
                break;
        }

        // The message is cleared first so a header-only popup shows no text box.
        _messageLines[0] = null;
        headerText = header;

        if (headerText != null) {
            // The box is one font-2 line high and ends textBoxMargin above the first row.
            // _messageLines[0] stays null here, so drawTextBox skips it.
            int margin = Renderer.fontMaxWidth[2] + 0 + textBoxMargin;
            _messageLines[0] = null;
            contentH = 0 + Renderer.fontMaxWidth[2];
            contentY = Popup.itemY0 - margin;
            Renderer.textWidth(2, headerText, 0);
            return;
        }

        if (message != null) {
            headerText = null;
            _messageIds[0] = 0;
            _messageLines[0] = message;
            // Wrapped to 118 pixels in font 1. For example, a two-line message with textLineHeight
            // 8 gives contentH 16 and contentY = Popup.itemY0 - 16 - textBoxMargin.
            contentH = 0 + Renderer.wrapText(_messageIds, _messageLines, null, 118, 1, 0) * textLineHeight;
            int margin = contentH + textBoxMargin;
            contentY = Popup.itemY0 - margin;
        }
    }

    /**
     * Runs one tick of the current state's logic. It reads keys through GameScreen2.consumeKey and
     * the popup through Popup.update, updates this screen's fields and requests the next state
     * with GameLoop.setNextState. It relies on advanceScene having prepared the state, for
     * instance on popupTargets having been built for it.
     */
    public static void handleInput() {
        switch (GameLoop.state) {
            case STATE_LOGO:
                // Leaves the logo after 30 updates per logo sprite, 90 in all.
                if (GameLoop.updateCount >= 30 * logoSprites.length) {
                    GameLoop.setNextState(STATE_INIT);
                    return;
                }
                break;

            case STATE_MENU:
                Popup.update();

                if (Popup.confirmed) {
                    // Row 0 does not use popupTargets. It goes to STATE_RESUME when _savedGame is
                    // set; otherwise it clears _resumeSavedGame, prepares Effects slot 0 and opens
                    // name entry.
                    if (Popup.selectedIndex == 0) {
                        if (_savedGame) {
                            GameLoop.setNextState(STATE_RESUME);
                            return;
                        }

                        _savedGame = false;
                        _resumeSavedGame = false;
                        System.gc();
                        Effects.prepare(0);
                        GameLoop.setNextState(STATE_ENTER_NAME);
                        return;
                    }
                    // Remembers the compacted row so the menu reopens on it.
                    _menuSelection = Popup.selectedIndex;
                    GameLoop.setNextState(popupTargets[Popup.selectedIndex]);
                    return;
                }
                break;

            case STATE_SELECT_LEVEL:
                // Key 6 returns to the menu before the popup sees this tick.
                if (GameScreen2.consumeKey((byte) 6, true)) {
                    GameLoop.setNextState(STATE_MENU);
                    return;
                }
                Popup.update();

                if (Popup.confirmed) {
                    // A target of -1 keeps the popup open.
                    if (popupTargets[Popup.selectedIndex] != -1) {
                        GameLoop.setNextState(popupTargets[Popup.selectedIndex]);
                        return;
                    }
                    break;
                }
                if (Popup.focusChanged) {
                    return;
                }
                break;

            case STATE_EXIT:
                if (GameScreen2.consumeKey((byte) 6, true)) {
                    GameLoop.setNextState(STATE_MENU);
                    return;
                }
                Popup.update();

                if (Popup.confirmed) {
                    switch (Popup.selectedIndex) {
                        case 0:
                            GameLoop.setNextState(STATE_MENU);
                            return;
                        case 1:
                            // Row 1 sets the exit and loading flags but requests no state change.
                            GameLoop.exitRequested = true;
                            GameLoop.loading = true;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;

            case STATE_PREVIEW:
                if (GameScreen2.consumeKey((byte) 6, true)) {
                    GameLoop.setNextState(STATE_MENU);
                    return;
                }
                // Keys 3 or 15 step forward and keys 2 or 13 step back; the page's first line is
                // recentred each time.
                if (GameScreen2.consumeKey((byte) 3, true) ||
                    GameScreen2.consumeKey((byte) 15, true)) {
                    // At the last page the forward keys do nothing, and because of the else the
                    // back keys are not checked in that tick.
                    if (_pageIndex + 1 < pageCount) {
                        _pageIndex++;
                        // The shift applies to the whole difference, so this matches the division
                        // by two in advanceScene whenever the difference is not negative.
                        _previewY = 160 - previewPages[_pageIndex].length * lineHeight >> 1;
                        return;
                    }
                } else if (GameScreen2.consumeKey((byte) 2, true) ||
                           GameScreen2.consumeKey((byte) 13, true)) {
                    if (_pageIndex <= 0)
                        break;
                    _pageIndex--;
                    _previewY = 160 - previewPages[_pageIndex].length * lineHeight >> 1;
                    return;
                }
                break;

            case STATE_SHOW_LEVEL:
                if (GameScreen2.consumeKey((byte) 6, true)) {
                    GameLoop.setNextState(STATE_MENU);
                    return;
                }

                if (GameScreen2.consumeKey((byte) 3, true) ||
                    GameScreen2.consumeKey((byte) 15, true)) {
                    // Same paging as the preview, but each step rewraps the new page to recompute
                    // _levelTextY.
                    if (_levelIndex + 1 < levelPageCount) {
                        _levelIndex++;

                        byte n = Renderer.wrapText(levelPages[_levelIndex], GameLoop.dataStrings, null,
                                                   128 - Renderer.spriteDefs[19][3] - 10, 0, 1);
                        _levelTextY = contentTop + 0 + (150 - n * lineHeight - contentTop - 0) / 2;
                        return;
                    }
                } else if (GameScreen2.consumeKey((byte) 2, true) ||
                           GameScreen2.consumeKey((byte) 13, true)) {
                    if (_levelIndex <= 0)
                        break;
                    _levelIndex--;

                    byte n = Renderer.wrapText(levelPages[_levelIndex], GameLoop.dataStrings, null,
                                               128 - Renderer.spriteDefs[19][3] - 10, 0, 1);
                    _levelTextY = contentTop + 0 + (150 - n * lineHeight - contentTop - 0) / 2;
                    return;
                }
                break;

            case STATE_ENTER_NAME:

                // While the fade runs no input is read. Once fadeDone is set, the row that started
                // the fade decides the next step.
                if (GameLoop.fadeOutActive) {

                    if (GameLoop.fadeDone) {

                        // Row 0 opens the editor with _resumeNameEdit false, so advanceScene resets
                        // it.
                        if (Popup.selectedIndex == 0) {
                            _resumeNameEdit = false;
                            GameLoop.setNextState(STATE_SHOW_NAME);
                            return;
                        }

                        // Row 1 skips the editor: it picks a random palette, converts the current
                        // name to codes as advanceScene does, and calls GameScreen.openMenu.
                        GameScreen.paletteIndex = Math.abs(GameScreen2.random.nextInt() % 6);

                        for (int i = 0; i < 4; ++i) {

                            if (i >= _enteredName.length() ||
                                _enteredName.charAt(i) == ' ')
                                _nameCodes[i] = 35;

                            else if (_enteredName.charAt(i) < 'A')
                                _nameCodes[i] = (byte) (_enteredName.charAt(i) - '0' + 26);
                            else
                                _nameCodes[i] = (byte) (_enteredName.charAt(i) - 'A');
                        }

                        GameScreen.openMenu();
                        return;
                    }
                    break;
                }

                if (GameScreen2.consumeKey((byte) 6, true)) {
                    GameLoop.setNextState(STATE_MENU);
                    return;
                }

                Popup.update();
                if (Popup.confirmed) {

                    // Both rows only start the fade; the work happens after fadeDone, above.
                    if (Popup.selectedIndex == 0) {
                        GameLoop.fadeOutActive = true;
                    }

                    if (Popup.selectedIndex == 1) {
                        GameLoop.fadeOutActive = true;
                        return;
                    }

                }
                break;

            case STATE_SHOW_NAME:
                // During the exit fade, _ticks was left at 99 after a confirmed name or at 199
                // after key 6. The test against 100 therefore sends the second case to
                // STATE_ENTER_NAME and the first to GameScreen.openMenu.
                if (GameLoop.fadeOutActive) {
                    if (GameLoop.fadeDone) {
                        if (_ticks > 100) {
                            GameLoop.setNextState(STATE_ENTER_NAME);
                            return;
                        }
                        GameScreen.openMenu();
                        return;

                    }
                    break;
                }

                boolean changedChar = false;

                // Keys are read only while no countdown runs.
                if (_ticks <= 0) {
                    if (_choosingPalette) {
                        // Palette phase: keys 17 or 1 step forward through six palettes and keys
                        // 11 or 0 step back, each starting an arrow nudge. Keys 4, 5 or 14 start a
                        // 10-tick countdown to the character phase, and key 6 starts the exit
                        // fade.
                        if (GameScreen2.consumeKey((byte) 17, true) ||
                            GameScreen2.consumeKey((byte) 1, true)) {
                            GameScreen.paletteIndex = (GameScreen.paletteIndex +
                                    1) % 6;
                            _pixelOffset = Renderer.fontBaseline[1] >> 1;
                        } else if (GameScreen2.consumeKey((byte) 11, true) ||
                                   GameScreen2.consumeKey((byte) 0, true)) {
                            // Adding 6 - 1 instead of subtracting keeps the value non-negative, so
                            // 0 wraps to 5.
                            GameScreen.paletteIndex = (GameScreen.paletteIndex +
                                    6 - 1) % 6;
                            _pixelOffset = -(Renderer.fontBaseline[1] >> 1);
                        } else if (GameScreen2.consumeKey((byte) 4, true) ||
                                   GameScreen2.consumeKey((byte) 5, true) ||
                                   GameScreen2.consumeKey((byte) 14, true)) {
                            _ticks = 10;
                        } else if (GameScreen2.consumeKey((byte) 6, true)) {
                            GameLoop.fadeOutActive = true;
                            _ticks = 199;
                        }
                    } else {
                        // Character phase: a confirm counts only when _hasName is set, key 6 goes
                        // straight back to the palette phase, and the cursor keys move between the
                        // four slots.
                        if (GameScreen2.consumeKey((byte) 4, true) ||
                            GameScreen2.consumeKey((byte) 5, true) ||
                            GameScreen2.consumeKey((byte) 14, true)) {
                            if (_hasName)
                                _ticks = 10;
                        } else if (GameScreen2.consumeKey((byte) 6, true)) {
                            _choosingPalette = true;
                            _ticks = 0;
                        } else if (GameScreen2.consumeKey((byte) 3, true) ||
                                   GameScreen2.consumeKey((byte) 15, true)) {
                            _cursorPos = (_cursorPos + 1) % 4;
                        } else if (GameScreen2.consumeKey((byte) 2, true) ||
                                   GameScreen2.consumeKey((byte) 13, true)) {
                            _cursorPos = (_cursorPos + 3) % 4;
                        }

                        // Held keys repeat the character change after a short delay
                        if (_repeatCount == 0 || _repeatCount > _repeatDelay) {
                            // A code changes by +1 or +35 (that is, -1) modulo 36 when _repeatCount
                            // is 0 or above _repeatDelay. With one key held, the change happens on
                            // the first tick, pauses for five ticks, then repeats every tick from
                            // the seventh.
                            if (GameScreen2.consumeKey((byte) 0, false) ||
                                GameScreen2.consumeKey((byte) 11, false)) {
                                _nameCodes[_cursorPos] = (byte) ((_nameCodes[
                                        _cursorPos] +
                                                                  1) % 36);
                                changedChar = true;
                            } else if (GameScreen2.consumeKey((byte) 1,
                                    false) ||
                                       GameScreen2.consumeKey((byte) 17,
                                    false)) {
                                _nameCodes[_cursorPos] = (byte) ((_nameCodes[
                                        _cursorPos] +
                                                                  35) % 36);
                                changedChar = true;
                            }
                        }
                        _repeatCount++;

                        // With none of the four keys reported, the counter resets so the next
                        // press acts at once.
                        if (!GameScreen2.consumeKey((byte) 0, false) &&
                            !GameScreen2.consumeKey((byte) 11, false) &&
                            !GameScreen2.consumeKey((byte) 1,
                                                    false) &&
                            !GameScreen2.consumeKey((byte) 17,
                                                    false)) {
                            _repeatCount = 0;
                        }

                        if (changedChar) {
                            _hasName = false;

                            for (int i = 0; i < 4; ++i)
                                if (_nameCodes[i] != 36) {
                                    _hasName = true;
                                    break;
                                }
                        }
                    }

                }

                // When the countdown reaches 0 the phase flips. Flipping into the palette phase
                // means the name was confirmed, so the name is rebuilt from the codes and the exit
                // fade starts with _ticks parked at 99.
                if (_ticks > 0) {
                    _ticks--;
                    if (_ticks <= 0) {
                        _ticks = 0;

                        if (_choosingPalette = !_choosingPalette) {
                            _enteredName = "";
                            for (int i = 0; i < 4; ++i)
                                _enteredName =
                                        new StringBuffer().append(_enteredName).
                                        append(_nameChars[_nameCodes[i]]).
                                        toString();

                            _enteredName = _enteredName.trim();
                            GameLoop.fadeOutActive = true;
                            _ticks = 99;
                            return;
                        }
                    }

                }

                break;

            case STATE_RESUME:
                if (GameScreen2.consumeKey((byte) 6, true)) {
                    GameLoop.setNextState(STATE_MENU);
                    return;
                }

                Popup.update();

                if (Popup.confirmed) {
                    if (Popup.selectedIndex == 0) {
                        _resumeSavedGame = true;
                        GameScreen.openMenu();
                    } else if (Popup.selectedIndex == 1) {
                        _resumeSavedGame = false;
                        GameLoop.setNextState(STATE_ENTER_NAME);
                    }
                }

                if (Popup.selectionChanged) {
                    // Row 0 pairs text 27 with text 30 and row 1 pairs it with text 29. The box is
                    // rewrapped and repositioned the same way setupMenu does it.
                    _messageLines[0] = new StringBuffer().append(
                            GameLoop.textStrings[27]).append(GameLoop.
                            textStrings[30 -
                                        Popup.selectedIndex]).toString();
                    contentH = 0 + Renderer.wrapText(_messageIds, _messageLines, null, 118, 1, 0) *
                               textLineHeight;
                    int margin = contentH + textBoxMargin;
                    contentY = Popup.itemY0 - margin;
                    return;
                }

                break;

            case STATE_RANKINGS:
                // Once the fade started by key 6 completes, the page is reset, the menu is
                // requested and GameScreen.visibleTierCount is set to 3.
                if (GameLoop.fadeDone) {
                    _rankingPage = 0;
                    GameLoop.setNextState(STATE_MENU);
                    GameScreen.visibleTierCount = 3;
                    return;
                }

                // Integer two-thirds decay, so an offset of 9 settles to 0 in five ticks.
                _rankScrollOffset = _rankScrollOffset * 2 / 3;

                if (GameScreen2.consumeKey((byte) 6, true)) {
                    GameLoop.fadeOutActive = true;
                    return;
                }

                if (GameScreen2.consumeKey((byte) 3, true) ||
                    GameScreen2.consumeKey((byte) 15, true)) {
                    // The five pages wrap both ways: stepping back from 0 gives (0 + 4) % 5 = 4.
                    _rankingPage = (_rankingPage + 1) % 5;
                    return;
                }

                if (GameScreen2.consumeKey((byte) 2, true) ||
                    GameScreen2.consumeKey((byte) 13, true)) {
                    _rankingPage = (_rankingPage + 5 - 1) % 5;
                    return;
                }
                break;

            case STATE_CHOOSE_STAGE:
                if (GameScreen2.consumeKey((byte) 2, true) ||
                    GameScreen2.consumeKey((byte) 13, true)) {
                    // Here keys 2 or 13 raise the stage number and keys 3 or 15 lower it, wrapping
                    // over five stages.
                    GameScreen.levelNumber = (byte) ((GameScreen.levelNumber +
                            1) %
                            5);
                } else if (GameScreen2.consumeKey((byte) 3, true) ||
                           GameScreen2.consumeKey((byte) 15, true)) {
                    GameScreen.levelNumber = (byte) ((GameScreen.levelNumber +
                            5 - 1) %
                            5);
                } else if (GameScreen2.consumeKey((byte) 4, true) ||
                           GameScreen2.consumeKey((byte) 5, true) ||
                           GameScreen2.consumeKey((byte) 14, true)) {
                    // Only a stage whose levelUnlocked entry is true starts on confirm.
                    if (levelUnlocked[GameScreen.levelNumber])
                        GameScreen.openMenu();
                } else if (GameScreen2.consumeKey((byte) 6, true)) {
                    // Key 6 goes to state 82.
                    GameLoop.setNextState(82);
                }
                break;

            case STATE_TUTORIAL:
                _tutorialTimer++;

                // A confirm key or more than 100 ticks turns the page; after the last of the
                // pageCount pages the tutorial returns to the menu.
                if (GameScreen2.consumeKey((byte) 4, true) ||
                    GameScreen2.consumeKey((byte) 5, true) ||
                    GameScreen2.consumeKey((byte) 14, true) ||
                    _tutorialTimer > 100) {
                    if (_tutorialIndex + 1 < pageCount) {
                        _tutorialIndex++;
                        _tutorialTimer = 0;
                        return;
                    }
                    GameLoop.setNextState(STATE_MENU);
                    return;
                }
                break;

            case 85:
                // State 85 returns to whichever state opened it. Returning to the name editor sets
                // _resumeNameEdit so the editor is not reset.
                if (GameScreen2.consumeKey((byte) 5, true) ||
                    GameScreen2.consumeKey((byte) 4, true) ||
                    GameScreen2.consumeKey((byte) 14, true)) {
                    if (GameLoop.prevState == STATE_SHOW_NAME)
                        _resumeNameEdit = true;
                    GameLoop.setNextState(GameLoop.prevState);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws background layers selected by flag bits: 0x01 a vertical blue gradient, 0x10 a strip
     * at the left edge, and 0x20 or 0x40 a column from x 32 to 96 plus, with 0x08, sprite 2 at
     * (64, titleY). Other bits are not tested, so 73 (0x49) gives gradient, column and title,
     * while 24 (0x18) gives only the left strip.
     */
    private static void drawBackdrop(Graphics g, int flags) {

        if ((flags & 0x0001) != 0) {
            // 22 bands placed 8 pixels apart and 9 pixels tall, so neighbours overlap by a pixel.
            // Blue rises by 10 per band: band 10 is 200 * 10 / 20 = 100 and the last band is 210.
            for (int i = 0; i < 22; ++i) {
                g.setColor(0, 0, 200 * i / 20);
                g.fillRect(0, i * 8, 128, 9);
            }
        }

        if ((flags & 0x0010) != 0) {
            g.setColor(0x1C4590);
            // The strip width comes from sprite 18's definition.
            g.fillRect(0, 0, Renderer.spriteDefs[18][3], 160);
        }

        if ((flags & 0x0020) != 0) {
            g.setColor(0x1C4590);
            g.fillRect(32, 0, 64, 160);
            if ((flags & 0x08) != 0) {
                if (_showDebug) {
                }

                Renderer.drawSprite(2, 64, titleY, 0, 0);
            }
        }

        if ((flags & 0x0040) != 0) {
            g.setColor(0x1C4590);
            g.fillRect(32, 0, 64, 160);
            if ((flags & 0x08) != 0) {
                if (_showDebug) {
                }

                Renderer.drawSprite(2, 64, titleY, 0, 0);
            }
        }
    }

    /**
     * Draws the current state from the fields that advanceScene and handleInput maintain, then
     * picks the soft-key labels through GameLoop.showSoftKeys.
     */
    public static void paintScene(Graphics g) {
        switch (GameLoop.state) {
            case STATE_LOGO: {
                int i;
                // One colour and sprite per 30 updates, clamped to the last: update 45 uses index
                // 1, and every update from 60 on uses index 2.
                if ((i = GameLoop.updateCount / 30) >= logoColors.length)
                    i = logoColors.length - 1;

                g.setColor(logoColors[i]);
                g.fillRect(0, 0, 128, 160);

                Renderer.drawSprite(logoSprites[i], 64, 80, 0, 0);

                return;
            }

            case STATE_INTRO:
                drawBackdrop(g, 41);
                Popup.paint(g);

                GameLoop.showSoftKeys(9, -1);
                return;

            case STATE_MENU:
                // Zeroing both page indices here makes the preview and info pages start on their
                // first page after the menu has been shown. The code then falls through to the
                // shared popup drawing, which state 82 also uses.
                _levelIndex = 0;
                _pageIndex = 0;
            case STATE_SELECT_LEVEL:
            case STATE_EXIT:
            case STATE_ENTER_NAME:
            case STATE_RESUME:
            case 82:
                drawBackdrop(g, 73);
                drawTextBox(g);

                Popup.paint(g);

                // Only the main menu leaves out the second soft key.
                if (GameLoop.state == STATE_MENU) {
                    GameLoop.showSoftKeys(9, -1);
                    return;
                }
                GameLoop.showSoftKeys(9, 10);
                return;

            case STATE_PREVIEW: {

                drawBackdrop(g, 0x0001);
                // Each line is drawn at x 64, lineHeight apart, starting at _previewY.
                int y = _previewY;

                for (int i = 0; i < previewPages[_pageIndex].length; ++i) {

                    Renderer.drawText(g, 0,
                                      GameLoop.dataStrings[previewPages[_pageIndex][i]], 64, y,
                                      1, 17, -1);
                    y += lineHeight;
                }

                // Page counter such as "3/13" drawn at the bottom edge.
                Renderer.drawText(g, 0,
                                  new StringBuffer().append(_pageIndex + 1).
                                  append("/").
                                  append(previewPages.length).
                                  toString(), 64, 159, 1,
                                  65,
                                  -1);
                arrowLeftX = 48;
                arrowLeftY = 160 - (Renderer.fontBaseline[0] >> 1) - 2;

                // An arrow shows only when there is a page in its direction, and it blinks,
                // visible in three of every four frames.
                if (_pageIndex > 0 && (GameLoop.frameCount & 0x03) >= 1) {
                    Renderer.drawSprite(16, arrowLeftX, arrowLeftY, 0, 0);
                }

                arrowRightX = 80;
                arrowRightY = 160 - (Renderer.fontBaseline[0] >> 1) - 2;

                if (_pageIndex < pageCount - 1 &&
                    (GameLoop.frameCount & 0x03) >= 1) {
                    Renderer.drawSprite(17, arrowRightX, arrowRightY, 0, 0);
                }

                GameLoop.showSoftKeys(-1, 10);

                return;
            }

            case STATE_SHOW_LEVEL:

                drawBackdrop(g, 0x0001);
                // Same wrap width as advanceScene, so the measured height matches what is drawn.
                Renderer.drawWrappedText(g, levelPages[_levelIndex], GameLoop.dataStrings, null, 64, _levelTextY,
                                         128 - Renderer.spriteDefs[19][3] - 10, 0,
                                         1,
                                         lineHeight, 3,
                                         -1, false, false);

                Renderer.drawText(g, 0,
                                  new StringBuffer().append(_levelIndex + 1).
                                  append("/").
                                  append(levelPages.length).
                                  toString(), 64, 159, 1,
                                  65,
                                  -1);
                arrowLeftX = 48;
                arrowLeftY = 160 - (Renderer.fontBaseline[0] >> 1) - 2;

                if (_levelIndex > 0 && (GameLoop.frameCount & 0x03) >= 1) {
                    Renderer.drawSprite(16, arrowLeftX, arrowLeftY, 0, 0);
                }

                arrowRightX = 80;
                arrowRightY = 160 - (Renderer.fontBaseline[0] >> 1) - 2;

                if (_levelIndex < levelPageCount - 1 &&
                    (GameLoop.frameCount & 0x03) >= 1) {
                    Renderer.drawSprite(17, arrowRightX, arrowRightY, 0, 0);
                }

                GameLoop.showSoftKeys(-1, 10);

                return;

            case STATE_SHOW_NAME:

                // 0x05 draws only the gradient, since drawBackdrop does not test bit 0x04.
                drawBackdrop(g, 0x05);

                drawShadowBox(g, 80, 80, _inputBoxH);

                // Sprites 20 to 25 follow GameScreen.paletteIndex.
                Renderer.drawSprite(20 + GameScreen.paletteIndex,
                                    80, 80, 0, 0);

                // Arrows above and below the box appear in the palette phase and are hidden on odd
                // countdown ticks. A negative _pixelOffset lifts the upper arrow and a positive
                // one lowers the lower arrow, each moving back by a pixel per paint.
                if (_choosingPalette && (_ticks & 1) == 0) {
                    int y0 = 0, y1 = 0;
                    if (_pixelOffset < 0) {
                        y0 = _pixelOffset;
                        ++_pixelOffset;
                    }

                    if (_pixelOffset > 0) {
                        y1 = _pixelOffset;
                        --_pixelOffset;
                    }

                    Popup.drawArrow(g, 80, 80 - (_inputBoxH >>
                            1) - 10 + y0,
                            _inputBoxH -
                            (_inputBoxH >> 2) - y0, 2);
                    Popup.drawArrow(g, 80, 80 + (_inputBoxH >>
                            1) + 10 + y1,
                            _inputBoxH -
                            (_inputBoxH >> 2) + y1, 3);
                }

                // Instruction panel with text 17, shown only in the character phase.
                if (!_choosingPalette) {
                    g.setColor(0x000000);
                    g.fillRect(0, _instrPanelY,
                               128, _instrPanelH);

                    g.setColor(0x969696);
                    g.fillRect(0, _instrPanelY - 1,
                               128, 1);
                    g.fillRect(0,
                               _instrPanelY + _instrPanelH,
                               128, 1);

                    drawPanel(g, 80, _instrPanelY, 76,
                              Renderer.fontMaxWidth[1],
                              GameLoop.textStrings[17]);
                }

                for (int i = 0; i < 4; ++i) {

                    // The characters blink while the name is being confirmed
                    if (_choosingPalette || (_ticks & 0x01) != 1) {
                        // Slots are 12 pixels apart starting at x 62: 62, 74, 86 and 98.
                        Renderer.drawText(g, 2,
                                          _nameChars[_nameCodes[i]], 62 + i * 12,
                                          nameTextY, 0, 3, -1);
                    }

                    // Cursor marks above and below the current slot show on half the frames, and
                    // only while editing with no countdown running.
                    if ((GameLoop.frameCount & 0x03) < 2 &&
                        i == _cursorPos && !_choosingPalette && _ticks == 0) {
                        Renderer.drawSprite(14,
                                            62 + i * 12 - 1,
                                            nameTextY - 1 - (Renderer.fontMaxWidth[2] >> 1),
                                            0, 0);
                        Renderer.drawSprite(15,
                                            62 + i * 12 - 1,
                                            nameTextY + (Renderer.fontMaxWidth[2] >> 1),
                                            0, 0);
                    }
                }

                // 24 is 0x18, so this paints the left strip last, over the editor's left edge.
                drawBackdrop(g, 24);

                // Soft key 12 is offered only when the name can be confirmed.
                if (_hasName) {
                    GameLoop.showSoftKeys(12, 10);
                    return;
                }
                GameLoop.showSoftKeys(-1, 10);
                return;

            case STATE_RANKINGS: {

                drawBackdrop(g, 0x0001);

                Renderer.drawText(g, 2,
                                  GameLoop.textStrings[34], 64,
                                  _rankTitleY - 1, 0, 65, -1);

                // Stage label built from two lngStrings entries that GameScreen.stageLabelKeys
                // selects for this page.
                Renderer.drawText(g, 0,
                                  new StringBuffer().append(GameLoop.lngStrings[
                        GameScreen.stageLabelKeys[
                        _rankingPage][0]]).append(" ").append(GameLoop.lngStrings[
                        GameScreen.stageLabelKeys[
                        _rankingPage][1]]).toString(), 64, _rankStageY +
                                  3, 1, 3,
                                  -1);

                if ((GameLoop.frameCount & 0x03) >= 1) {
                    arrowLeftX = 12;
                    arrowLeftY = _rankStageY + 3;

                    arrowRightX = 116;
                    arrowRightY = _rankStageY + 3;

                    Renderer.drawSprite(16, arrowLeftX, arrowLeftY, 0, 0);
                    Renderer.drawSprite(17, arrowRightX, arrowRightY, 0, 0);

                }

                GameScreen.drawTube(g, 8, _rankTableYStart,
                                    112, _rankTotalH);

                // scale stays 256 when the _rankIconSize icon fits a row with 5 pixels to spare.
                // Otherwise iconSize is cut to _rankItemH - 5 and scale records the ratio; for
                // example, _rankItemH 20 and _rankIconSize 18 give iconSize 15 and scale
                // 256 * 15 / 18 = 213, and the icon sprite is then not drawn.
                int scale = 256, iconSize;
                if ((iconSize = _rankIconSize) > _rankItemH - 5) {
                    scale = 256 * (_rankItemH - 5) / iconSize;
                    iconSize = _rankItemH - 5;
                }

                for (int i = 0; i < 3; ++i) {
                    int shift;
                    // Even rows shift right and odd rows shift left by the decaying offset.
                    if ((i & 0x01) == 0)
                        shift = _rankScrollOffset;
                    else
                        shift = -_rankScrollOffset;

                    // Row centre: with a row height of 20, row 1 sits at _rankTableYStart + 30.
                    int y = _rankTableYStart + i * _rankItemH + (_rankItemH >> 1);
                    // The score is drawn at x 112, and the name 4 pixels to the right of the icon
                    // box.
                    Renderer.drawText(g, 1, String.
                                      valueOf(highScores[_rankingPage][i]),
                                      112 + shift, y, 0,
                                      10, -1);
                    Renderer.drawText(g, 1,
                                      highScoreNames[_rankingPage][i], 16 + shift + iconSize + 4,
                                      y, 0, 6,
                                      -1);

                    Renderer.fillGradient(g, 16 + shift, y - (iconSize >> 1), iconSize, iconSize, 48,
                                          0,
                                          160, 16, 8, 80,
                                          8);

                    if (highScorePalettes[_rankingPage][i] != -1 &&
                        scale == 256) {
                        Renderer.drawSprite(26 +
                                            highScorePalettes[_rankingPage][i],
                                            16 + shift + (iconSize >> 1), y, 0, 0);
                    }

                    g.setColor(0xFFFFFF);
                    g.drawRect(16 + shift, y - (iconSize >> 1), iconSize - 1, iconSize - 1);

                }

                GameLoop.showSoftKeys(-1, 10);
                return;
            }

            case STATE_CHOOSE_STAGE: {
                // 0x1D draws the gradient and the left strip; its 0x08 bit has no column to go
                // with.
                drawBackdrop(g, 0x001D);

                g.setColor(0x000000);
                g.fillRect(0, panelTop, 128, panelH);

                g.setColor(0x969696);
                g.fillRect(0, panelTop - 1, 128, 1);
                g.fillRect(0, panelTop + panelH, 128, 1);

                drawPanel(g, 64, panelTop, 112,
                          Renderer.fontMaxWidth[1],
                          GameLoop.textStrings[42]);

                // Label for the selected stage, built from two lngStrings entries.
                String str = new StringBuffer().append(GameLoop.lngStrings[
                        GameScreen.stageLabelKeys[
                        GameScreen.levelNumber][0]]).append(" ").
                             append(GameLoop.
                                    lngStrings[GameScreen.stageLabelKeys[
                                    GameScreen.
                                    levelNumber][1]]).
                             toString();
                Renderer.drawText(g, 1, str, 64, 80,
                                  0, 3, -1);

                if ((GameLoop.frameCount & 0x03) >= 1) {
                    // The arrows sit 8 pixels outside the label's measured width, so they follow
                    // its length.
                    arrowLeftX = 64 -
                                 (Renderer.textWidth(1, str, 0) >> 1) - 8;
                    arrowLeftY = 80;

                    arrowRightX = 64 +
                                  (Renderer.textWidth(1, str, 0) >> 1) + 8;
                    arrowRightY = 80;

                    Renderer.drawSprite(16, arrowLeftX, arrowLeftY, 0, 0);
                    Renderer.drawSprite(17, arrowRightX, arrowRightY, 0, 0);

                }

                // Text 44 appears in the band's corner only for stages whose levelUnlocked entry is
                // false.
                if (!levelUnlocked[GameScreen.levelNumber])

                    Renderer.drawText(g, 0, GameLoop.
                                      textStrings[44], 125, panelTop +
                                      panelH - 2, 1,
                                      72, -1);

                if (levelUnlocked[GameScreen.levelNumber]) {
                    GameLoop.showSoftKeys(9, 10);
                    return;
                }
                GameLoop.showSoftKeys(-1, 10);
                return;
            }

            case STATE_TUTORIAL:
                drawBackdrop(g, 0x001D);

                // Line i appears once _tutorialTimer exceeds i, so a five-line page builds up over
                // five ticks and then waits for a key or the 100-tick limit.
                for (int i = 0;
                     i < previewPages[_tutorialIndex].length && _tutorialTimer > i; ++i) {

                    Renderer.drawText(g, 0,
                                      GameLoop.dataStrings[previewPages[_tutorialIndex][
                                      i]], 120,
                                      (i + 1) * Renderer.fontMaxWidth[0],
                                      1,
                                      24, -1);
                }

                GameLoop.showSoftKeys(12, -1);
                return;

            case 85:
                // 0x2D draws the gradient, the centre column and the title sprite.
                drawBackdrop(g, 0x002D);
                Renderer.drawText(g, 1,
                                  GameLoop.textStrings[22], 64, 79,
                                  0, 3, -1);

                GameLoop.showSoftKeys(9, -1);
                break;

            default:
                break;
        }
    }

    /**
     * Draws a framed bar w by h centred on (x, y). It lays down a grey block, then a dark rounded
     * inner bar inset 6 pixels on each side, then dark rules above and below. The rules then fade
     * from grey into dark in 19 steps, and the optional text is drawn in font 1 at the centre.
     */
    private static void drawPanel(Graphics g, int x, int y, int w,
                                  int h, String text) {

        int color0 = 0x969696;
        int color1 = 0x101010;

        // Corner of the panel: with w 112 and h 10 at (64, 80) it is (8, 75).
        int x0 = x - w / 2;
        int y0 = y - h / 2;

        g.setColor(color0);
        g.fillRect(x0, y0 - 1, w, h + 2);

        g.setColor(color1);
        g.fillRoundRect(x0 + 6,
                        y0, w - 12, h, 3, 3);

        g.fillRect(x0 + 1, y0 - 1 - 1, w - 2, 1);
        g.fillRect(x0 + 1, y0 + 1 + h, w - 2, 1);

        // Fade the top and bottom edges from the frame colour into the panel colour
        for (int i = 0; i < 19; ++i) {
            // Weights i * 12 run from 0 to 216. Each step is w / 20 wide, so with w 112 the 19
            // five-pixel steps cover 95 pixels, the top rule filling from the left and the bottom
            // rule from the right.
            g.setColor(Renderer.blendColor(color0, color1, i * 12));

            g.fillRect(x0 + 1 + w / 20 * i, y0 - 1 - 1, w / 20, 1);
            g.fillRect(x0 + w - 1 - w / 20 * (i + 1), y0 + 1 + h, w / 20, 1);
        }

        if (text != null) {
            Renderer.drawText(g, 1,
                              text, x, y + 1, 0, 3, -1);
        }
    }

    /**
     * Draws the message box that setupMenu or the STATE_RESUME handler prepared, and draws nothing
     * when _messageLines[0] is null.
     */
    private static void drawTextBox(Graphics g) {

        if (_messageLines[0] != null) {
            g.setColor(55, 40, 75);
            g.fillRect(0, contentY, 128, contentH);

            g.setColor(128, 100, 167);
            g.fillRect(0, contentY, 128, 1);
            g.fillRect(0, contentY + contentH - 1, 128, 1);

            // Centres Renderer.lineCount lines in the box: with contentH 16, textLineHeight 8 and
            // two lines, y0 is contentY + 12 - 8 = contentY + 4.
            int y0 = contentY +
                     (textLineHeight + contentH >>
                      1) - textLineHeight * Renderer.lineCount / 2;

            Renderer.drawWrappedText(g, _messageIds, _messageLines, null, 64, y0, 118,
                                     1,
                                     0,
                                     textLineHeight, 3,
                                     -1, false, true);
        }
    }

    /**
     * Draws a square of side size centred on (x, y). It lays down a light grey backing enlarged by
     * size / 10 and a one-pixel darker outline, then ten horizontal bands darkening from grey 140
     * to 68.
     */
    private static void drawShadowBox(Graphics g, int x, int y,
                                      int size) {
        // With size 40, d is 4, so the backing is 44 pixels square.
        int d = size / 10;
        g.setColor(200, 200, 200);
        g.fillRect(x - (size + d >> 1), y - (size + d >> 1), size + d, size + d);

        g.setColor(150, 150, 150);
        g.fillRect(x - (size + d >> 1) - 1, y - (size + d >> 1), 1, size + d);
        g.fillRect(x + (size + d >> 1), y - (size + d >> 1), 1,
                   size + d);
        g.fillRect(x - (size + d >> 1), y - (size + d >> 1) - 1, size + d, 1);
        g.fillRect(x - (size + d >> 1), y + (size + d >> 1), size + d, 1);

        int bandStep = size / 10;
        // Bands start size * i / 10 apart and are size / 10 + 1 tall, so each overlaps the next by
        // a pixel when size is a multiple of 10.
        for (int i = 0; i < 10; ++i) {
            g.setColor(140 - (i << 3), 140 - (i << 3),
                       140 - (i << 3));
            g.fillRect(x - (size >> 1), y - (size >> 1) + size * i / 10, size,
                       bandStep + 1);

        }
    }

}
