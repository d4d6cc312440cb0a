/*
 * Runs a set of front-end scenes, chosen by GameLoop.currentScene: a timed intro, button menus,
 * paged text lists, a four-character code editor with a dial, a choice browser and paged picture
 * screens. enterCurrentState runs once when a scene starts and sets up buttons, layout values and
 * loaded parts. updateState runs every tick; it reads keys or ControlPanel results and picks the
 * next scene through GameLoop.setNextScene. paintState draws the same scene on top of the backdrop
 * that drawLayers provides. All state is in static fields shared by these three methods, so values
 * set on entry (helpTop, questionTop, messageY, codeDigits) must be ready before paintState
 * reads them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    /**
     * Each inner array is one button handed to ControlPanel.layoutButtons. Scene 60 uses these
     * two, and its update treats selectedIndex 0 as music on and any other index as music off.
     */
    public static final byte[][] musicButtons = new byte[][]{
            new byte[]{10},
            new byte[]{11}
    };

    /**
     * The seven buttons of scene 62, parallel to mainMenuTargets so that entry i leads to scene
     * mainMenuTargets[i]. showButtons leaves out entries 2 and 6 when their conditions fail.
     */
    public static final byte[][] mainMenuButtons = new byte[][]{
            new byte[]{41},
            new byte[]{48},
            new byte[]{2},
            new byte[]{3},
            new byte[]{4},
            new byte[]{5},
            new byte[]{39}
    };

    /**
     * Target scenes for mainMenuButtons. Scene 62's update passes activeActions[selectedIndex]
     * straight to GameLoop.setNextScene, so these values are scene numbers.
     */
    public static final byte[] mainMenuTargets = new byte[]{82, 76, 63, 67, 66, 64, 79};

    /**
     * The two buttons of scene 63. The second one is laid out only when
     * GameCanvas.vibrationSupported is true.
     */
    public static final byte[][] settingsButtons = new byte[][]{
            new byte[]{11, 10},
            new byte[]{15, 16}
    };

    /**
     * -1 marks a button that changes no scene. When its action fires, scene 63's update returns
     * early, and toggles are handled through ControlPanel.checkable instead.
     */
    public static final byte[] settingsTargets = new byte[]{-1, -1};

    /**
     * Button rows for scenes 69, 82, 81, 64 and 71. They are laid out by the default branch of
     * showButtons in the order given, so selectedIndex 0 is always the first row.
     */
    public static final byte[][] codePromptButtons = new byte[][]{
            new byte[]{36},
            new byte[]{35}
    };

    public static final byte[][] playModeButtons = new byte[][]{
            new byte[]{0},
            new byte[]{43}
    };

    public static final byte[][] pagePromptButtons = new byte[][]{
            new byte[]{8},
            new byte[]{7}
    };

    /**
     * Holds the same ids as pagePromptButtons but is a separate array, used only by scene 64.
     */
    public static final byte[][] exitButtons = new byte[][]{
            new byte[]{8},
            new byte[]{7}
    };

    public static final byte[][] resumeButtons = new byte[][]{
            new byte[]{32},
            new byte[]{33}
    };

    /**
     * The filtered button list that showButtons builds. When a conditional button is skipped, the
     * trailing slots stay null or 0, so only the count passed to layoutButtons is meaningful.
     */
    public static byte[][] activeButtons;
    public static byte[] activeActions;

    /**
     * The intro sprite for each 15-tick stage of scene 59, parallel to backgroundColors. Its
     * length also sets the intro's length: 15 * 3 = 45 ticks.
     */
    public static final int[] introSprites = new int[]{1, 0, 4};
    public static final int[] backgroundColors = new int[]{0, 0, 2237030};
    /**
     * Left and right page-arrow positions, rewritten by each paging scene's paint just before the
     * arrows are drawn.
     */
    public static int arrowLeftX;
    public static int arrowLeftY;
    public static int arrowRightX;
    public static int arrowRightY;

    /**
     * Each row is one page of scene 66 and one reveal row of scene 84. Each entry is an index into
     * GameLoop.infoStrings, and the entries are drawn one per text line, metrics[0] apart.
     */
    public static final short[][] helpPages = new short[][]{
            new short[]{1, 2, 3},
            new short[]{1, 2, 9, 13, 14},
            new short[]{4, 5, 17, 18, 12},
            new short[]{7, 8},
            new short[]{6, 10, 0, 8, 11},
            new short[]{15, 16, 13, 14, 12},
            new short[]{19, 0, 20, 21, 22, 23, 24},
            new short[]{19, 0, 34, 35, 36, 37, 38},
            new short[]{19, 0, 39, 40, 41, 42, 43},
            new short[]{19, 0, 39, 44, 45, 46, 47},
            new short[]{25, 0, 26, 27, 0, 28, 29},
            new short[]{25, 0, 30, 31, 0, 32, 33},
            new short[]{48, 49}
    };

    public static final int helpPageCount = helpPages.length;
    /**
     * The page shown by scene 66. It is kept between visits, but paintState resets it to 0 on
     * every paint of scene 62.
     */
    public static int helpPage;
    /**
     * Start position of scene 66's lines, passed to drawText as the vertical coordinate. (204 -
     * lines * metrics[0]) / 2 centres the block; for example, 5 lines of 14 give (204 - 70) / 2 =
     * 67.
     */
    public static int helpTop;

    /**
     * Pages of scene 67. Each is a list of infoStrings ids that HudRenderer.layoutLines wraps and
     * drawLines draws.
     */
    public static final short[][] questionPages = new short[][]{
            new short[]{50, 0, 51},
            new short[]{50, 0, 52},
            new short[]{50, 0, 53},
            new short[]{54, 0, 55},
            new short[]{56, 0, 57, 0, 58},
            new short[]{59, 0, 60, 0, 61},
            new short[]{59, 0, 62, 0, 63},
            new short[]{64, 0, 65}
    };

    public static final int questionPageCount = questionPages.length;
    /**
     * Line step for scene 67's wrapped text, two pixels tighter than metrics[0].
     */
    public static final int questionLineHeight = HudRenderer.metrics[0] - 2;
    public static int questionPage;
    /**
     * Top of scene 67's text, recomputed whenever the page changes. The lineCount lines of
     * questionLineHeight are centred between questionMargin + 1 and 190; for example,
     * questionMargin 16 and 6 lines of 12 give 17 + (190 - 72 - 17) / 2 = 67.
     */
    public static int questionTop = 0;
    public static final int panelY = 10 + HudRenderer.dimensions[2][6];
    /**
     * Spacing between stacked buttons in the scene 63 and default layouts: two font heights.
     */
    public static final int rowHeight = HudRenderer.metrics[1] * 2;
    public static final int messageMargin = HudRenderer.metrics[2];
    public static final int fontHeight = HudRenderer.metrics[1];
    public static final int questionMargin = HudRenderer.metrics[2] + 2;
    public static String messageTitle;
    /**
     * These are single-entry arrays so that layoutLines and drawLines can take the banner text as
     * a one-entry template: messageIds[0] = 0 selects messageLines[0].
     */
    public static short[] messageIds = new short[1];
    public static String[] messageLines = new String[1];
    /**
     * Vertical position and height of the banner that drawMessage paints above the button panel.
     */
    public static int messageY;
    public static int messageHeight;

    /**
     * Layout of scene 70. The dial is centred at (110, 102) and is dialWidth wide, and the edit
     * band starts at 102 + dialWidth. textY is half the band height plus half a text line below
     * the band's top; it is also where the four characters are drawn in both modes.
     */
    public static final int dialWidth = HudRenderer.dimensions[20][4];
    public static final int editBandTop = 102 + dialWidth;
    public static final int editBandHeight = HudRenderer.metrics[2] * 2;
    public static final int textY = editBandTop + (editBandHeight >> 1) + (HudRenderer.metrics[0] >> 1);
    /**
     * Scene 70 has two modes. With dialMode true, the keys rotate PlayScreen.dialIndex; with it
     * false, they edit codeDigits. modeTimer times a 10-tick pause before the mode flips, and
     * through the wipe it carries the exit route (99 or 199).
     */
    public static boolean dialMode;
    public static int modeTimer;
    public static int arrowBounce;
    /**
     * Controls whether the submit soft key is shown in scene 70, and gates the countdown when the
     * confirm key is pressed in edit mode.
     */
    public static boolean canSubmit;
    /**
     * Hold-to-repeat for digit editing. A change happens when the counter is 0 (first press) and
     * again on every tick once it exceeds repeatDelay, so a held key changes once, pauses, then
     * repeats each tick.
     */
    public static int repeatCounter;
    public static int repeatDelay = 5;
    /**
     * Maps a code digit 0..35 to its one-character string. It is filled in the static block.
     */
    public static final String[] charTable = new String[36];
    /**
     * The four edited characters, each an index into charTable.
     */
    public static byte[] codeDigits = new byte[4];
    /**
     * Copied into enteredCode each time scene 69 starts.
     */
    public static String defaultCodeText = "PYR1";
    /**
     * Text form of codeDigits. Scene 70 rebuilds it from charTable and trims it; scenes 69 and 70
     * decode it back into digits.
     */
    public static String enteredCode;

    /**
     * The black band of scene 83, two cells tall and centred on y 102.
     */
    public static final int bandHeight = HudRenderer.metrics[2] * 2;
    public static final int bandTop = 102 - (bandHeight >> 1);
    /**
     * Position of the edit cursor in scene 70, 0..3.
     */
    public static int cursorSlot;

    /**
     * Decides whether the first button of scene 82 leads to scene 71 or straight to 69. In
     * this class it is only ever set to false.
     */
    public static boolean hasSaved = false;
    public static boolean resumeSaved;
    /**
     * Three detail rows for each of the six choices shown in scene 76, indexed
     * [selectedChoice][row]. The static block fills them with placeholders; a rowIcons value of -1
     * means no icon is drawn.
     */
    public static String[][] rowLabels = new String[6][3];
    public static int[][] rowValues = new int[6][3];
    public static int[][] rowIcons = new int[6][3];
    public static int[][] rowFlags = new int[6][3];
    public static int selectedChoice;
    
    /**
     * Vertical layout of scene 76: a title, then a list panel listHeight tall, then a detail panel
     * that fills down to 204 minus one text line and is split into three rows.
     */
    public static final int titleY = HudRenderer.metrics[2];
    public static final int listTop = titleY + HudRenderer.metrics[0];
    public static final int listHeight = HudRenderer.dimensions[54][3] + 8;
    public static final int detailTop = listTop + listHeight + HudRenderer.metrics[0];
    public static final int detailHeight = 204 - detailTop - HudRenderer.metrics[0];
    /**
     * For example, a detailHeight of 66 gives three rows of 22 pixels.
     */
    public static final int detailRowHeight = detailHeight / 3;
    public static final int detailIconSize = HudRenderer.dimensions[26][3];
    /**
     * Horizontal shake applied to the detail rows of scene 76. The update shrinks it to two thirds
     * every tick.
     */
    public static int rowShake;

    public static final int headerY = 12 + HudRenderer.metrics[2];
    public static final int footerY = 10 + headerY;
    /**
     * Which of the six choices scene 83 can start. All are false until unlockAll runs.
     */
    public static boolean[] choiceEnabled = new boolean[6];

    /**
     * Scene 84 shows helpPages one row at a time. revealPage is the current row, and revealTicks
     * counts ticks, with one more text line drawn per tick.
     */
    public static int revealPage;
    public static int revealTicks;

    // Key sequence that unlocks every choice when the cheat flag is set
    public static final int[] cheatSequence = new int[]{0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3};
    /**
     * How many steps of cheatSequence have been matched. It only moves forward and is never reset
     * here.
     */
    public static int sequenceIndex;
    public static boolean cheatEnabled = false;

    /**
     * The highlighted button of scene 62. It is copied from ControlPanel every tick and restored
     * when the scene is entered again.
     */
    public static int menuSelection;
    /**
     * Set when scene 59 starts; enables the third button of scene 62.
     */
    public static boolean showSettingsButton;
    /**
     * Current page of scenes 78 to 80; picturePageMax is the last valid page index.
     */
    public static int picturePage;
    public static int picturePageMax;
    /**
     * True when scene 85 returns to scene 70. Scene 70's entry then keeps the current digits
     * instead of reloading them from enteredCode.
     */
    public static boolean resumeCodeEdit;
    /**
     * Colours cycled through, one per particle burst, by flashIndex.
     */
    public static final int[] flashColors = new int[]{16751001, 10066431, 10092441, 16777062};
    public static int flashIndex;

    static {
        // Code characters: A-Z followed by 0-9
        char[] letter = new char[1];
        // Indices 0..25 hold 'A'..'Z' (65 + index), so digit 0 is 'A'.
        for (int index = 0; index < 26; index++) {
            letter[0] = (char) (65 + index);
            charTable[index] = new String(letter);
        }
        // Indices 26..35 hold '0'..'9'. The charAt - 48 + 26 and charAt - 65 conversions in scenes
        // 69 and 70 invert this layout.
        for (int index = 0; index < 10; index++) {
            letter[0] = (char) (48 + index);
            charTable[26 + index] = new String(letter);
        }
        charTable[35] = new String(letter);

        // Every detail row starts with a placeholder label, value 0, no icon (-1) and flag 0.
        for (int row = 0; row < 6; row++) {
            for (int column = 0; column < 3; column++) {
                rowLabels[row][column] = "-   ";
                rowValues[row][column] = 0;
                rowIcons[row][column] = -1;
                rowFlags[row][column] = 0;
            }
        }
    }

    /**
     * Requests 20 as GameLoop's target frame rate.
     */
    public MenuScreen() {
        GameLoop.setTargetFps(20);
    }

    /**
     * Sets up GameLoop.currentScene. It first clears the three wipe flags so every scene starts
     * without a transition, then applies per-scene buttons, layout and loading, and finally calls
     * ensureMusic so the matching music track is playing. Scenes without a case here only get
     * the flag reset and the music check.
     */
    public static void enterCurrentState() {
        GameLoop.wipeOutActive = false;
        GameLoop.wipeInActive = false;
        GameLoop.wipeDone = false;
        switch (GameLoop.currentScene) {
            case 62:
                // A wipe-out starts only when arriving from scene 70, 65 or 76.
                if (GameLoop.previousScene == 70 || GameLoop.previousScene == 65 || GameLoop.previousScene == 76) {
                    GameLoop.wipeOutActive = true;
                }

                showButtons(mainMenuButtons, null, null);
                // Restores the button that was highlighted the last time scene 62 ran.
                ControlPanel.selectedIndex = menuSelection;
                break;
            case 59:
                // HudRenderer.drawEnabled is false only while sprite 6 is first shown, between
                // beginFrame and the first endFrame. Sprite 6 is then shown again with drawing
                // back on.
                HudRenderer.beginFrame();
                HudRenderer.showSprite(5);
                HudRenderer.drawEnabled = false;
                HudRenderer.showSprite(6);
                HudRenderer.endFrame();
                HudRenderer.drawEnabled = true;
                HudRenderer.showSprite(6);
                HudRenderer.showSprite(7);
                HudRenderer.showSprite(8);
                HudRenderer.showSprite(9);
                HudRenderer.showSprite(2);
                HudRenderer.showSprite(0);
                HudRenderer.showSprite(1);
                HudRenderer.showSprite(10);
                HudRenderer.showSprite(4);
                HudRenderer.endFrame();
                GameCanvas.clearKeys();
                // From here on, scene 62 lays out its third button.
                showSettingsButton = true;
                ResourceLoader.loadResources();
                ResourceLoader.loadDefaults();
                break;
            case 60:
                showButtons(musicButtons, GameLoop.menuStrings[38], null);
                break;
            case 63:
                showButtons(settingsButtons, GameLoop.menuStrings[2], null);
                break;
            case 65:
                HudRenderer.beginFrame();
                HudRenderer.showSprite(5);
                HudRenderer.showSprite(6);
                HudRenderer.showSprite(7);
                HudRenderer.showSprite(8);
                HudRenderer.showSprite(9);
                HudRenderer.showSprite(2);
                HudRenderer.showSprite(11);
                HudRenderer.showSprite(13);
                HudRenderer.showSprite(27);
                HudRenderer.showSprite(10);
                HudRenderer.showSprite(25);
                HudRenderer.showSprite(3);
                HudRenderer.endFrame();
                // Scene 65 only loads parts 0 to 2 and forwards: to scene 84 when coming from 50,
                // otherwise to 62. menuSelection is reset unless returning from scene 79 or 81.
                ResourceLoader.loadPart(0);
                ResourceLoader.loadPart(1);
                ResourceLoader.loadPart(2);
                if (GameLoop.previousScene != 79 && GameLoop.previousScene != 81) {
                    menuSelection = 0;
                }
                PlayScreen.scrollX = 0;
                if (GameLoop.previousScene == 50) {
                    GameLoop.setNextScene(84);
                    break;
                }
                GameLoop.setNextScene(62);
                break;
            case 66:
                revealPage = 0;
                // Centres the current page's lines. helpPage keeps its last value unless scene
                // 62 has been painted since.
                helpTop = (204 - helpPages[helpPage].length * HudRenderer.metrics[0]) / 2;
                break;
            case 67:
                // lineCount is the number of wrapped lines the page needs at this width. It feeds
                // the centring described at questionTop.
                byte lineCount = HudRenderer.layoutLines(questionPages[questionPage], GameLoop.infoStrings, null, 176 - HudRenderer.dimensions[19][3] - 10, 0, 1);
                questionTop = questionMargin + 1 + (190 - lineCount * questionLineHeight - questionMargin - 1) / 2;
                break;
            case 64:
                messageTitle = GameLoop.menuStrings[6];
                messageHeight = 2 + HudRenderer.metrics[2];
                messageY = 1;
                HudRenderer.measureText(2, messageTitle, 0);
                // Lays out the two buttons of exitButtons with menuStrings[31] as the banner
                // text.
                showButtons(exitButtons, null, GameLoop.menuStrings[31]);
                break;
            case 69:
                // Every visit to scene 69 reloads enteredCode from defaultCodeText, which replaces
                // any code typed before.
                enteredCode = defaultCodeText;
                showButtons(codePromptButtons, GameLoop.menuStrings[1], null);
                break;
            case 70:
                // With resumeCodeEdit set (a return through scene 85), the dial, cursor and digits
                // are left as they were.
                if (!resumeCodeEdit) {
                    GameLoop.wipeOutActive = true;
                    canSubmit = true;
                    dialMode = true;
                    modeTimer = 0;
                    arrowBounce = 0;
                    PlayScreen.dialIndex = 0;
                    cursorSlot = 0;

                    // Decodes enteredCode into digits. Letters use charAt - 65; anything below 'A'
                    // is treated as a digit via charAt - 48 + 26; a space or a missing position
                    // becomes 35. For example, "AB3" gives 0, 1, 29, 35.
                    for (int index = 0; index < 4; index++) {
                        if (index < enteredCode.length() && enteredCode.charAt(index) != ' ') {
                            if (enteredCode.charAt(index) < 'A') {
                                codeDigits[index] = (byte) (enteredCode.charAt(index) - 48 + 26);
                            } else {
                                codeDigits[index] = (byte) (enteredCode.charAt(index) - 65);
                            }
                        } else {
                            codeDigits[index] = 35;
                        }
                    }
                }

                GameLoop.lastSceneIndex = 9;
                GameLoop.lastSceneIndex = 10;
                break;
            case 71:
                // The banner is menuStrings[27] + menuStrings[30], matching button 0. The update
                // swaps the second part when the selection changes.
                showButtons(resumeButtons, null, new StringBuffer().append(GameLoop.menuStrings[27]).append(GameLoop.menuStrings[30]).toString());
                break;
            case 78:
            case 79:
            case 80:
                // Sprites and frame lists are set up again unless returning from scene 81.
                if (GameLoop.previousScene != 81) {
                    HudRenderer.showSprite(5);
                    HudRenderer.showSprite(6);
                    HudRenderer.showSprite(7);
                    HudRenderer.showSprite(8);
                    HudRenderer.showSprite(9);
                    HudRenderer.showSprite(10);
                    HudRenderer.showSprite(29);
                    HudRenderer.showSprite(30);
                    HudRenderer.showSprite(31);
                    HudRenderer.showSprite(32);
                    HudRenderer.setSpriteFrames(5, new byte[]{-1, 0, 1});
                    HudRenderer.setSpriteFrames(6, new byte[]{-1, 4});
                    HudRenderer.endFrame();
                }

                picturePage = 0;
                // picturePageMax is the last page index, giving pages 0..2 for variant 0 and 0..3
                // otherwise.
                picturePageMax = ResourceLoader.variant == 0 ? 2 : 3;
                HudRenderer.layoutLines(new short[]{0}, ResourceLoader.strings, null, 147, 0, 1);
                if (GameLoop.currentScene == 78) {
                    GameLoop.wipeOutActive = true;
                }

                // In variant 0 with saveState 1, these scenes forward straight to scene 81, and
                // paintState draws nothing for them in the meantime.
                if (ResourceLoader.saveState == 1 && ResourceLoader.variant == 0) {
                    GameLoop.setNextScene(81);
                }
                break;
            case 81:
                showButtons(pagePromptButtons, null, null);
                break;
            case 82:
                showButtons(playModeButtons, null, null);
                break;
            case 83:
                // Random start for the dial. nextInt() % 6 lies in -5..5, so the absolute value is
                // 0..5.
                PlayScreen.dialIndex = Math.abs(GameCanvas.random.nextInt() % 6);
                PlayScreen.focusIndex = 0;
                break;
            case 84:
                revealPage = 0;
                revealTicks = 0;
                break;
        }

        // Runs after every case, including the forwarding scenes, so the track matches the scene
        // that was just entered.
        ensureMusic();
    }

    /**
     * Builds activeButtons (and, for scenes 62 and 63, activeActions) from the given rows, hands
     * them to ControlPanel.layoutButtons, and sets up the banner. title and message are
     * alternatives and a non-null title wins. drawMessage only draws when the message branch has
     * filled messageLines[0].
     */
    private static void showButtons(byte[][] buttons, String title, String message) {
        switch (GameLoop.currentScene) {
            case 62:
                // count ends as the index of the last filled slot, so count + 1 buttons are laid
                // out: 5 with neither optional button, 6 with showSettingsButton, 7 with both.
                // Skipped buttons close the gap; for example, without showSettingsButton,
                // buttons[3] moves into slot 2 and its action moves with it, so the selected index
                // still maps to the right scene.
                activeButtons = new byte[buttons.length][];
                activeActions = new byte[mainMenuTargets.length];
                int count = 0;
                activeButtons[0] = buttons[0];
                activeActions[0] = mainMenuTargets[0];
                count++;
                activeButtons[1] = buttons[1];
                activeActions[1] = mainMenuTargets[1];

                if (showSettingsButton) {
                    count++;
                    activeButtons[2] = buttons[2];
                    activeActions[2] = mainMenuTargets[2];
                }

                count++;
                activeButtons[count] = buttons[3];
                activeActions[count] = mainMenuTargets[3];
                count++;
                activeButtons[count] = buttons[4];
                activeActions[count] = mainMenuTargets[4];
                count++;
                activeButtons[count] = buttons[5];
                activeActions[count] = mainMenuTargets[5];
                // The seventh button needs a non-zero saveState and a loadState of 1.
                if (ResourceLoader.saveState != 0 && ResourceLoader.loadState == 1) {
                    count++;
                    activeButtons[count] = buttons[6];
                    activeActions[count] = mainMenuTargets[6];
                }

                ControlPanel.layoutButtons(activeButtons, (short) 88, (short) 136, 0, count + 1, 88, 170, 3, 3);
                ControlPanel.buttonsVisible = true;
                break;
            case 63:
                activeButtons = new byte[buttons.length][];
                activeActions = new byte[settingsTargets.length];
                int settingsCount = 0;
                activeButtons[0] = buttons[0];
                activeActions[0] = settingsTargets[0];
                settingsCount++;
                if (GameCanvas.vibrationSupported) {
                    activeButtons[1] = buttons[1];
                    activeActions[1] = settingsTargets[1];
                    settingsCount++;
                }

                // Stacked rows rowHeight apart, starting below panelY. Button 0 shows
                // musicEnabled. Button 1 shows 0 when vibration is on, the same inverted
                // convention the update reads back.
                ControlPanel.layoutButtons(activeButtons, (short) 88, (short) (panelY + HudRenderer.dimensions[2][6] + HudRenderer.offsets[2]), 0, settingsCount, 3, 1, 0, rowHeight);
                ControlPanel.buttonsVisible = true;
                ControlPanel.setButtonState(0, SoundManager.musicEnabled ? 1 : 0);
                if (GameCanvas.vibrationSupported) {
                    ControlPanel.setButtonState(1, GameCanvas.vibrationEnabled ? 0 : 1);
                }
                break;
            default:
                // Every row is copied as it is, and buttonsVisible is false for these scenes.
                activeButtons = new byte[buttons.length][];

                for (int i = 0; i < buttons.length; i++) {
                    activeButtons[i] = buttons[i];
                }

                ControlPanel.layoutButtons(activeButtons, (short) 88, (short) (panelY + HudRenderer.dimensions[2][6] + HudRenderer.offsets[2]), 0, buttons.length, 3, 1, 0, rowHeight);
                ControlPanel.buttonsVisible = false;
        }

        messageLines[0] = null;
        messageTitle = title;
        if (messageTitle != null) {
            // The banner is messageHeight tall, and messageY places its bottom messageMargin above
            // ControlPanel.panelHeight.
            int top = HudRenderer.metrics[2] + 2 + messageMargin;
            messageLines[0] = null;
            messageHeight = 2 + HudRenderer.metrics[2];
            messageY = ControlPanel.panelHeight - top;
            HudRenderer.measureText(2, messageTitle, 0);
        } else if (message != null) {
            messageTitle = null;
            messageIds[0] = 0;
            messageLines[0] = message;
            // The height is two pixels plus one fontHeight per wrapped line at width 166. For
            // example, 2 lines of 12 give 26, and with messageMargin 14 the banner starts 40 above
            // panelHeight.
            messageHeight = 2 + HudRenderer.layoutLines(messageIds, messageLines, null, 166, 1, 0) * fontHeight;
            int top = messageHeight + messageMargin;
            messageY = ControlPanel.panelHeight - top;
        }
    }

    /**
     * Per-tick input for the current scene. Most branches give key 6 a way back first, then let
     * ControlPanel.updateButtons process input and react when actionFired is set. Several scenes
     * leave in two phases: they first set GameLoop.wipeInActive, then act on a later tick once
     * wipeDone is true.
     */
    public static void updateState() {
        switch (GameLoop.currentScene) {
            case 59:
                // Leaves the intro after 15 ticks per stage, which is 45 ticks for three stages.
                if (GameLoop.frameCount >= 15 * introSprites.length) {
                    GameLoop.setNextScene(60);
                }
                break;
            case 60:
                ControlPanel.updateButtons();
                if (ControlPanel.actionFired) {
                    // Index 0 turns music on at the highest volume index; any other index turns it
                    // off at volume index 0.
                    if (ControlPanel.selectedIndex == 0) {
                        SoundManager.musicEnabled = true;
                        SoundManager.volumeIndex = SoundManager.volumeLevels.length - 1;
                    } else {
                        SoundManager.musicEnabled = false;
                        SoundManager.volumeIndex = 0;
                    }

                    SoundManager.requestTrack((byte) 1, 0);
                    if (ResourceLoader.saveState != 0 && ResourceLoader.loadState == 0) {
                        GameLoop.setNextScene(78);
                    } else {
                        GameLoop.setNextScene(65);
                    }
                }
                break;
            case 62:
                ControlPanel.updateButtons();
                // menuSelection mirrors the highlight every tick so that enterCurrentState can
                // restore it later.
                menuSelection = ControlPanel.selectedIndex;
                if (ControlPanel.actionFired) {
                    GameLoop.setNextScene(activeActions[ControlPanel.selectedIndex]);
                }
                break;
            case 63:
                // Key 6 returns to scene 62 before ControlPanel sees the input.
                if (GameCanvas.consumeKey((byte) 6, true)) {
                    GameLoop.setNextScene(62);
                    return;
                }

                ControlPanel.updateButtons();
                if (ControlPanel.actionFired) {
                    if (activeActions[ControlPanel.selectedIndex] == -1) {
                        return;
                    }

                    GameLoop.setNextScene(activeActions[ControlPanel.selectedIndex]);
                } else if (ControlPanel.checkable) {
                    if (ControlPanel.selectedIndex == 0) {
                        SoundManager.musicEnabled = ControlPanel.toggleValues[ControlPanel.selectedIndex] != 0;
                        SoundManager.volumeIndex = SoundManager.volumeLevels.length - 1;
                        SoundManager.stopMusic();
                        if (SoundManager.musicEnabled) {
                            SoundManager.requestTrack((byte) 1, 0);
                        }
                    }

                    if (GameCanvas.vibrationSupported) {
                        if (ControlPanel.selectedIndex == 1) {
                            GameCanvas.vibrationEnabled = ControlPanel.toggleValues[1] == 0;
                            if (GameCanvas.vibrationEnabled) {
                                // A 150 ms vibration gives feedback when vibration is switched on.
                                // ResourceLoader.setMode(2) is called after every change of index
                                // 1.
                                GameCanvas.vibrate(150);
                            }

                            ResourceLoader.setMode(2);
                        }
                    }
                }
                break;
            case 64:
                if (GameCanvas.consumeKey((byte) 6, true)) {
                    GameLoop.setNextScene(62);
                    return;
                }

                ControlPanel.updateButtons();
                if (ControlPanel.actionFired) {
                    switch (ControlPanel.selectedIndex) {
                        case 0:
                            GameLoop.setNextScene(62);
                            return;
                        case 1:
                            // The second button goes to scene 80 only with a non-zero saveState
                            // and loadState 2; otherwise it raises GameLoop's exit and loading
                            // flags.
                            if (ResourceLoader.saveState != 0 && ResourceLoader.loadState == 2) {
                                GameLoop.setNextScene(80);
                            } else {
                                GameLoop.exitRequested = true;
                                GameLoop.loadingScene = true;
                            }
                    }
                }
                break;
            case 66:
                // The sequence is tracked only while cheatFlag reads true in one of three
                // spellings and the cheat is not yet on. Keys 0 and 1 are matched here; steps 2
                // and 3 are matched below by the page-turn keys, so those presses also turn the
                // page.
                if (!cheatEnabled && GameLoop.cheatFlag != null) {
                    if (GameLoop.cheatFlag.equals("true") || GameLoop.cheatFlag.equals("TRUE") || GameLoop.cheatFlag.equals("True")) {
                        if (GameCanvas.keyState != 0) {
                            if (GameCanvas.consumeKey((byte) 0, true) && sequenceIndex < cheatSequence.length && cheatSequence[sequenceIndex] == 0) {
                                sequenceIndex++;
                            } else if (GameCanvas.consumeKey((byte) 1, true) && sequenceIndex < cheatSequence.length && cheatSequence[sequenceIndex] == 1) {
                                sequenceIndex++;
                            }
                        }

                        // Matching all twelve steps calls unlockAll. The step-ten check stays
                        // true, so its two loadCode calls repeat every tick until step eleven is
                        // matched.
                        if (sequenceIndex == cheatSequence.length) {
                            unlockAll();
                        }

                        if (sequenceIndex == 10) {
                            ResourceLoader.loadCode("BZP");
                            ResourceLoader.loadCode("BZR");
                        }
                    }
                }

                if (GameCanvas.consumeKey((byte) 6, true)) {
                    GameLoop.setNextScene(62);
                } else {
                    // Keys 3 or 15 go to the next page and keys 2 or 13 to the previous one,
                    // without wrapping. helpTop is recomputed for the new page's line count.
                    if (GameCanvas.consumeKey((byte) 3, true) || GameCanvas.consumeKey((byte) 15, true)) {
                        if (helpPage + 1 < helpPageCount) {
                            helpPage++;
                            // The shift binds after the subtraction, so this is (204 - lines *
                            // metrics[0]) >> 1, the same centring used on entry.
                            helpTop = 204 - helpPages[helpPage].length * HudRenderer.metrics[0] >> 1;
                        }

                        if (sequenceIndex < cheatSequence.length && cheatSequence[sequenceIndex] == 3) {
                            sequenceIndex++;
                        }
                    } else if (GameCanvas.consumeKey((byte) 2, true) || GameCanvas.consumeKey((byte) 13, true)) {
                        if (helpPage > 0) {
                            helpPage--;
                            helpTop = 204 - helpPages[helpPage].length * HudRenderer.metrics[0] >> 1;
                        }

                        if (sequenceIndex < cheatSequence.length && cheatSequence[sequenceIndex] == 2) {
                            sequenceIndex++;
                        }
                    }
                }
                break;
            case 67:
                if (GameCanvas.consumeKey((byte) 6, true)) {
                    GameLoop.setNextScene(62);
                } else if (GameCanvas.consumeKey((byte) 3, true) || GameCanvas.consumeKey((byte) 15, true)) {
                    // The same paging as scene 66, over questionPages. questionTop is
                    // recomputed here at the wrap width that entry and paint use.
                    if (questionPage + 1 < questionPageCount) {
                        questionPage++;
                        byte lineCount = HudRenderer.layoutLines(questionPages[questionPage], GameLoop.infoStrings, null, 176 - HudRenderer.dimensions[19][3] - 10, 0, 1);
                        questionTop = questionMargin + 1 + (190 - lineCount * questionLineHeight - questionMargin - 1) / 2;
                    }
                } else if ((GameCanvas.consumeKey((byte) 2, true) || GameCanvas.consumeKey((byte) 13, true)) && questionPage > 0) {
                    questionPage--;
                    byte lineCount = HudRenderer.layoutLines(questionPages[questionPage], GameLoop.infoStrings, null, 176 - HudRenderer.dimensions[19][3] - 10, 0, 1);
                    questionTop = questionMargin + 1 + (190 - lineCount * questionLineHeight - questionMargin - 1) / 2;
                }
                break;
            case 69:
                // First phase: while no wipe runs, key 6 leads to scene 82 and either button
                // starts the wipe. The chosen button is read again once the wipe is done.
                if (!GameLoop.wipeInActive) {
                    if (GameCanvas.consumeKey((byte) 6, true)) {
                        GameLoop.setNextScene(82);
                        return;
                    }

                    ControlPanel.updateButtons();
                    if (ControlPanel.actionFired) {
                        if (ControlPanel.selectedIndex == 0) {
                            GameLoop.wipeInActive = true;
                        }

                        if (ControlPanel.selectedIndex == 1) {
                            GameLoop.wipeInActive = true;
                        }
                    }
                } else if (GameLoop.wipeDone) {
                    // Button 0 opens scene 70 with resumeCodeEdit cleared, so that scene reloads
                    // its digits from enteredCode. The other button decodes enteredCode itself,
                    // picks a random dial 0..5 and starts play.
                    if (ControlPanel.selectedIndex == 0) {
                        resumeCodeEdit = false;
                        GameLoop.setNextScene(70);
                    } else {
                        PlayScreen.dialIndex = Math.abs(GameCanvas.random.nextInt() % 6);

                        for (int index = 0; index < 4; index++) {
                            if (index < enteredCode.length() && enteredCode.charAt(index) != ' ') {
                                if (enteredCode.charAt(index) < 'A') {
                                    codeDigits[index] = (byte) (enteredCode.charAt(index) - 48 + 26);
                                } else {
                                    codeDigits[index] = (byte) (enteredCode.charAt(index) - 65);
                                }
                            } else {
                                codeDigits[index] = 35;
                            }
                        }

                        PlayScreen.begin();
                    }
                }
                break;
            case 70:
                // Input runs only while no wipe is in progress and modeTimer is 0, so a running
                // countdown blocks all keys until it expires.
                if (!GameLoop.wipeInActive) {
                    boolean digitChanged = false;
                    if (modeTimer <= 0) {
                        if (dialMode) {
                            // Dial mode. Keys 17 or 1 step dialIndex forward and keys 11 or 0 step
                            // it back, modulo 6 (0 back gives 5); arrowBounce gets half of
                            // offsets[1] so paint can nudge the matching arrow. Keys 4, 5 or 14
                            // start the 10-tick countdown into edit mode. Key 6 starts the wipe
                            // with modeTimer 199, which later routes to scene 69.
                            if (!GameCanvas.consumeKey((byte) 17, true) && !GameCanvas.consumeKey((byte) 1, true)) {
                                if (!GameCanvas.consumeKey((byte) 11, true) && !GameCanvas.consumeKey((byte) 0, true)) {
                                    if (GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 5, true) || GameCanvas.consumeKey((byte) 14, true)) {
                                        modeTimer = 10;
                                    } else if (GameCanvas.consumeKey((byte) 6, true)) {
                                        GameLoop.wipeInActive = true;
                                        modeTimer = 199;
                                    }
                                } else {
                                    PlayScreen.dialIndex = (PlayScreen.dialIndex + 6 - 1) % 6;
                                    arrowBounce = -(HudRenderer.offsets[1] >> 1);
                                }
                            } else {
                                PlayScreen.dialIndex = (PlayScreen.dialIndex + 1) % 6;
                                arrowBounce = HudRenderer.offsets[1] >> 1;
                            }
                        } else {
                            // Edit mode. The confirm keys start the countdown only when canSubmit
                            // is true, and key 6 returns to dial mode at once. Keys 3/15 and 2/13
                            // move the cursor right and left with wrap; (c + 3) % 4 is c - 1, so 0
                            // goes to 3.
                            if (GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 5, true) || GameCanvas.consumeKey((byte) 14, true)) {
                                if (canSubmit) {
                                    modeTimer = 10;
                                }
                            } else if (GameCanvas.consumeKey((byte) 6, true)) {
                                dialMode = true;
                                modeTimer = 0;
                            } else if (GameCanvas.consumeKey((byte) 3, true) || GameCanvas.consumeKey((byte) 15, true)) {
                                cursorSlot = (cursorSlot + 1) % 4;
                            } else if (GameCanvas.consumeKey((byte) 2, true) || GameCanvas.consumeKey((byte) 13, true)) {
                                cursorSlot = (cursorSlot + 3) % 4;
                            }

                            // The up keys add one and the down keys subtract one, modulo 36. For
                            // example, 35 + 1 wraps to 0, and (0 + 35) % 36 gives 35. The false
                            // second argument is used for these held-key checks.
                            if (repeatCounter == 0 || repeatCounter > repeatDelay) {
                                if (!GameCanvas.consumeKey((byte) 0, false) && !GameCanvas.consumeKey((byte) 11, false)) {
                                    if (GameCanvas.consumeKey((byte) 1, false) || GameCanvas.consumeKey((byte) 17, false)) {
                                        codeDigits[cursorSlot] = (byte) ((codeDigits[cursorSlot] + 35) % 36);
                                        digitChanged = true;
                                    }
                                } else {
                                    codeDigits[cursorSlot] = (byte) ((codeDigits[cursorSlot] + 1) % 36);
                                    digitChanged = true;
                                }
                            }

                            // The counter grows on every tick and drops to 0 as soon as none of
                            // the four digit keys is held, so the next press acts at once.
                            repeatCounter++;
                            if (!GameCanvas.consumeKey((byte) 0, false) && !GameCanvas.consumeKey((byte) 11, false) && !GameCanvas.consumeKey((byte) 1, false) && !GameCanvas.consumeKey((byte) 17, false)) {
                                repeatCounter = 0;
                            }

                            // canSubmit is recomputed only on ticks where a digit changed.
                            if (digitChanged) {
                                canSubmit = false;

                                for (int index = 0; index < 4; index++) {
                                    if (codeDigits[index] != 36) {
                                        canSubmit = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // When the countdown reaches 0 the mode flips. Flipping into dial mode means
                    // the code was submitted: enteredCode is rebuilt from the four digits and
                    // trimmed, a wipe starts, and modeTimer 99 marks the route to
                    // PlayScreen.begin. Flipping into edit mode just waits for input.
                    if (modeTimer > 0) {
                        if (--modeTimer <= 0) {
                            modeTimer = 0;
                            dialMode = !dialMode;
                            if (dialMode) {
                                enteredCode = "";

                                for (int index = 0; index < 4; index++) {
                                    enteredCode = new StringBuffer().append(enteredCode).append(charTable[codeDigits[index]]).toString();
                                }

                                enteredCode = enteredCode.trim();
                                GameLoop.wipeInActive = true;
                                modeTimer = 99;
                                return;
                            }
                        }
                    }
                } else if (GameLoop.wipeDone) {
                    // Above 100 (199, set by key 6) the scene goes to 69; 99 starts play. The
                    // timer keeps its value during the wipe because the countdown sits in the
                    // other branch.
                    if (modeTimer > 100) {
                        GameLoop.setNextScene(69);
                    } else {
                        PlayScreen.begin();
                    }
                }
                break;
            case 71:
                if (GameCanvas.consumeKey((byte) 6, true)) {
                    GameLoop.setNextScene(82);
                    return;
                }

                ControlPanel.updateButtons();
                if (ControlPanel.actionFired) {
                    if (ControlPanel.selectedIndex == 0) {
                        // resumeSaved records which button started things: true before play,
                        // false before returning to scene 69.
                        resumeSaved = true;
                        PlayScreen.begin();
                    } else if (ControlPanel.selectedIndex == 1) {
                        resumeSaved = false;
                        GameLoop.setNextScene(69);
                    }
                }

                if (ControlPanel.valueChanged) {
                    // Rebuilds the banner with menuStrings[30 - selectedIndex], so index 0 shows
                    // 30 and index 1 shows 29. Height and position are recomputed the same way
                    // showButtons does it.
                    messageLines[0] = new StringBuffer().append(GameLoop.menuStrings[27]).append(GameLoop.menuStrings[30 - ControlPanel.selectedIndex]).toString();
                    messageHeight = 2 + HudRenderer.layoutLines(messageIds, messageLines, null, 166, 1, 0) * fontHeight;
                    int top = messageHeight + messageMargin;
                    messageY = ControlPanel.panelHeight - top;
                }
                break;
            case 76:
                if (GameLoop.wipeDone) {
                    // Once the wipe is done, the row selection is cleared, scene 62 is chosen and
                    // PlayScreen.exitCode is set to 3.
                    selectedChoice = 0;
                    GameLoop.setNextScene(62);
                    PlayScreen.exitCode = 3;
                    return;
                }

                // Integer decay toward 0; for example 9, 6, 4, 2, 1, 0.
                rowShake = rowShake * 2 / 3;
                if (GameCanvas.consumeKey((byte) 6, true)) {
                    GameLoop.wipeInActive = true;
                } else if (!GameCanvas.consumeKey((byte) 3, true) && !GameCanvas.consumeKey((byte) 15, true)) {
                    if (GameCanvas.consumeKey((byte) 2, true) || GameCanvas.consumeKey((byte) 13, true)) {
                        selectedChoice = (selectedChoice + 6 - 1) % 6;
                    }
                } else {
                    selectedChoice = (selectedChoice + 1) % 6;
                }
                break;
            case 78:
                if (GameLoop.wipeDone) {
                    GameLoop.setNextScene(65);
                    return;
                }

                // picturePage moves between 0 and picturePageMax without wrapping. Scenes 79 and 80
                // repeat this paging.
                if (GameCanvas.consumeKey((byte) 2, true) || GameCanvas.consumeKey((byte) 13, true)) {
                    if (picturePage > 0) {
                        picturePage--;
                    }
                } else if ((GameCanvas.consumeKey((byte) 3, true) || GameCanvas.consumeKey((byte) 15, true)) && picturePage < picturePageMax) {
                    picturePage++;
                }

                // Variant 0 sends the confirm keys to scene 81. Variant 1 lets any of four keys
                // start the wipe, and scene 65 follows once it is done.
                if (ResourceLoader.variant == 0) {
                    if (GameCanvas.consumeKey((byte) 5, true) || GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 14, true)) {
                        GameLoop.setNextScene(81);
                    }

                    if (GameCanvas.consumeKey((byte) 5, true)) {
                        GameLoop.wipeInActive = true;
                    }
                } else if (ResourceLoader.variant == 1) {
                    if (GameCanvas.consumeKey((byte) 6, true) || GameCanvas.consumeKey((byte) 5, true) || GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 14, true)) {
                        GameLoop.wipeInActive = true;
                    }
                }
                break;
            case 79:
                if (GameCanvas.consumeKey((byte) 2, true) || GameCanvas.consumeKey((byte) 13, true)) {
                    if (picturePage > 0) {
                        picturePage--;
                    }
                } else if ((GameCanvas.consumeKey((byte) 3, true) || GameCanvas.consumeKey((byte) 15, true)) && picturePage < picturePageMax) {
                    picturePage++;
                }

                if (ResourceLoader.variant == 0) {
                    // In variant 0, GameCanvas.isFeatureDisabled forces scene 81 just as the
                    // confirm keys do.
                    if (GameCanvas.consumeKey((byte) 5, true) || GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 14, true) || GameCanvas.isFeatureDisabled()) {
                        GameLoop.setNextScene(81);
                    } else if (GameCanvas.consumeKey((byte) 6, true) || GameCanvas.isFeatureDisabled()) {
                        GameLoop.setNextScene(65);
                    }
                } else if (ResourceLoader.variant == 1 && GameCanvas.consumeKey((byte) 6, true)) {
                    GameLoop.setNextScene(65);
                }
                break;
            case 80:
                if (GameCanvas.consumeKey((byte) 2, true) || GameCanvas.consumeKey((byte) 13, true)) {
                    if (picturePage > 0) {
                        picturePage--;
                    }
                } else if ((GameCanvas.consumeKey((byte) 3, true) || GameCanvas.consumeKey((byte) 15, true)) && picturePage < picturePageMax) {
                    picturePage++;
                }

                // Unlike scene 79, key 6 here (and in variant 1 any of the four keys) calls
                // GameLoop.quitGame.
                if (ResourceLoader.variant == 0) {
                    if (GameCanvas.consumeKey((byte) 5, true) || GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 14, true)) {
                        GameLoop.setNextScene(81);
                    } else if (GameCanvas.consumeKey((byte) 6, true)) {
                        GameLoop.quitGame();
                    }
                } else if (ResourceLoader.variant == 1) {
                    if (GameCanvas.consumeKey((byte) 6, true) || GameCanvas.consumeKey((byte) 5, true) || GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 14, true)) {
                        GameLoop.quitGame();
                    }
                }
                break;
            case 81:
                ControlPanel.updateButtons();
                if (ControlPanel.actionFired) {
                    // Button 1 selects the save slot for the current page, saveSlots[picturePage],
                    // before quitting. Button 0 quits only when loadState is 2 and otherwise
                    // returns to scene 65.
                    if (ControlPanel.selectedIndex == 1) {
                        ResourceLoader.selectSlot(ResourceLoader.saveSlots[picturePage]);
                        GameLoop.quitGame();
                    }

                    if (ControlPanel.selectedIndex == 0) {
                        if (ResourceLoader.loadState == 2) {
                            GameLoop.quitGame();
                        } else {
                            GameLoop.setNextScene(65);
                        }
                    }
                }

                if (GameCanvas.consumeKey((byte) 6, true)) {
                    GameLoop.setNextScene(65);
                }
                break;
            case 82:
                if (GameCanvas.consumeKey((byte) 6, true)) {
                    GameLoop.setNextScene(62);
                    return;
                }

                ControlPanel.updateButtons();
                if (ControlPanel.actionFired) {
                    switch (ControlPanel.selectedIndex) {
                        case 0:
                            // PlayScreen.choice records which button was used: 0 leads on to scene
                            // 71 or 69, 1 to the choice browser, scene 83.
                            PlayScreen.choice = 0;
                            if (hasSaved) {
                                GameLoop.setNextScene(71);
                            } else {
                                hasSaved = false;
                                resumeSaved = false;
                                // Before scene 69, the flags are cleared, garbage collection is
                                // requested and ResourceLoader mode 0 is set.
                                System.gc();
                                ResourceLoader.setMode(0);
                                GameLoop.setNextScene(69);
                            }

                            return;
                        case 1:
                            PlayScreen.choice = 1;
                            GameLoop.setNextScene(83);
                    }
                }
                break;
            case 83:
                if (GameCanvas.consumeKey((byte) 2, true) || GameCanvas.consumeKey((byte) 13, true)) {
                    // Keys 2/13 step focusIndex forward and keys 3/15 step it back, both wrapping
                    // within 0..5. The confirm keys start play only for an enabled choice.
                    PlayScreen.focusIndex = (byte) ((PlayScreen.focusIndex + 1) % 6);
                } else if (GameCanvas.consumeKey((byte) 3, true) || GameCanvas.consumeKey((byte) 15, true)) {
                    PlayScreen.focusIndex = (byte) ((PlayScreen.focusIndex + 6 - 1) % 6);
                } else if (GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 5, true) || GameCanvas.consumeKey((byte) 14, true)) {
                    if (choiceEnabled[PlayScreen.focusIndex]) {
                        PlayScreen.begin();
                    }
                } else if (GameCanvas.consumeKey((byte) 6, true)) {
                    GameLoop.setNextScene(82);
                }
                break;
            case 84:
                // revealTicks rises once per tick. A confirm key, or passing 100 ticks, moves to
                // the next row and restarts the reveal; after the last row the scene returns to
                // 62.
                revealTicks++;
                if (GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 5, true) || GameCanvas.consumeKey((byte) 14, true) || revealTicks > 100) {
                    if (revealPage + 1 < helpPageCount) {
                        revealPage++;
                        revealTicks = 0;
                    } else {
                        GameLoop.setNextScene(62);
                    }
                }
                break;
            case 85:
                if (GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 5, true) || GameCanvas.consumeKey((byte) 14, true)) {
                    // Returning to scene 70 sets resumeCodeEdit so that scene's entry keeps the
                    // current digits. ensureMusic is called directly here.
                    if (GameLoop.previousScene == 70) {
                        resumeCodeEdit = true;
                    }

                    GameLoop.setNextScene(GameLoop.previousScene);
                    ensureMusic();
                }
        }
    }

    /**
     * Draws the shared backdrop from a bit mask: 1 is a vertical gradient, 4 particle bursts, 16,
     * 32 and 64 are three frame styles, and 8 is the emblem, drawn only together with one of 16,
     * 32 or 64. For example, 73 = 64 + 8 + 1 and 29 = 16 + 8 + 4 + 1.
     */
    public static void drawLayers(Graphics g, int layers) {
        if ((layers & 1) != 0) {
            // 21 bands start 10 pixels apart but are 11 tall, so neighbours overlap by one pixel.
            // Blue rises linearly; band 10 gets 200 * 10 / 20 = 100.
            for (int band = 0; band < 21; band++) {
                g.setColor(0, 0, 200 * band / 20);
                g.fillRect(0, band * 10, 176, 11);
            }
        }

        if ((layers & 4) != 0) {
            // A burst of 20 particles starts every 20th frameTick at a random point, coloured with
            // the next flashColors entry. Existing particles are rendered on every call.
            if (GameLoop.frameTick % 20 == 0) {
                // Positions are 16.16 fixed point: abs(nextInt() % 176) is 0..175, shifted left by
                // 16.
                int baseX = Math.abs(GameCanvas.random.nextInt() % 176) << 16;
                int baseY = Math.abs(GameCanvas.random.nextInt() % 204) << 16;
                int color = flashColors[flashIndex++ % flashColors.length];

                for (int particle = 0; particle < 20; particle++) {
                    // The 20 particles are spread evenly over the 512-entry sineTable (particle 5
                    // reads entry 128). The x part reads 127 entries further on, and each velocity
                    // gets random jitter of up to 65535 either way.
                    int sourceIndex = particle * 512 / 20;
                    int sineY = HudRenderer.sineTable[sourceIndex % 512] * 3;
                    int sineX = HudRenderer.sineTable[(sourceIndex + 127) % 512] * 3;
                    int velocityX = sineX + GameCanvas.random.nextInt() % 65536;
                    int velocityY = sineY + GameCanvas.random.nextInt() % 65536;
                    HudRenderer.spawnParticle(baseX, baseY, velocityX, velocityY, velocityX >> 5, (velocityY >> 5) - 3000, (byte) 28, color, (byte) 1);
                }
            }

            HudRenderer.renderParticles(g, true);
        }

        if ((layers & 16) != 0) {
            // Mask 16 draws sprites 19 and 18 at the top, offset by half of dimensions[19][3]. The
            // emblem, sprite 3 at (29, 25), gets 3 instead of 0 as its last argument when
            // cheatEnabled is set.
            HudRenderer.drawSprite(19, (-HudRenderer.dimensions[19][3] >> 1) + HudRenderer.dimensions[18][5], 0, 0, 0);
            HudRenderer.drawSprite(18, (HudRenderer.dimensions[19][3] >> 1) + HudRenderer.dimensions[18][3] - HudRenderer.dimensions[18][5], 0, 0, 2);
            if ((layers & 8) != 0) {
                HudRenderer.drawSprite(3, 29, 25, 0, cheatEnabled ? 3 : 0);
            }
        }

        if ((layers & 32) != 0) {
            // Tiles sprite 19 from left to right and pulls the last tile back so it ends exactly
            // at right. For example, with left 40, right 136 and a tile width of 30, tiles land at
            // 40, 70, 100 and 106 instead of 130.
            int left = 44 - HudRenderer.dimensions[18][5];
            int right = 132 + HudRenderer.dimensions[18][5];

            for (int x = left; x < right; x += HudRenderer.dimensions[19][3]) {
                int shift = 0;
                if (x + HudRenderer.dimensions[19][3] > right) {
                    shift = -(x + HudRenderer.dimensions[19][3] - right);
                }

                HudRenderer.drawSprite(19, x + shift, 0, 0, 0);
            }

            // Sprite 18 is then drawn at both edges of the strip, the right one with last argument
            // 2.
            HudRenderer.drawSprite(18, 44 - HudRenderer.dimensions[18][3] + HudRenderer.dimensions[18][5], 0, 0, 0);
            HudRenderer.drawSprite(18, 132 + HudRenderer.dimensions[18][3] - HudRenderer.dimensions[18][5], 0, 0, 2);
            if ((layers & 8) != 0) {
                HudRenderer.drawSprite(2, 88, panelY, 0, cheatEnabled ? 3 : 0);
            }
        }

        if ((layers & 64) != 0) {
            // Mask 64 fills a solid strip of the same span in place of the tiles, with the same
            // edges and emblem.
            g.setColor(1852825);
            g.fillRect(44 - HudRenderer.dimensions[18][5], 0, 88 + (HudRenderer.dimensions[18][5] << 1), 204);
            HudRenderer.drawSprite(18, 44 - HudRenderer.dimensions[18][3] + HudRenderer.dimensions[18][5], 0, 0, 0);
            HudRenderer.drawSprite(18, 132 + HudRenderer.dimensions[18][3] - HudRenderer.dimensions[18][5], 0, 0, 2);
            if ((layers & 8) != 0) {
                HudRenderer.drawSprite(2, 88, panelY, 0, cheatEnabled ? 3 : 0);
            }
        }
    }

    /**
     * Draws the current scene. It mostly reads state prepared by enterCurrentState and
     * updateState, but it also writes some: the arrow positions, arrowBounce in scene 70, and
     * helpPage and questionPage, which scene 62 resets on every paint.
     */
    public static void paintState(Graphics g) {
        switch (GameLoop.currentScene) {
            case 59: {
                int index;
                // The intro stage is frameCount / 15, held at the last index: ticks 0..14 are
                // stage 0, 15..29 stage 1, and 30 onward stage 2. Earlier stages draw their sprite
                // at (88, 102), the last one at (0, 0).
                if ((index = GameLoop.frameCount / 15) >= backgroundColors.length) {
                    index = backgroundColors.length - 1;
                }

                g.setColor(backgroundColors[index]);
                g.fillRect(0, 0, 176, 204);
                if (index < introSprites.length - 1) {
                    HudRenderer.drawSprite(introSprites[index], 88, 102, 0, 0);
                } else {
                    HudRenderer.drawSprite(introSprites[index], 0, 0, 0, 0);
                }
                break;
            }
            case 60:
                drawLayers(g, 41);
                ControlPanel.paintButtons(g);
                GameLoop.drawSoftKeys(9, -1);
                break;
            case 62:
                // Resets the paging of scenes 66 and 67 every time scene 62 is drawn, then falls
                // through to the shared button-scene drawing.
                helpPage = 0;
                questionPage = 0;
            case 63:
            case 64:
            case 69:
            case 71:
            case 82:
                drawLayers(g, 73);
                drawMessage(g);
                ControlPanel.paintButtons(g);
                // Scene 62 shows only the left soft key; the other button scenes also show soft
                // key 10.
                if (GameLoop.currentScene == 62) {
                    GameLoop.drawSoftKeys(9, -1);
                } else {
                    GameLoop.drawSoftKeys(9, 10);
                }
                break;
            default:
                break;
            case 66: {
                drawLayers(g, 29);
                // Lines start at helpTop, passed as the vertical position, and advance by
                // metrics[0]. The counter at the bottom reads, for example, 3/13.
                int y = helpTop;

                for (int index = 0; index < helpPages[helpPage].length; index++) {
                    HudRenderer.drawText(g, 0, GameLoop.infoStrings[helpPages[helpPage][index]], 88 + (HudRenderer.dimensions[19][3] >> 2), y, 1, 17, -1);
                    y += HudRenderer.metrics[0];
                }

                HudRenderer.drawText(g, 0, new StringBuffer().append(helpPage + 1).append("/").append(helpPages.length).toString(), 88, 203, 1, 64, -1);
                if (cheatEnabled) {
                    HudRenderer.drawText(g, 1, "CHEAT OK!!!", 1, 1, 1, 20, -1);
                }

                arrowLeftX = 66;
                arrowLeftY = 204 - (HudRenderer.offsets[0] >> 1);
                // The arrows blink, showing on three of every four frameTicks, and each appears
                // only when a page exists in that direction.
                if (helpPage > 0 && (GameLoop.frameTick & 3) >= 1) {
                    HudRenderer.drawSprite(16, arrowLeftX + 15, arrowLeftY, 0, 0);
                }

                arrowRightX = 110;
                arrowRightY = 204 - (HudRenderer.offsets[0] >> 1);
                if (helpPage < helpPages.length - 1 && (GameLoop.frameTick & 3) >= 1) {
                    HudRenderer.drawSprite(17, arrowRightX + 5, arrowRightY, 0, 0);
                }

                GameLoop.drawSoftKeys(-1, 10);
                break;
            }
            case 67:
                drawLayers(g, 29);
                // Uses questionTop from entry or paging, and questionLineHeight as the line step.
                HudRenderer.drawLines(g, questionPages[questionPage], GameLoop.infoStrings, null, HudRenderer.dimensions[19][3] - 1, questionTop, 176 - HudRenderer.dimensions[19][3] - 10, 0, 1, questionLineHeight, 20, -1, false, true);
                HudRenderer.drawText(g, 0, new StringBuffer().append(questionPage + 1).append("/").append(questionPages.length).toString(), 88, 203, 1, 64, -1);
                arrowLeftX = 66;
                arrowLeftY = 204 - (HudRenderer.offsets[0] >> 1);
                if (questionPage > 0 && (GameLoop.frameTick & 3) >= 1) {
                    HudRenderer.drawSprite(16, arrowLeftX, arrowLeftY, 0, 0);
                }

                arrowRightX = 110;
                arrowRightY = 204 - (HudRenderer.offsets[0] >> 1);
                if (questionPage < questionPageCount - 1 && (GameLoop.frameTick & 3) >= 1) {
                    HudRenderer.drawSprite(17, arrowRightX, arrowRightY, 0, 0);
                }

                GameLoop.drawSoftKeys(-1, 10);
                break;
            case 70:
                drawLayers(g, 5);
                // Dial sprite 20 + dialIndex (sprites 20..25) sits on a shaded box centred at
                // (110, 102).
                drawShadowBox(g, 110, 102, dialWidth);
                HudRenderer.drawSprite(20 + PlayScreen.dialIndex, 110, 102, 0, 0);
                // In dial mode the up and down arrows are drawn on even modeTimer values.
                // arrowBounce moves one pixel toward 0 per paint, so after a dial step one arrow
                // jumps out, grows longer and then eases back.
                if (dialMode && (modeTimer & 1) == 0) {
                    int shiftUp = 0;
                    int shiftDown = 0;
                    if (arrowBounce < 0) {
                        shiftUp = arrowBounce++;
                    }

                    if (arrowBounce > 0) {
                        shiftDown = arrowBounce--;
                    }

                    ControlPanel.drawArrow(g, 110, 102 - (dialWidth >> 1) - 12 + shiftUp, dialWidth - (dialWidth >> 2) - shiftUp, 2);
                    ControlPanel.drawArrow(g, 110, 102 + (dialWidth >> 1) + 12 + shiftDown, dialWidth - (dialWidth >> 2) + shiftDown, 3);
                }

                // Edit mode draws a black band with grey edges below the dial, and the prompt
                // menuStrings[17] in a dialog at its top.
                if (!dialMode) {
                    g.setColor(0);
                    g.fillRect(0, editBandTop, 176, editBandHeight);
                    g.setColor(9868950);
                    g.fillRect(0, editBandTop - 1, 176, 1);
                    g.fillRect(0, editBandTop + editBandHeight, 176, 1);
                    drawDialog(g, 110, editBandTop, 104, HudRenderer.metrics[1], GameLoop.menuStrings[17]);
                }

                // Characters are 17 pixels apart starting at x 85. During the countdown in edit
                // mode they are hidden on odd modeTimer values, so they blink. Cursor sprites 14
                // and 15 frame the selected slot on two of every four ticks, only in idle edit
                // mode.
                for (int index = 0; index < 4; index++) {
                    if (dialMode || (modeTimer & 1) != 1) {
                        HudRenderer.drawText(g, 2, charTable[codeDigits[index]], 85 + index * 17, textY, 0, 3, -1);
                    }

                    if ((GameLoop.frameTick & 3) < 2 && index == cursorSlot && !dialMode && modeTimer == 0) {
                        HudRenderer.drawSprite(14, 85 + index * 17 - 1, textY - (HudRenderer.metrics[2] >> 1), 0, 0);
                        HudRenderer.drawSprite(15, 85 + index * 17 - 1, textY - 1 + (HudRenderer.metrics[2] >> 1), 0, 0);
                    }
                }

                // Mask 24 (16 + 8) draws the frame and emblem last, over the dial area.
                drawLayers(g, 24);
                if (canSubmit) {
                    GameLoop.drawSoftKeys(12, 10);
                } else {
                    GameLoop.drawSoftKeys(-1, 10);
                }
                break;
            case 76: {
                drawLayers(g, 1);
                HudRenderer.drawText(g, 2, GameLoop.menuStrings[34], 88, titleY - 1, 0, 65, -1);
                PlayScreen.drawPanel(g, 11, listTop, 154, listHeight);
                HudRenderer.drawSprite(54 + selectedChoice, 22 + (listHeight >> 1), listTop + (listHeight >> 1), 0, 0);
                HudRenderer.drawText(g, 0, new StringBuffer().append(GameLoop.labelStrings[PlayScreen.choiceLabels[selectedChoice][0]]).append(" ").append(GameLoop.labelStrings[PlayScreen.choiceLabels[selectedChoice][1]]).toString(), 153, listTop + (listHeight >> 1), 1, 10, -1);
                if ((GameLoop.frameTick & 3) >= 1) {
                    arrowLeftX = 18;
                    arrowLeftY = listTop + (listHeight >> 1);
                    arrowRightX = 158;
                    arrowRightY = listTop + (listHeight >> 1);
                    HudRenderer.drawSprite(16, arrowLeftX, arrowLeftY, 0, 0);
                    HudRenderer.drawSprite(17, arrowRightX, arrowRightY, 0, 0);
                }

                PlayScreen.drawPanel(g, 11, detailTop, 154, detailHeight);
                // scale is fixed point with 256 meaning full size. For example, a detailIconSize
                // of 32 with 22-pixel rows gives 256 * 16 / 32 = 128 (half size) and a height of
                // 16.
                int scale = 256;
                int height;
                if ((height = detailIconSize) > detailRowHeight - 6) {
                    scale = 256 * (detailRowHeight - 6) / height;
                    height = detailRowHeight - 6;
                }

                // Even rows shift by +rowShake and odd rows by -rowShake, so neighbouring rows
                // move in opposite directions.
                for (int row = 0; row < 3; row++) {
                    int shake;
                    if ((row & 1) == 0) {
                        shake = rowShake;
                    } else {
                        shake = -rowShake;
                    }

                    int rowY = detailTop + row * detailRowHeight + (detailRowHeight >> 1);
                    HudRenderer.drawText(g, 1, String.valueOf(rowValues[selectedChoice][row]), 154 + shake, rowY, 0, 10, -1);
                    HudRenderer.drawText(g, 1, rowLabels[selectedChoice][row], 22 + shake + height + 4, rowY, 0, 6, -1);
                    HudRenderer.drawRegion(g, 22 + shake, rowY - (height >> 1), height, height, 48, 0, 160, 16, 8, 80, 8);
                    if (rowIcons[selectedChoice][row] != -1) {
                        // Icons are drawn unscaled when no shrinking is needed, otherwise through
                        // drawScaledSprite at the computed scale.
                        if (scale == 256) {
                            HudRenderer.drawSprite(26 + rowIcons[selectedChoice][row], 22 + shake + (height >> 1), rowY, 0, 0);
                        } else {
                            HudRenderer.drawScaledSprite(26 + rowIcons[selectedChoice][row], 22 + shake + (height >> 1), rowY, scale, scale, 255, 0);
                        }
                    }

                    g.setColor(16777215);
                    g.drawRect(22 + shake - 2, rowY - (height >> 1) - 1, height + 1, height - 1);
                }

                GameLoop.drawSoftKeys(-1, 10);
                break;
            }
            case 78:
            case 79:
            case 80: {
                // Nothing is drawn while these scenes only forward to scene 81 (variant 0,
                // saveState 1).
                if (ResourceLoader.saveState == 1 && ResourceLoader.variant == 0) {
                    break;
                }

                drawLayers(g, 5);
                // By default the text block sits at the bottom, one line higher per
                // HudRenderer.extraRows. With the banner shown it starts at 153 + metrics[0]
                // instead.
                int baseY = 204 - HudRenderer.metrics[0] * (HudRenderer.extraRows + 1);
                if (ResourceLoader.saveState == 1) {
                    if (ResourceLoader.showBanner) {
                        HudRenderer.drawSprite(70, 0, 102 - ((Image) HudRenderer.sprites[32][0]).getHeight() / 2, 0, 0);
                        baseY = 153 + HudRenderer.metrics[0];
                    }

                    HudRenderer.drawLines(g, new short[]{3, 4}, ResourceLoader.strings, null, 88, baseY, 168, 0, 1, HudRenderer.metrics[0], 3, -1, false, true);
                } else {
                    // The picture for picturePage is centred vertically on 102 using the height of
                    // its Image in sprites[29 + picturePage].
                    HudRenderer.drawSprite(67 + picturePage, 0, 102 - ((Image) HudRenderer.sprites[29 + picturePage][0]).getHeight() / 2, 0, 0);
                    int labelY = 204 - HudRenderer.offsets[0] + 1;
                    // Shows the page as picturePage + 1 over picturePageMax + 1; for example, 1/3
                    // on the first of three pages.
                    HudRenderer.drawText(g, 0, new StringBuffer().append(picturePage + 1).append("/").append(picturePageMax + 1).toString(), 88, labelY, 1, 3, -1);
                    arrowLeftX = 66;
                    arrowLeftY = labelY;
                    if (picturePage > 0 && (GameLoop.frameTick & 3) >= 1) {
                        HudRenderer.drawSprite(16, arrowLeftX, arrowLeftY, 0, 0);
                    }

                    arrowRightX = 110;
                    arrowRightY = labelY;
                    if (picturePage < picturePageMax && (GameLoop.frameTick & 3) >= 1) {
                        HudRenderer.drawSprite(17, arrowRightX, arrowRightY, 0, 0);
                    }
                }

                PlayScreen.drawPanel(g, 11, 3, 154, HudRenderer.metrics[0]);
                HudRenderer.drawText(g, 0, ResourceLoader.strings[1], 88, (HudRenderer.metrics[0] >> 1) + 3, 1, 3, -1);
                if (ResourceLoader.loadState == 1) {
                    GameLoop.drawSoftKeys(-1, 10);
                } else {
                    GameLoop.drawSoftKeys(9, -1);
                }
                break;
            }
            case 81: {
                drawLayers(g, 5);
                PlayScreen.drawPanel(g, 11, 3, 154, HudRenderer.metrics[0]);
                HudRenderer.drawText(g, 0, ResourceLoader.strings[1], 88, (HudRenderer.metrics[0] >> 1) + 3, 1, 3, -1);
                PlayScreen.drawPanel(g, -5, HudRenderer.metrics[0] << 1, 186, HudRenderer.metrics[0] * (HudRenderer.extraRows + 1));
                short[] textIds = new short[]{0};
                // Option 0 draws strings 0 and 2, otherwise only string 0.
                if (ResourceLoader.option == 0) {
                    textIds = new short[]{0, 2};
                }

                HudRenderer.drawLines(g, textIds, ResourceLoader.strings, null, 88, HudRenderer.metrics[0] * 3, 118, 0, 1, HudRenderer.metrics[0], 3, -1, false, true);
                ControlPanel.paintButtons(g);
                if (ResourceLoader.loadState == 1) {
                    GameLoop.drawSoftKeys(9, 10);
                } else {
                    GameLoop.drawSoftKeys(9, -1);
                }
                break;
            }
            case 83: {
                drawLayers(g, 29);
                g.setColor(0);
                g.fillRect(0, bandTop, 176, bandHeight);
                g.setColor(9868950);
                g.fillRect(0, bandTop - 1, 176, 1);
                g.fillRect(0, bandTop + bandHeight, 176, 1);
                drawDialog(g, 88, bandTop, 154, HudRenderer.metrics[1], GameLoop.menuStrings[42]);
                String label = new StringBuffer().append(GameLoop.labelStrings[PlayScreen.choiceLabels[PlayScreen.focusIndex][0]]).append(" ").append(GameLoop.labelStrings[PlayScreen.choiceLabels[PlayScreen.focusIndex][1]]).toString();
                HudRenderer.drawText(g, 1, label, 88, 102, 0, 3, -1);
                if ((GameLoop.frameTick & 3) >= 1) {
                    // Each arrow sits 11 pixels beyond half of the label width that measureText
                    // returns, so the arrows follow the label's length.
                    arrowLeftX = 88 - (HudRenderer.measureText(1, label, 0) >> 1) - 11;
                    arrowLeftY = 102;
                    arrowRightX = 88 + (HudRenderer.measureText(1, label, 0) >> 1) + 11;
                    arrowRightY = 102;
                    HudRenderer.drawSprite(16, arrowLeftX, arrowLeftY, 0, 0);
                    HudRenderer.drawSprite(17, arrowRightX, arrowRightY, 0, 0);
                }

                // A disabled choice shows menuStrings[44] near the band's lower right, and the
                // confirm soft key is left out.
                if (!choiceEnabled[PlayScreen.focusIndex]) {
                    HudRenderer.drawText(g, 0, GameLoop.menuStrings[44], 173, bandTop + bandHeight - 2, 1, 72, -1);
                }

                if (choiceEnabled[PlayScreen.focusIndex]) {
                    GameLoop.drawSoftKeys(9, 10);
                } else {
                    GameLoop.drawSoftKeys(-1, 10);
                }
                break;
            }
            case 84:
                drawLayers(g, 29);

                // Only the first revealTicks entries of the row are drawn, one text line apart at
                // x 165, so lines appear one per tick.
                for (int index = 0; index < helpPages[revealPage].length && revealTicks > index; index++) {
                    HudRenderer.drawText(g, 0, GameLoop.infoStrings[helpPages[revealPage][index]], 165, (index + 1) * HudRenderer.metrics[0], 1, 24, -1);
                }

                GameLoop.drawSoftKeys(12, -1);
                break;
            case 85:
                drawLayers(g, 45);
                HudRenderer.drawText(g, 1, GameLoop.menuStrings[22], 88, 101, 0, 3, -1);
                GameLoop.drawSoftKeys(9, -1);
        }
    }

    /**
     * Draws a band centred on (x, y): a border-coloured rectangle, a rounded fill inset 8 pixels,
     * then one-pixel lines above and below that blend from border colour to fill colour in 19
     * segments of width / 20. The top line runs left to right and the bottom right to left. For
     * example, width 104 gives 5-pixel segments with blend factors 0, 12, ... 216.
     */
    private static void drawDialog(Graphics g, int x, int y, int width, int height, String text) {
        int borderColor = 9868950;
        int fillColor = 1052688;
        int left = x - width / 2;
        int top = y - height / 2;
        g.setColor(borderColor);
        g.fillRect(left, top - 2, width, height + 4);
        g.setColor(fillColor);
        g.fillRoundRect(left + 8, top, width - 16, height, 3, 3);
        g.fillRect(left + 1, top - 2 - 1, width - 2, 1);
        g.fillRect(left + 1, top + 2 + height, width - 2, 1);

        for (int step = 0; step < 19; step++) {
            g.setColor(HudRenderer.blendColor(borderColor, fillColor, step * 12));
            g.fillRect(left + 1 + width / 20 * step, top - 2 - 1, width / 20, 1);
            g.fillRect(left + width - 1 - width / 20 * (step + 1), top + 2 + height, width / 20, 1);
        }

        // Text is optional and is centred one pixel below y.
        if (text != null) {
            HudRenderer.drawText(g, 1, text, x, y + 1, 0, 3, -1);
        }
    }

    /**
     * Draws the banner prepared by showButtons or scene 71: a filled band at messageY with a
     * lighter line on its top and bottom edges, and the wrapped text centred vertically using
     * fontHeight and HudRenderer.extraRows.
     */
    private static void drawMessage(Graphics g) {
        if (messageLines[0] != null) {
            g.setColor(55, 40, 75);
            g.fillRect(0, messageY, 176, messageHeight);
            g.setColor(128, 100, 167);
            g.fillRect(0, messageY, 176, 1);
            g.fillRect(0, messageY + messageHeight - 1, 176, 1);
            int textTop = messageY + (fontHeight + messageHeight >> 1) - fontHeight * HudRenderer.extraRows / 2;
            HudRenderer.drawLines(g, messageIds, messageLines, null, 88, textTop, 166, 1, 0, fontHeight, 3, -1, false, true);
        }
    }

    /**
     * Draws a light square, size + size / 10 wide, centred on (x, y), with a darker one-pixel
     * edge, then a size-wide gradient on top. For example, size 40 gives a 44-pixel outer square.
     */
    private static void drawShadowBox(Graphics g, int x, int y, int size) {
        int shadow = size / 10;
        g.setColor(200, 200, 200);
        g.fillRect(x - (size + shadow >> 1), y - (size + shadow >> 1), size + shadow, size + shadow);
        g.setColor(150, 150, 150);
        g.fillRect(x - (size + shadow >> 1) - 1, y - (size + shadow >> 1), 1, size + shadow);
        g.fillRect(x + (size + shadow >> 1) + 0, y - (size + shadow >> 1), 1, size + shadow);
        g.fillRect(x - (size + shadow >> 1), y - (size + shadow >> 1) - 1, size + shadow, 1);
        g.fillRect(x - (size + shadow >> 1), y + (size + shadow >> 1), size + shadow, 1);

        // Ten grey bands darken from 140 to 68, each size / 10 + 1 tall so neighbouring bands
        // overlap by one pixel.
        for (int band = 0; band < 10; band++) {
            g.setColor(140 - (band << 3), 140 - (band << 3), 140 - (band << 3));
            g.fillRect(x - (size >> 1), y - (size >> 1) + size * band / 10, size, size / 10 + 1);
        }
    }

    /**
     * Enables all six choices of scene 83 and sets ResourceLoader mode 1. Setting cheatEnabled
     * stops further sequence tracking and changes the emblem argument and scene 66's text.
     */
    private static void unlockAll() {
        for (int index = 0; index < choiceEnabled.length; index++) {
            choiceEnabled[index] = true;
        }

        ResourceLoader.setMode(1);
        cheatEnabled = true;
    }

    /**
     * Makes sure the right music track is loaded: menu scenes need player slot 1 and scene 70
     * needs slot 2. Music is stopped and requested again only when that slot is empty, so moving
     * between menu scenes does not restart a track that is already playing.
     */
    private static void ensureMusic() {
        switch (GameLoop.currentScene) {
            case 62:
            case 63:
            case 64:
            case 66:
            case 67:
            case 69:
            case 71:
            case 76:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
                if (SoundManager.players[1] == null) {
                    SoundManager.stopMusic();
                    SoundManager.requestTrack((byte) 1, 0);
                }
                break;
            case 70:
                if (SoundManager.players[2] == null) {
                    SoundManager.stopMusic();
                    SoundManager.requestTrack((byte) 2, 0);
                }
        }
    }
}
