/*
 * Runs the front-end screens (splash, sound prompt, main menu, settings, exit confirmation, help,
 * questions, password entry, records, story and online pages, level select, credits), keyed on
 * AppFlow.screenId. initState prepares a screen when it is entered, update handles input once per
 * tick and requests the next state, and paint draws the screen. setupMenu fills the shared
 * menuItems, menuTargets and message-box fields before calling SpinWheel.setup; SpinWheel then owns the
 * cursor, selection and row values that update reads back. Layout constants come from
 * Renderer.fontMaxWidth and spriteDefs, read once when the class initialises. Password, record and
 * unlock arrays are shared with GmgConfig and SettingsData.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuData {
  /**
   * Each inner array holds the text codes of one menu row. In update state 60, row 0 turns sound
   * on at full volume and row 1 turns it off.
   */
  public static final byte[][] soundMenuItems = { { 10 }, { 11 } };

  /**
   * Seven rows kept index-aligned with mainMenuTargets. setupMenu shows row 2 only when
   * extendedMenu is set, and row 6 only when online mode is on and GmgConfig.location is 1.
   */
  public static final byte[][] mainMenuItems = { { 41 }, { 48 }, { 2 }, { 3 }, { 4 }, { 5 }, { 39 } };

  /**
   * The screen state requested when the matching main row is chosen: 82 password or level select,
   * 76 records, 63 sound and vibration, 67 questions, 66 help, 64 exit confirmation, 79 online
   * page.
   */
  public static final byte[] mainMenuTargets = { 82, 76, 63, 67, 66, 64, 79 };

  /**
   * Each settings row has two codes instead of one, and setupMenu sets the row's starting value
   * with SpinWheel.setSelection.
   */
  public static final byte[][] settingsItems = { { 11, 10 }, { 15, 16 } };

  /**
   * A target of -1 means choosing the row causes no screen change. Update state 63 only requests a
   * screen when the target is not -1.
   */
  public static final byte[] settingsTargets = { -1, -1 };

  /**
   * Row 0 opens password input (70). Row 1 starts a level straight away with the current password.
   */
  public static final byte[][] passwordItems = { { 36 }, { 35 } };

  /**
   * Row 0 selects password mode (gameMode 0) and row 1 selects level-select mode (gameMode 1).
   */
  public static final byte[][] startItems = { { 0 }, { 43 } };

  /**
   * Row 1 opens the link for the current story page, then exits or returns as GMG-AppState says.
   * Row 0 exits or returns to the loading state, depending on GmgConfig.location.
   */
  public static final byte[][] onlineItems = { { 8 }, { 7 } };

  /**
   * Row 0 answers no and returns to the main menu. Row 1 answers yes and quits, or shows page 80
   * first when online.
   */
  public static final byte[][] exitItems = { { 8 }, { 7 } };

  /**
   * Row 0 remembers the password and starts the level. Row 1 does not remember it and goes back to
   * the password screen.
   */
  public static final byte[][] rememberItems = { { 32 }, { 33 } };

  /*
   * items and target screens of the current menu
   */
  public static byte[][] menuItems;

  /**
   * Only setupMenu's main-menu and settings branches allocate this array. Other menus leave
   * whatever the previous screen stored here.
   */
  public static byte[] menuTargets;

  /**
   * One sprite for each 15-tick splash phase. Update leaves the splash after 15 * 3 = 45 ticks.
   */
  public static final int[] splashImages = { 1, 0, 4 };

  /**
   * Fill colour for each splash phase, indexed the same way as splashImages.
   */
  public static final int[] splashColors = { 0, 0, 2237030 };

  /*
   * page arrow positions
   */
  public static int arrowLeftX;

  /**
   * paint sets these arrow coordinates again on each frame of the paged screens, so their values
   * always belong to the last screen drawn.
   */
  public static int arrowLeftY;

  public static int arrowRightX;

  public static int arrowRightY;

  /*
   * how to play pages
   */
  public static final short[][] helpPages = { { 1, 2, 3 }, { 1, 2, 9, 13, 14 },
                                              { 4, 5, 17, 18, 12 }, { 7, 8 },
                                              { 6, 10, 0, 8, 11 },
                                              { 15, 16, 13, 14, 12 },
                                              { 19, 0, 20, 21, 22, 23, 24 },
                                              { 19, 0, 34, 35, 36, 37, 38 },
                                              { 19, 0, 39, 40, 41, 42, 43 },
                                              { 19, 0, 39, 44, 45, 46, 47 },
                                              { 25, 0, 26, 27, 0, 28, 29 },
                                              { 25, 0, 30, 31, 0, 32, 33 },
                                              { 48, 49 } };

  /**
   * Each helpPages row lists infoStrings indices, drawn one per line. The credits screen reuses the
   * same rows.
   */
  public static final int helpPageCount = helpPages.length;

  /**
   * Reset to 0 every time the main menu is painted, so help always reopens on its first page.
   */
  public static int helpPage;

  /**
   * The y of the first help line, centring the page in 206 px. With 3 lines of height 12: (206 -
   * 36) / 2 = 85.
   */
  public static int helpTop;

  /**
   * Each row lists infoStrings indices. wrapText and drawWrappedText wrap them, so one id may fill
   * several screen lines.
   */
  public static final short[][] questionPages = { { 50, 0, 51 }, { 50, 0, 52 },
                                                  { 50, 0, 53 }, { 54, 0, 55 },
                                                  { 56, 0, 57, 0, 58 },
                                                  { 59, 0, 60, 0, 61 },
                                                  { 59, 0, 62, 0, 63 },
                                                  { 64, 0, 65 } };

  public static final int questionPageCount = questionPages.length;

  /**
   * Two pixels tighter than font 0's normal line height, so question pages fit more wrapped lines.
   */
  public static final int questionLineHeight = Renderer.fontMaxWidth[0] - 2;

  public static int questionPage;

  public static int questionTop;

  /**
   * The title sprite is drawn at this y, and setupMenu positions menus below it.
   */
  public static final int titleY = 10 + Renderer.spriteDefs[2][6];

  /**
   * Menu rows are spaced at twice the font-1 line height.
   */
  public static final int menuItemHeight = Renderer.fontMaxWidth[1] << 1;

  public static final int messageMargin = Renderer.fontMaxWidth[2];

  public static final int messageLineHeight = Renderer.fontMaxWidth[1];

  public static final int questionMargin = Renderer.fontMaxWidth[2] + 2;

  /*
   * message requester
   */
  public static String messageTitle;

  /**
   * wrapText and drawWrappedText take an id array. The single id 0 selects messageLines[0] as the
   * text to wrap.
   */
  public static short[] messageIds = new short[1];

  /**
   * When messageLines[0] is null, drawMessageLine draws nothing, so clearing it hides the message
   * box.
   */
  public static String[] messageLines = new String[1];

  /**
   * Top edge of the message box. setupMenu places it just above SpinWheel.startY.
   */
  public static int messageY;

  /**
   * Box height in pixels: 2 plus the wrapped line count times messageLineHeight.
   */
  public static int messageHeight;

  /*
   * password input
   */
  public static final int portraitSize = Renderer.spriteDefs[20][4];

  /**
   * 103 is the vertical centre of the 206-px screen. The input strip starts below the portrait,
   * which is centred there.
   */
  public static final int inputTop = 103 + portraitSize;

  public static final int inputHeight = Renderer.fontMaxWidth[2] << 1;

  /**
   * Text baseline in the input strip: half the strip height down from inputTop, plus half a font-0
   * line.
   */
  public static final int inputTextY = inputTop + (inputHeight >> 1) + (Renderer.fontMaxWidth[0] >> 1);

  /**
   * True while choosing a portrait and false while editing the four characters. Update toggles it
   * when transitionTimer runs out.
   */
  public static boolean portraitMode;

  /**
   * Counts down once per tick while a mode switch runs (set to 10). When a fade is requested it
   * holds 99 (confirm) or 199 (back), and update state 70 tells them apart with the > 100 test,
   * because the countdown is skipped while fading.
   */
  public static int transitionTimer;

  /**
   * Set to plus or minus half a font-1 height when the portrait changes. paint steps it one unit
   * toward 0 per frame to bounce the arrows.
   */
  public static int arrowBounce;

  /**
   * Controls whether the confirm button is drawn and whether confirming from text mode is
   * accepted.
   */
  public static boolean hasWord;

  /**
   * Counts ticks while an up or down key is held. A character step happens at tick 0 and again on
   * every tick after repeatDelay is exceeded.
   */
  public static int repeatTicks;

  public static int repeatDelay = 5;

  /**
   * Indexed by password code: codes 0-25 give 'A'-'Z' and codes 26-35 give digits.
   */
  public static final String[] charset = new String[36];

  /**
   * Four indices into charset, one for each password position, edited in state 70.
   */
  public static byte[] passwordCodes = new byte[4];

  /**
   * Copied into password whenever the password screen (69) is entered.
   */
  public static String savedPassword = "PYR1";

  /**
   * Rebuilt from passwordCodes when text input is confirmed, then trimmed.
   */
  public static String password;

  public static final int bannerHeight = Renderer.fontMaxWidth[2] << 1;

  /**
   * Centres the level-select banner on the screen's middle row, y = 103.
   */
  public static final int bannerTop = 103 - (bannerHeight >> 1);

  /**
   * The position being edited, 0 to 3. It wraps in both directions.
   */
  public static int passwordCursor;

  /**
   * When set, choosing password mode on screen 82 goes through the remember prompt (71) first.
   */
  public static boolean askRemember;

  public static boolean rememberPassword;

  static {
    // Fills charset with one-character strings, 'A'-'Z' first, then the digits, reusing a single
    // char buffer.
    int i = 0;

    char[] chars = new char[1];

    i = 0;

    while (i < 26) {
      chars[0] = (char)(65 + i);
      charset[i] = new String(chars);
      i++;
    }

    i = 0;

    while (i < 10) {
      chars[0] = (char)(48 + i);
      charset[26 + i] = new String(chars);
      i++;
    }

    charset[35] = new String(chars);
  }

  /*
   * records
   */
  public static String[][] recordNames = new String[6][3];

  /**
   * Records are organised as 6 slots of 3 rows, and recordSlot picks which slot is shown.
   */
  public static int[][] recordScores = new int[6][3];

  public static int[][] recordMarks = new int[6][3];

  public static int[][] recordValues = new int[6][3];

  /**
   * The slot shown on the records screen, 0 to 5. It wraps with modulo 6 and is reset to 0 when
   * the screen is left.
   */
  public static int recordSlot;

  public static final int recordTitleY = Renderer.fontMaxWidth[2];

  public static final int recordHeaderTop = recordTitleY + Renderer.fontMaxWidth[0];

  public static final int recordHeaderHeight = Renderer.spriteDefs[54][3] + 8;

  public static final int recordListTop = recordHeaderTop + recordHeaderHeight + Renderer.fontMaxWidth[0];

  /**
   * The list fills the space from recordListTop down to one font-0 line above the 206-px bottom,
   * and each of the 3 rows gets a third of it.
   */
  public static final int recordListHeight = 206 - recordListTop - Renderer.fontMaxWidth[0];

  public static final int recordRowHeight = recordListHeight / 3;

  /**
   * paint scales the mark sprite down whenever this size is more than recordRowHeight - 6.
   */
  public static final int markSize = Renderer.spriteDefs[26][3];

  static {
    // Empty defaults for every slot and row: a placeholder name, score 0, and mark -1, which paint
    // treats as no mark sprite.
    for (int i = 0; i < 6; i++) {
      for (int j = 0; j < 3; j++) {
        recordNames[i][j] = "-   ";
        recordScores[i][j] = 0;
        recordMarks[i][j] = -1;
        recordValues[i][j] = 0;
      }
    }
  }

  /**
   * Horizontal jitter for the records rows. Each tick it shrinks to two thirds of itself using
   * integer division: 9, 6, 4, 2, 1, 0.
   */
  public static int shakeOffset;

  public static final int footerGap = 12 + Renderer.fontMaxWidth[2];

  /**
   * Built on footerGap with a 10-px offset.
   */
  public static final int footerTop = 10 + footerGap;

  /**
   * One flag per level. Level select only starts a level whose flag is set, and unlockAll sets
   * them all.
   */
  public static boolean[] levelUnlocked = new boolean[6];

  public static int creditsPage;

  /**
   * Ticks on the current credits page. It also reveals lines: line i is drawn only once
   * creditsTicks > i.
   */
  public static int creditsTicks;

  /* key sequence of the cheat: 0/1 keys, 2 previous page, 3 next page */
  public static final int[] cheatSequence = { 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3 };

  /**
   * Index of the next expected step in cheatSequence. It is reset to 0 each time the help screen
   * is entered.
   */
  public static int cheatProgress;

  /**
   * Once set, the cheat is no longer checked, and the title sprite is drawn with frame 3.
   */
  public static boolean cheatActive = false;

  /**
   * The main-menu cursor, saved every tick so it can be restored when the menu is rebuilt.
   */
  public static int mainCursor;

  /**
   * Set during the first load. It adds the third main-menu row (settings).
   */
  public static boolean extendedMenu;

  public static int storyPage;

  /**
   * The last story page index: 2 when GmgConfig.type is 0 and 3 otherwise, so there are 3 or 4
   * pages.
   */
  public static int storyPageLast;

  /**
   * Set when returning to password input from screen 85, so initState keeps the current portrait,
   * cursor and codes.
   */
  public static boolean resumePassword;

  public static final int[] fireworkColors = { 16751001, 10066431, 10092441, 16777062 };

  /**
   * Keeps increasing, and is taken modulo the palette length so firework bursts cycle through the
   * four colours.
   */
  public static int fireworkColorIndex;

  /**
   * Creating an instance sets the frame rate to 20 frames per second.
   */
  public MenuData() {
    AppFlow.setFramesPerSecond(20);
  }

  /**
   * Called when a screen is entered. It clears all fade flags, does the setup for the new state
   * (loading, menu building, page centring) and then makes sure the right music track is playing.
   */
  public static void initState() {
    /* reset the screen fading state */
    AppFlow.fadeOut = AppFlow.fadeIn = AppFlow.fadeDone = false;

    switch (AppFlow.screenId) {
      // First start-up. Group 6 is loaded twice, once with showProgress off and once with it on, with a
      // loadMarked between the two.
      case 59:
        /* load necessary resources */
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
        Renderer.markLoaded(10);
        Renderer.markLoaded(4);
        Renderer.loadMarked();
        // OptionsData is set up after all graphics groups have loaded. GmgConfig then opens and restores
        // saved data before any menu reads it.
        OptionsData.checkVibrate();

        MenuData.extendedMenu = true;

        GmgConfig.loadAppProperties();
        GmgConfig.loadSettingsFile();
        break;

      case 60: /* sound on / off */
        MenuData.setupMenu(soundMenuItems, AppFlow.textStrings[38], null);
        break;

      case 62: /* main screen */
        // Coming from password input, the loading state or records, the main menu fades in with
        // fadeOut.
        if ((AppFlow.previousScreen == 70) || (AppFlow.previousScreen == 65) ||
            (AppFlow.previousScreen == 76)) {
          AppFlow.fadeOut = true;
        }

        MenuData.setupMenu(mainMenuItems, null, null);
        // Restores the row the player last used instead of starting at the top.
        SpinWheel.cursor = mainCursor;
        break;

      case 63: { /* sound and vibration */
        MenuData.setupMenu(settingsItems, AppFlow.textStrings[2], null);
        break;
      }

      case 64: { /* confirm to exit */
        MenuData.messageTitle = AppFlow.textStrings[6];
        MenuData.messageHeight = 2 + Renderer.fontMaxWidth[2];
        MenuData.messageY = 1;

        Renderer.textWidth(2, MenuData.messageTitle, 0);

        // Because title is null and message is set, setupMenu clears messageTitle and replaces
        // messageHeight and messageY with the multiline box for textStrings[31].
        MenuData.setupMenu(MenuData.exitItems, null, AppFlow.textStrings[31]);
        break;
      }

      // Loading hub. It loads the main resource groups and record slots 0-2, then moves on to the
      // credits when coming from state 50, and to the main menu otherwise.
      case 65:
        /* load necessary resources */
        Renderer.clearLoaded();
        Renderer.markLoaded(5);
        Renderer.markLoaded(6);
        Renderer.markLoaded(7);
        Renderer.markLoaded(8);
        Renderer.markLoaded(9);
        Renderer.markLoaded(2);
        Renderer.markLoaded(11);
        Renderer.markLoaded(13);
        Renderer.markLoaded(27);
        Renderer.markLoaded(10);
        Renderer.markLoaded(25);
        Renderer.markLoaded(3);
        Renderer.loadMarked();

        GmgConfig.loadSettings(0);
        GmgConfig.loadSettings(1);
        GmgConfig.loadSettings(2);

        // The cursor is kept only when returning from the online screens (79, 81). Every other
        // route starts again at the first row.
        if (AppFlow.previousScreen != 79 && AppFlow.previousScreen != 81) {
          MenuData.mainCursor = 0;
        }

        SettingsData.menuState = 0;

        if (AppFlow.previousScreen == 50) {
          AppFlow.requestScreen(84);
        } else {
          AppFlow.requestScreen(62);
        }
        break;

      case 66: /* learn how to play */
        MenuData.cheatProgress = 0;
        // Centres the current help page vertically: line count times the font-0 height, subtracted
        // from 206 and halved.
        MenuData.helpTop = (206 - MenuData.helpPages[
                           MenuData.helpPage].length * Renderer.fontMaxWidth[0]) / 2;
        break;

      case 67: { /* questions */
        // Wraps the question page to the width left beside sprite 19 (176 minus its width minus
        // 10) and centres the result in the 192 px below the top margin. With margin 14, 5 lines
        // of height 10: 15 + (192 - 50 - 15) / 2 = 78.
        byte lines = Renderer.wrapText(MenuData.questionPages[MenuData.questionPage], AppFlow.infoStrings, null,
                       176 - Renderer.spriteDefs[19][3] - 10, 0, 1);

        MenuData.questionTop = MenuData.questionMargin + 1 +
                        (192 - lines * MenuData.questionLineHeight - MenuData.questionMargin - 1) / 2;
        break;
      }

      case 69: /* password screen */
        // Each visit to the password screen starts from the saved password.
        MenuData.password = MenuData.savedPassword;

        MenuData.setupMenu(passwordItems, AppFlow.textStrings[1], null);
        break;

      case 70: /* password input */
        // Returning from screen 85 skips the reset, so the half-edited entry stays.
        if (!MenuData.resumePassword) {
          AppFlow.fadeOut = true;

          MenuData.hasWord = true;
          MenuData.portraitMode = true;
          MenuData.transitionTimer = 0;
          MenuData.arrowBounce = 0;

          SettingsData.nameIndex = 0;

          MenuData.passwordCursor = 0;

          /* convert the password into character codes */
          for (int i = 0; i < 4; i++) {
            // Digits map to 26-35, letters to 0-25, and a missing or space character to 35. For
            // "PYR1": 'P' gives 15, 'Y' 24, 'R' 17, and '1' gives 49 - 48 + 26 = 27.
            if (i < MenuData.password.length() &&
                MenuData.password.charAt(i) != ' ') {
              if (MenuData.password.charAt(i) < 'A') {
                MenuData.passwordCodes[i] = (byte)(MenuData.password.charAt(i) -
                                    48 + 26);
              } else {
                MenuData.passwordCodes[i] = (byte)(MenuData.password.charAt(i) -
                                   65);
              }
            } else {
              MenuData.passwordCodes[i] = 35; /* empty */
            }
          }
        }

        Renderer.idleFrames = 9;
        Renderer.idleFrames = 10;
        break;

      case 71: /* remember the password */
        // The message is textStrings[27] plus textStrings[30]. Update swaps the second part whenever the
        // cursor moves.
        MenuData.setupMenu(rememberItems, null, AppFlow.textStrings[27] +
                        AppFlow.textStrings[30]);
        break;

      case 78:
      case 79:
      case 80: {
        /* load the resources of the dialog screens */
        if (AppFlow.previousScreen != 81) {
          // Coming back from the online menu (81) skips reloading. lastFrameTime is refreshed
          // several times between loading steps.
          Renderer.markLoaded(5);
          Renderer.markLoaded(6);
          Renderer.markLoaded(7);
          Renderer.markLoaded(8);
          Renderer.markLoaded(9);
          AppFlow.lastFrameTime = System.currentTimeMillis();
          Renderer.markLoaded(10);
          Renderer.markLoaded(29);
          Renderer.markLoaded(30);
          Renderer.markLoaded(31);
          Renderer.markLoaded(32);
          AppFlow.lastFrameTime = System.currentTimeMillis();
          Renderer.setImageVariants(5, new byte[] { -1, 0, 1 });
          Renderer.setImageVariants(6, new byte[] { -1, 4 });
          AppFlow.lastFrameTime = System.currentTimeMillis();
          Renderer.loadMarked();
          AppFlow.lastFrameTime = System.currentTimeMillis();
        }

        MenuData.storyPage = 0;
        // GmgConfig.type 0 gives 3 story pages and any other value gives 4.
        MenuData.storyPageLast = (GmgConfig.type == 0) ? 2 : 3;

        AppFlow.lastFrameTime = System.currentTimeMillis();
        // The returned count is dropped here. paint for states 78-80 later reads
        // Renderer.lineCount to place the text.
        Renderer.wrapText(new short[] { 0 }, GmgConfig.labels,
                    null, 147, 0, 1);
        AppFlow.lastFrameTime = System.currentTimeMillis();

        // Only the start-up story page (78) fades in.
        if (AppFlow.screenId == 78) {
          AppFlow.fadeOut = true;
        }

        // In online mode 1 with GmgConfig.type 0, the page is passed over in favour of the online
        // menu (81), and paint draws nothing for these states.
        if (GmgConfig.mode == 1 && GmgConfig.type == 0) {
          AppFlow.requestScreen(81);
        }
        break;
      }

      case 81:
        MenuData.setupMenu(onlineItems, null, null);
        break;

      case 82:
        MenuData.setupMenu(startItems, null, null);
        break;

      case 83: /* level select */
        // A random portrait index from 0 to 5. The remainder of nextInt by 6 lies between -5 and
        // 5, and Math.abs folds it into range.
        SettingsData.nameIndex = Math.abs(OptionsData.random.nextInt() % 6);
        SettingsData.levelIndex = 0;
        break;

      case 84: /* credits */
        // Credits always restart on the first page with no lines revealed.
        MenuData.creditsPage = 0;
        MenuData.creditsTicks = 0;
        break;

      default:
        break;
    }

    // Runs for every state, after the state's own setup.
    MenuData.updateMusic();
  }

  /*
   * Initialize the lines of the selector for the new screen
   */
  private static void setupMenu(byte[][] itemCodes, String title, String message) {
    // Copies the rows for the current state into menuItems, calls SpinWheel.setup with the number of
    // visible rows in i, and then sets up the box above the menu: title as one line, or message as
    // wrapped text when title is null.
    int i = 0;

    switch (AppFlow.screenId) {
      case 62: /* main menu */
        // Sized for all seven rows. The count i passed to SpinWheel.setup limits how many are used, so
        // unused trailing entries stay null. For example, with extendedMenu set and no online row,
        // 6 rows are shown.
        MenuData.menuItems = new byte[itemCodes.length][];
        MenuData.menuTargets = new byte[MenuData.mainMenuTargets.length];

        i = 0;

        MenuData.menuItems[i] = itemCodes[0];
        MenuData.menuTargets[i] = MenuData.mainMenuTargets[0];
        i++;

        MenuData.menuItems[i] = itemCodes[1];
        MenuData.menuTargets[i] = MenuData.mainMenuTargets[1];

        // The optional settings row goes in third, and the rows after it shift down one place.
        if (MenuData.extendedMenu) {
          i++;
          MenuData.menuItems[i] = itemCodes[2];
          MenuData.menuTargets[i] = MenuData.mainMenuTargets[2];
        }

        i++;

        MenuData.menuItems[i] = itemCodes[3];
        MenuData.menuTargets[i] = MenuData.mainMenuTargets[3];
        i++;

        MenuData.menuItems[i] = itemCodes[4];
        MenuData.menuTargets[i] = MenuData.mainMenuTargets[4];
        i++;

        MenuData.menuItems[i] = itemCodes[5];
        MenuData.menuTargets[i] = MenuData.mainMenuTargets[5];

        // The online row is added last, only when online mode is on and GmgConfig.location is 1.
        if ((GmgConfig.mode != 0) && (GmgConfig.location == 1)) {
          i++;
          MenuData.menuItems[i] = itemCodes[6];
          MenuData.menuTargets[i] = MenuData.mainMenuTargets[6];
        }

        i++;

        // After the last increment, i is the number of rows filled. The main menu sits at a fixed
        // position and is centred.
        SpinWheel.setupHorizontal(MenuData.menuItems, 88, 137, 0x00, i, 88, 171, 0x03, 0x03);
        SpinWheel.wrapping = true;
        break;

      case 63: { /* volume and vibration */
        MenuData.menuItems = new byte[itemCodes.length][];
        MenuData.menuTargets = new byte[MenuData.settingsTargets.length];

        i = 0;

        /* sound */
        MenuData.menuItems[i] = itemCodes[0];
        MenuData.menuTargets[i] = MenuData.settingsTargets[0];
        i++;

        /* vibration */
        if (OptionsData.vibrateSupported) {
          // The vibration row exists only on devices that can vibrate, so the settings menu has 1
          // or 2 rows.
          MenuData.menuItems[i] = itemCodes[1];
          MenuData.menuTargets[i] = MenuData.settingsTargets[1];
          i++;
        }

        // The menu starts below the title sprite: titleY plus the sprite's offset plus one font-2
        // height.
        SpinWheel.setup(MenuData.menuItems,
                   (short)88,
                   (short)(MenuData.titleY +
                           Renderer.spriteDefs[2][6] + Renderer.fontHeight[2]),
                   0x00, i, 0x03, 0x01, 0x00,
                   MenuData.menuItemHeight);

        SpinWheel.wrapping = true;

        // Row value 1 means sound on. For vibration the mapping is reversed (0 means on), and
        // update reads both back the same way.
        SpinWheel.setSelection(0, (SoundManager.musicEnabled) ? 0x01 : 0);

        if (OptionsData.vibrateSupported) {
          SpinWheel.setSelection(1, (OptionsData.vibrateOn) ? 0 : 0x01);
        }
        break;
      }

      default:
        // Every row is copied and no targets are set, so callers act on SpinWheel.cursor directly.
        MenuData.menuItems = new byte[itemCodes.length][];

        for (i = 0; i < itemCodes.length; i++) {
          MenuData.menuItems[i] = itemCodes[i];
        }

        SpinWheel.setup(MenuData.menuItems,
                   (short)88,
                   (short)(MenuData.titleY +
                           Renderer.spriteDefs[2][6] + Renderer.fontHeight[2]),
                   0x00, i, 0x03, 0x01, 0x00,
                   MenuData.menuItemHeight);

        SpinWheel.wrapping = false;

        break;
    }

    // Clearing the message first means a menu with neither title nor message shows no box.
    MenuData.messageLines[0] = null;
    MenuData.messageTitle = title;

    if (MenuData.messageTitle != null) {
      int y = 0;

      /* title line above the menu */
      y = SpinWheel.startY - (Renderer.fontMaxWidth[2] + 2 + MenuData.messageMargin);

      // The title is drawn as one font-2 line, placed one line plus 2 px plus the margin above
      // SpinWheel.startY.
      MenuData.messageLines[0] = null;
      MenuData.messageHeight = 2 + Renderer.fontMaxWidth[2];
      MenuData.messageY = y;

      Renderer.textWidth(2, MenuData.messageTitle, 0);
    } else if (message != null) {
      /* multiline message above the menu */
      MenuData.messageTitle = null;

      // Id 0 points wrapText and drawWrappedText at messageLines[0].
      MenuData.messageIds[0] = 0;
      MenuData.messageLines[0] = message;
      // The text is wrapped at 166 px. For 3 lines of height 12, messageHeight is 2 + 36 = 38, and
      // messageY is startY - (38 + margin).
      MenuData.messageHeight = 2 +
                            Renderer.wrapText(MenuData.messageIds,
                                         MenuData.messageLines,
                                         null, 166, 1,
                                         0) * MenuData.messageLineHeight;
      MenuData.messageY = SpinWheel.startY -
                              (MenuData.messageHeight + MenuData.messageMargin);
    }
  }

  /**
   * Called once per tick. It reads input for the current state, updates shared fields and calls
   * requestScreen to change state.
   */
  public static void update() {
    switch (AppFlow.screenId) {
      case 59: /* splash screens */
        // Each splash image shows for 15 ticks, so the splash ends after 45 ticks.
        if (AppFlow.stateTicks >= 15 * MenuData.splashImages.length) {
          AppFlow.requestScreen(60);
        }
        break;

      case 60: /* sound on / off */
        SpinWheel.update();

        if (SpinWheel.finished) {
          // Row 0 turns sound on at the highest volume index. Row 1 turns it off with volume 0.
          if (SpinWheel.cursor == 0) {
            SoundManager.musicEnabled = true;
            SoundManager.volumeIndex = SoundManager.volumeLevels.length - 1;
          } else {
            SoundManager.musicEnabled = false;
            SoundManager.volumeIndex = 0;
          }

          SoundManager.requestTrack((byte)1, 0);

          if ((GmgConfig.mode != 0) && (GmgConfig.location == 0)) {
            AppFlow.requestScreen(78);
          } else {
            AppFlow.requestScreen(65);
          }
        }
        break;

      case 62: /* main screen */
        SpinWheel.update();

        // Copied on every tick, not only on selection, so initState can restore the cursor after a
        // round trip.
        MenuData.mainCursor = SpinWheel.cursor;

        if (SpinWheel.finished) {
          // menuTargets is index-aligned with the visible rows, even when optional rows are left
          // out.
          AppFlow.requestScreen(MenuData.menuTargets[
                            SpinWheel.cursor]);
        }
        break;

      case 63: { /* sound and vibration */
        // Key 6 returns to the main menu before SpinWheel gets to handle the key.
        if (OptionsData.consumeKey((byte)6, true)) {
          AppFlow.requestScreen(62);
          break;
        }

        SpinWheel.update();

        if (SpinWheel.finished) {
          if (MenuData.menuTargets[SpinWheel.cursor] != -1) {
            AppFlow.requestScreen(MenuData.menuTargets[
                              SpinWheel.cursor]);
          }

          break;
        }

        // SpinWheel.changed means the current row's value was toggled, rather than the row being
        // selected.
        if (SpinWheel.changed) {
          if (SpinWheel.cursor == 0) {
            /* update the global sound state */
            SoundManager.musicEnabled = (SpinWheel.selectedIndex[SpinWheel.cursor] != 0);

            // Turning sound back on always restores full volume, and the music restarts only when
            // sound is on.
            SoundManager.volumeIndex = SoundManager.volumeLevels.length -
                                    1;

            SoundManager.stopMusic();

            if (SoundManager.musicEnabled) {
              SoundManager.requestTrack((byte)1, 0);
            }
          }

          if (OptionsData.vibrateSupported) {
            if (SpinWheel.cursor == 1) {
              // Value 0 means vibration on. A short 150 ms vibration confirms the change, and
              // settings are saved in mode 2.
              OptionsData.vibrateOn = (SpinWheel.selectedIndex[1] == 0);

              /* vibrate if enabled */
              if (OptionsData.vibrateOn) {
                OptionsData.vibrate(150);
              }

              GmgConfig.saveSettings(2);
            }
          }
        }
      }
      break;

      case 64: { /* confirm to exit */
        if (OptionsData.consumeKey((byte)6, true)) {
          AppFlow.requestScreen(62);
          break;
        }

        SpinWheel.update();

        if (SpinWheel.finished) {
          switch (SpinWheel.cursor) {
            case 0: /* no */
              AppFlow.requestScreen(62);
              break;

            case 1: /* yes */
              // In online mode with GmgConfig.location 2, the exit page (80) is shown before leaving.
              // Otherwise the game quits at once.
              if ((GmgConfig.mode != 0) && (GmgConfig.location == 2)) {
                AppFlow.requestScreen(80);
              } else {
                AppFlow.quit = true;
              }
              break;
          }

          break;
        }
      }
      break;

      case 66: /* learn how to play */
        if (!MenuData.cheatActive &&
            (AppFlow.cheatFlag != null)) {
          // The cheat is checked only when cheatFlag is "true" in one of three casings, and
          // only until it has been completed.
          boolean cheatAllowed = AppFlow.cheatFlag.equals("true") ||
                       AppFlow.cheatFlag.equals("TRUE") ||
                       AppFlow.cheatFlag.equals("True");

          if (cheatAllowed) {
            if (OptionsData.keyState != 0 &&
                MenuData.cheatProgress < MenuData.cheatSequence.length) {
              // Steps 0 and 1 are matched here. Steps 2 and 3 are advanced by the page-navigation
              // code below. A wrong key does not reset progress; it just fails to advance it.
              if ((OptionsData.consumeKey((byte)0,
                       true) && (MenuData.cheatSequence[
                                   MenuData.cheatProgress] == 0)) ||
                  (OptionsData.consumeKey((byte)1,
                       true) && (MenuData.cheatSequence[
                                   MenuData.cheatProgress] == 1))) {
                MenuData.cheatProgress++;
              }
            }

            // Completing all 12 steps unlocks every level and sets cheatActive, which stops
            // further checks.
            if (MenuData.cheatProgress == MenuData.cheatSequence.length) {
              MenuData.unlockAll();
            }

            // While progress stands at 10, the stores named "BZP" and "BZR" are deleted on every
            // tick.
            if (MenuData.cheatProgress == 10) {
              GmgConfig.deleteStore("BZP");
              GmgConfig.deleteStore("BZR");
            }
          }
        }

        // Key 6 is checked after the cheat keys, so the back key still returns to the main menu.
        if (OptionsData.consumeKey((byte)6, true)) {
          /* go to the main menu */
          AppFlow.requestScreen(62);
          break;
        }

        /* next page */
        if (OptionsData.consumeKey((byte)3, true) ||
            OptionsData.consumeKey((byte)15,
                true)) {
          // The page only moves when a next page exists. The cheat step 3 still counts on the last
          // page.
          if (MenuData.helpPage + 1 <
              MenuData.helpPageCount) {
            MenuData.helpPage++;

            MenuData.helpTop = (206 - MenuData.helpPages[
                               MenuData.helpPage].length * Renderer.fontMaxWidth[0]) >> 1;
          }

          if (MenuData.cheatProgress < MenuData.cheatSequence.length &&
              MenuData.cheatSequence[
                MenuData.cheatProgress] == 3) {
            MenuData.cheatProgress++;
          }

          break;
        }

        /* previous page */
        if (OptionsData.consumeKey((byte)2, true) ||
            OptionsData.consumeKey((byte)13,
                true)) {
          // The previous-page keys may also complete cheat step 2, even on the first page.
          if (MenuData.helpPage > 0) {
            MenuData.helpPage--;

            MenuData.helpTop = (206 - MenuData.helpPages[
                               MenuData.helpPage].length * Renderer.fontMaxWidth[0]) >> 1;
          }

          if (MenuData.cheatProgress < MenuData.cheatSequence.length &&
              MenuData.cheatSequence[
                MenuData.cheatProgress] == 2) {
            MenuData.cheatProgress++;
            break;
          }
        }

        break;

      case 67: /* questions */
        // Key 6 always returns to the main menu first.
        if (OptionsData.consumeKey((byte)6, true)) {
          AppFlow.requestScreen(62);
          break;
        }

        // The next-page keys are checked first. Only when neither is pressed can the previous-page
        // keys act.
        if (!OptionsData.consumeKey((byte)3, true) &&
            !OptionsData.consumeKey((byte)15,
                 true)) {
          /* previous page */
          if ((OptionsData.consumeKey((byte)2, true) ||
              OptionsData.consumeKey((byte)13,
                  true)) && (MenuData.questionPage > 0)) {
            MenuData.questionPage--;

            // After a page change, the new page is wrapped and recentred the way initState does.
            byte lines = Renderer.wrapText(MenuData.questionPages[
                                        MenuData.questionPage], AppFlow.infoStrings, null,
                                      176 - Renderer.spriteDefs[19][3] - 10, 0, 1);

            MenuData.questionTop = MenuData.questionMargin + 1 +
                            (192 - lines * MenuData.questionLineHeight - MenuData.questionMargin - 1) / 2;
          }
        } else if (MenuData.questionPage + 1 < MenuData.questionPageCount) {
          /* next page */
          MenuData.questionPage++;

          byte lines = Renderer.wrapText(MenuData.questionPages[
                                       MenuData.questionPage], AppFlow.infoStrings, null,
                                     176 - Renderer.spriteDefs[19][3] - 10, 0, 1);

          MenuData.questionTop = MenuData.questionMargin + 1 +
                          (192 - lines * MenuData.questionLineHeight - MenuData.questionMargin - 1) / 2;
        }

        break;

      case 69: /* password screen */
        // The password-screen menu only starts a fade. The action runs once fadeDone is set, and
        // until then update returns early.
        if (AppFlow.fadeIn) {
          if (AppFlow.fadeDone) {
            if (SpinWheel.cursor == 0) {
              MenuData.resumePassword = false;
              AppFlow.requestScreen(70);
              break;
            }

            // The direct-start row picks a random portrait and converts the current password to
            // codes before starting the level.
            SettingsData.nameIndex = Math.abs(OptionsData.random.nextInt() % 6);

            /* convert the password into character codes */
            for (int i = 0; i < 4; i++) {
              if (i < MenuData.password.length() &&
                  MenuData.password.charAt(i) != ' ') {
                if (MenuData.password.charAt(i) < 'A') {
                  MenuData.passwordCodes[i] = (byte)(MenuData.password.charAt(i) -
                                     48 + 26);
                } else {
                  MenuData.passwordCodes[i] = (byte)(MenuData.password.charAt(i) -
                                     65);
                }
              } else {
                MenuData.passwordCodes[i] = 35; /* empty */
              }
            }

            SettingsData.initLevel();
          }

          /* wait for the fade transition */
          break;
        }

        // Key 6 goes back to the start menu (82).
        if (OptionsData.consumeKey((byte)6, true)) {
          AppFlow.requestScreen(82);
          break;
        }

        SpinWheel.update();

        // Both rows begin a fade. Which action follows is decided from SpinWheel.cursor once the fade
        // has finished.
        if (SpinWheel.finished) {
          switch (SpinWheel.cursor) {
            case 0:
              AppFlow.fadeIn = true;
              break;

            case 1:
              AppFlow.fadeIn = true;
              break;
          }
        }

        break;

      case 70: { /* password input */
        // While fading, transitionTimer is frozen. A value above 100 (199, set by back) returns to
        // the password screen; 99 (set by confirm) starts the level.
        if (AppFlow.fadeIn) {
          if (AppFlow.fadeDone) {
            if (MenuData.transitionTimer > 100) {
              AppFlow.requestScreen(69);
              break;
            }

            SettingsData.initLevel();
          }

          /* wait for the fade transition */
          break;
        }

        boolean codeChanged = false;

        // Input is ignored while a mode switch is counting down.
        if (MenuData.transitionTimer <= 0) {
          if (MenuData.portraitMode) {
            // The portrait index wraps over 6: next from 5 gives (5 + 1) % 6 = 0, and previous
            // from 0 gives (0 + 6 - 1) % 6 = 5.
            if (OptionsData.consumeKey((byte)17, true) ||
                OptionsData.consumeKey((byte)1, true)) {
              /* next portrait */
              SettingsData.nameIndex = (SettingsData.nameIndex + 1) % 6;

              MenuData.arrowBounce = Renderer.fontHeight[1] >> 1;
            } else if (OptionsData.consumeKey((byte)11, true) ||
                       OptionsData.consumeKey((byte)0, true)) {
              /* previous portrait */
              SettingsData.nameIndex = ((SettingsData.nameIndex + 6) - 1) % 6;

              // A negative bounce lifts the upper arrow, and a positive bounce pushes the lower
              // arrow down.
              MenuData.arrowBounce = -(Renderer.fontHeight[1] >> 1);
            } else if (OptionsData.consumeKey((byte)4, true) ||
                       OptionsData.consumeKey((byte)5, true) ||
                       OptionsData.consumeKey((byte)14,
                           true)) {
              /* switch to the text input */
              MenuData.transitionTimer = 10;
            } else if (OptionsData.consumeKey((byte)6, true)) {
              AppFlow.fadeIn = true;

              // Back from portrait mode fades out with timer 199, which sends update to the
              // password screen once the fade finishes.
              MenuData.transitionTimer = 199;
            }
          } else {
            // In text mode the confirm keys only start the switch when hasWord is set. Back
            // returns to portrait mode immediately, and the cursor wraps over 4: (0 + 3) % 4 = 3
            // moves left from the first position.
            if (OptionsData.consumeKey((byte)4, true) ||
                OptionsData.consumeKey((byte)5, true) ||
                OptionsData.consumeKey((byte)14,
                    true)) {
              if (MenuData.hasWord) {
                MenuData.transitionTimer = 10;
              }
            } else if (OptionsData.consumeKey((byte)6, true)) {
              /* back to the portrait selection */
              MenuData.portraitMode = true;
              MenuData.transitionTimer = 0;
            } else if (OptionsData.consumeKey((byte)3, true) ||
                       OptionsData.consumeKey((byte)15,
                           true)) {
              /* next character */
              MenuData.passwordCursor = (MenuData.passwordCursor + 1) % 4;
            } else if (OptionsData.consumeKey((byte)2, true) ||
                       OptionsData.consumeKey((byte)13,
                           true)) {
              /* previous character */
              MenuData.passwordCursor = (MenuData.passwordCursor + 3) % 4;
            }

            /* key repeat delay */
            if ((MenuData.repeatTicks == 0) ||
                (MenuData.repeatTicks > MenuData.repeatDelay)) {
              // Up and down are read as held keys (false). The repeat gate lets a step happen on
              // the first tick and then on every tick after more than repeatDelay ticks.
              if (OptionsData.consumeKey((byte)0, false) ||
                  OptionsData.consumeKey((byte)11,
                      false)) {
                // Codes wrap over the 36 characters: 35 + 1 goes to 0, and adding 35 steps back,
                // so 0 goes to 35.
                MenuData.passwordCodes[
                  MenuData.passwordCursor] = (byte)((MenuData.passwordCodes[
                                             MenuData.passwordCursor] + 1) %
                                          36);

                codeChanged = true;
              } else if (OptionsData.consumeKey((byte)1, false)
                         ||
                         OptionsData.consumeKey((byte)17, false)) {
                MenuData.passwordCodes[
                  MenuData.passwordCursor] = (byte)((MenuData.passwordCodes[
                                             MenuData.passwordCursor] + 35) %
                                          36);

                codeChanged = true;
              }
            }

            // Counts held ticks. It is cleared to 0 once all four up and down keys are released,
            // so the next press steps at once.
            MenuData.repeatTicks++;

            /* reset the repeat delay once the keys are released */
            if (!OptionsData.consumeKey((byte)0, false) &&
                !OptionsData.consumeKey((byte)11, false) &&
                !OptionsData.consumeKey((byte)1, false) &&
                !OptionsData.consumeKey((byte)17, false)) {
              MenuData.repeatTicks = 0;
            }

            if (codeChanged) {
              MenuData.hasWord = false;

              for (int i = 0; i < 4; i++) {
                if (MenuData.passwordCodes[i] != 36) {
                  MenuData.hasWord = true;
                  break;
                }
              }
            }
          }
        }

        // Counts down a running mode switch. When it reaches 0, the mode is toggled.
        if (MenuData.transitionTimer > 0) {
          MenuData.transitionTimer--;

          if (MenuData.transitionTimer <= 0) {
            MenuData.transitionTimer = 0;

            // The switch from portrait to text mode just flips the flag. The switch from text back
            // to portrait mode means the input was confirmed.
            MenuData.portraitMode = !MenuData.portraitMode;

            if (MenuData.portraitMode) {
              /* build the password from the character codes */
              MenuData.password = "";

              // Joins the four charset strings in order to form the password.
              for (int i = 0; i < 4; i++) {
                MenuData.password +=
                  MenuData.charset[
                    MenuData.passwordCodes[i]];
              }

              MenuData.password =
                  MenuData.password.trim();

              AppFlow.fadeIn = true;

              // Timer 99 with fadeIn set sends the fade-complete branch to SettingsData.initLevel instead
              // of back to screen 69.
              MenuData.transitionTimer = 99;

              break;
            }
          }
        }

        break;
      }

      case 71: /* remember the password */
        if (OptionsData.consumeKey((byte)6, true)) {
          AppFlow.requestScreen(82);
          break;
        }

        // Key 6 is checked before SpinWheel handles input, so back goes to screen 82 without changing
        // rememberPassword.
        SpinWheel.update();

        if (SpinWheel.finished) {
          if (SpinWheel.cursor == 0) {
            MenuData.rememberPassword = true;
            SettingsData.initLevel();
          } else if (SpinWheel.cursor == 1) {
            MenuData.rememberPassword = false;

            AppFlow.requestScreen(69);
          }
        }

        // The second part of the message follows the cursor: row 0 shows textStrings[30] and row 1 shows
        // textStrings[29]. The box is then measured again and moved so it still ends above the menu.
        if (SpinWheel.moved) {
          /* update the message string */
          MenuData.messageLines[0] = AppFlow.textStrings[27] +
                                AppFlow.textStrings[30 - SpinWheel.cursor];

          MenuData.messageHeight = 2 +
                                Renderer.wrapText(MenuData.messageIds,
                                             MenuData.messageLines,
                                             null, 166, 1,
                                             0) * MenuData.messageLineHeight;
          MenuData.messageY = SpinWheel.startY -
                                  (MenuData.messageHeight +
                                   MenuData.messageMargin);
        }

        break;

      case 76: /* records */
        // The back key only starts a fade. When it completes, the slot is reset and the main menu
        // is requested.
        if (AppFlow.fadeDone) {
          MenuData.recordSlot = 0;

          AppFlow.requestScreen(62);

          SettingsData.bestSlot = 3;
          break;
        } else { /* update the shaking animation */
          // The shake is scaled by 2/3 each tick until integer division brings it to 0.
          MenuData.shakeOffset = (MenuData.shakeOffset << 1) / 3;
        }

        if (OptionsData.consumeKey((byte)6, true)) {
          AppFlow.fadeIn = true;
          break;
        }

        if (OptionsData.consumeKey((byte)3, true) ||
            OptionsData.consumeKey((byte)15,
                true)) {
          // Both directions wrap over 6 slots. From slot 5, next gives (5 + 6 + 1) % 6 = 0, and
          // from slot 0, previous gives 5.
          MenuData.recordSlot = (MenuData.recordSlot + 6 + 1) % 6;
          break;
        }

        if (OptionsData.consumeKey((byte)2, true) ||
            OptionsData.consumeKey((byte)13,
                true)) {
          MenuData.recordSlot = (MenuData.recordSlot + 6 - 1) % 6;
          break;
        }

        break;

      // Start-up story page. It goes to the loading state once its fade has finished.
      case 78:
        if (AppFlow.fadeDone) {
          AppFlow.requestScreen(65);
          break;
        }

        MenuData.updateStoryPage();

        // With GmgConfig.type 0, confirm keys request the online menu, and key 5 also starts a fade
        // in the same tick.
        if (GmgConfig.type == 0) {
          if (OptionsData.consumeKey((byte)5, true) ||
              OptionsData.consumeKey((byte)4, true) ||
              OptionsData.consumeKey((byte)14, true)) {
            AppFlow.requestScreen(81);
          }

          if (OptionsData.consumeKey((byte)5, true)) {
            AppFlow.fadeIn = true;
          }

          break;
        }

        // With GmgConfig.type 1, any confirm or back key starts the fade that leads on to loading.
        if (GmgConfig.type == 1 &&
            (OptionsData.consumeKey((byte)6, true) ||
             OptionsData.consumeKey((byte)5, true) ||
             OptionsData.consumeKey((byte)4, true) ||
             OptionsData.consumeKey((byte)14, true))) {
          AppFlow.fadeIn = true;
        }

        break;

      case 79:
        // The story page reached from the main menu. The keys lead to the online menu or back to
        // the loading state.
        MenuData.updateStoryPage();

        if (GmgConfig.type == 0) {
          if (OptionsData.consumeKey((byte)5, true) ||
              OptionsData.consumeKey((byte)4, true) ||
              OptionsData.consumeKey((byte)14, true) ||
              (OptionsData.keyState != 0 && !OptionsData.consumeKey((byte)6, false))) {
            AppFlow.requestScreen(81);
          } else if (OptionsData.consumeKey((byte)6, true) || OptionsData.keyState != 0) {
            AppFlow.requestScreen(65);
          }

          break;
        }

        if (GmgConfig.type == 1 && OptionsData.consumeKey((byte)6, true)) {
          AppFlow.requestScreen(65);
        }

        break;

      // The story page shown on exit. With GmgConfig.type 0, confirm keys lead to the online menu and
      // back leaves the game; with GmgConfig.type 1, any of those keys leaves.
      case 80:
        MenuData.updateStoryPage();

        if (GmgConfig.type == 0) {
          if (OptionsData.consumeKey((byte)5, true) ||
              OptionsData.consumeKey((byte)4, true) ||
              OptionsData.consumeKey((byte)14, true)) {
            AppFlow.requestScreen(81);
          } else if (OptionsData.consumeKey((byte)6, true)) {
            AppFlow.exitGame();
          }

          break;
        }

        if (GmgConfig.type == 1 &&
            (OptionsData.consumeKey((byte)6, true) ||
             OptionsData.consumeKey((byte)5, true) ||
             OptionsData.consumeKey((byte)4, true) ||
             OptionsData.consumeKey((byte)14, true))) {
          AppFlow.exitGame();
        }

        break;

      case 81:
        SpinWheel.update();

        // Row 1 opens the link for the current story page, after which openLink exits or returns
        // as the descriptor says. Row 0 exits in GmgConfig.location 2 and otherwise returns to the loading
        // state.
        if (SpinWheel.finished) {
          if (SpinWheel.cursor == 1) {
            GmgConfig.openLink(GmgConfig.urls[
                                    MenuData.storyPage]);
          }

          if (SpinWheel.cursor == 0) {
            if (GmgConfig.location == 2) {
              AppFlow.exitGame();
            } else {
              AppFlow.requestScreen(65);
            }
          }
        }

        // Key 6 goes to the loading state even after a selection was handled in the same tick.
        if (OptionsData.consumeKey((byte)6, true)) {
          AppFlow.requestScreen(65);
          break;
        }

        break;

      case 82: { /* password or level select */
        if (OptionsData.consumeKey((byte)6, true)) {
          AppFlow.requestScreen(62);
          break;
        }

        SpinWheel.update();

        if (SpinWheel.finished) {
          switch (SpinWheel.cursor)
          {
            case 0: /* password */
              SettingsData.gameMode = 0;

              // With askRemember set, the remember prompt (71) comes first. Otherwise settings are
              // saved in mode 0 and the password screen opens.
              if (MenuData.askRemember) {
                AppFlow.requestScreen(71);
              } else {
                MenuData.askRemember = false;
                MenuData.rememberPassword = false;

                System.gc();

                GmgConfig.saveSettings(0);

                AppFlow.requestScreen(69);
              }
            break;

            case 1: /* level select */
              // Level-select mode goes to screen 83, which picks a random portrait and starts at
              // level 0.
              SettingsData.gameMode = 1;

              AppFlow.requestScreen(83);
              break;
            default:
            break;
          }

          break;
        }
      }
      break;

      case 83: /* level select */
        if (OptionsData.consumeKey((byte)2, true) ||
            OptionsData.consumeKey((byte)13,
                true)) {
          // Keys 2 or 13 step levelIndex up and keys 3 or 15 step it down, both wrapping over six:
          // (5 + 6 + 1) % 6 = 0.
          SettingsData.levelIndex = (byte)((SettingsData.levelIndex + 6 + 1) % 6);
          break;
        }

        if (OptionsData.consumeKey((byte)3, true) ||
            OptionsData.consumeKey((byte)15,
                true)) {
          SettingsData.levelIndex = (byte)((SettingsData.levelIndex + 6 - 1) % 6);
          break;
        }

        if (OptionsData.consumeKey((byte)4, true) ||
            OptionsData.consumeKey((byte)5, true) ||
            OptionsData.consumeKey((byte)14,
                true)) {
          // Confirm only starts the level if it is unlocked. A locked level leaves the screen
          // unchanged.
          if (MenuData.levelUnlocked[
                SettingsData.levelIndex]) {
            SettingsData.initLevel();
          }
          break;
        }

        if (OptionsData.consumeKey((byte)6, true)) {
          AppFlow.requestScreen(82);
          break;
        }

        break;

      case 84: /* credits */
        MenuData.creditsTicks++;

        // A page advances on confirm, or by itself after more than 100 ticks. After the last
        // helpPages row, the main menu is requested.
        if (OptionsData.consumeKey((byte)4, true) ||
            OptionsData.consumeKey((byte)5, true) ||
            OptionsData.consumeKey((byte)14,
                true) ||
            (MenuData.creditsTicks > 100))

        {
          /* next page */
          if (MenuData.creditsPage + 1 <
              MenuData.helpPageCount) {
            MenuData.creditsPage++;

            MenuData.creditsTicks = 0;
            break;
          }

          AppFlow.requestScreen(62);
          break;
        }

        break;

      // A message screen. Confirm returns to whichever state was active before.
      case 85:
        if (OptionsData.consumeKey((byte)4, true) ||
            OptionsData.consumeKey((byte)5, true) ||
            OptionsData.consumeKey((byte)14, true)) {

          // Returning to password input sets resumePassword, so initState keeps the entry in
          // progress.
          if (AppFlow.previousScreen == 70) {
            MenuData.resumePassword = true;
          }

          /* go back */
          AppFlow.requestScreen(AppFlow.previousScreen);
          MenuData.updateMusic();
        }
        break;

      default:
        break;
    }
  }

  /*
   * Move between the story pages
   */
  private static void updateStoryPage() {
    // Moves storyPage one step, kept between 0 and storyPageLast.
    if (OptionsData.consumeKey((byte)2, true) ||
        OptionsData.consumeKey((byte)13,
            true)) {
      if (MenuData.storyPage > 0) {
        MenuData.storyPage--;
      }
    } else if ((OptionsData.consumeKey((byte)3, true) ||
                OptionsData.consumeKey((byte)15,
                    true)) && (MenuData.storyPage <
                MenuData.storyPageLast)) {
      MenuData.storyPage++;
    }
  }

  /**
   * Draws background layers selected by bits in layers: 0x1 a blue gradient, 0x4 fireworks, 0x10 a
   * top bar, 0x20 a tiled title bar, 0x40 a solid centre panel, and 0x8 adds the title sprite to
   * any of the last three. For example, 73 = 0x40|0x8|0x1 and 29 = 0x10|0x8|0x4|0x1.
   */
  public static void drawBackground(Graphics g, int layers) {
    /* draw the filled background */
    if ((layers & 0x1) != 0) {
      // 21 bands, each 10 px apart and 11 px tall so they overlap, with blue rising by 10 per band
      // from 0 to 200 across 210 px.
      for (int i = 0; i < 21; i++) {
        g.setColor(0, 0, (200 * i) / 20);

        g.fillRect(0, 10 * i, 176, 11);
      }
    }

    /* draw fire works */
    if ((layers & 0x4) != 0) {
      // A new burst starts every 20 frames, at a random position in 16.16 fixed point (shifted
      // left by 16).
      if ((AppFlow.frameCount % 20) == 0) {
        int x = Math.abs(OptionsData.random.nextInt() % 176) << 16;
        int y = Math.abs(OptionsData.random.nextInt() % 206) << 16;
        // The post-increment moves to the next colour for the next burst.
        int color = MenuData.fireworkColors[
                      MenuData.fireworkColorIndex++ % MenuData.fireworkColors.length];

        // 20 particles are spread evenly around sinTable's 512 steps. The second axis reads the
        // table 127 steps further on, and random jitter is added to each velocity.
        for (int i = 0; i < 20; i++) {
          /* the angle of the emission */
          int angle = (512 * i) / 20;
          int vx;
          int vy;

          vy = Renderer.sinTable[angle % 512] * 3;
          vx = Renderer.sinTable[(angle + 127) % 512] * 3;

          vx += OptionsData.random.nextInt() % (1 << 16);
          vy += OptionsData.random.nextInt() % (1 << 16);

          Renderer.addParticle(x, y, vx, vy, vx >> 5, (vy >> 5) - 3000,
                         (byte)28, color, (byte)1);
        }
      }

      /* render the particles */
      Renderer.drawParticles(g, true);
    }

    /* draw the top bar */
    if ((layers & 0x10) != 0) {
      // Two copies of sprite 18 frame the top bar, the second drawn with transform 2.
      Renderer.drawSprite(18, (-Renderer.spriteDefs[19][3] >> 1) + Renderer.spriteDefs[18][5],
                          0, 0, 0);

      Renderer.drawSprite(18, (Renderer.spriteDefs[19][3] >> 1) + Renderer.spriteDefs[18][3] -
                          Renderer.spriteDefs[18][5], 0, 0, 2);

      if ((layers & 0x8) != 0) {
        Renderer.drawSprite(3, 29, 25, 0,
                            MenuData.cheatActive ? 3 : 0);
      }
    }

    /* draw the background and title bar */
    if ((layers & 0x20) != 0) {
      // Tiles sprite 19 between the two borders. A tile that would pass the right edge is moved
      // left so it ends exactly there. With width 20, left 40 and right 136, the tile at 120 is
      // drawn at 116.
      int left = 44 - Renderer.spriteDefs[18][5];
      int right = 132 + Renderer.spriteDefs[18][5];

      for (int i = left; i < right; i += Renderer.spriteDefs[19][3]) {
        int shift = 0;

        if (i + Renderer.spriteDefs[19][3] > right) {
          shift = -((i + Renderer.spriteDefs[19][3]) - right);
        }

        Renderer.drawSprite(19, i + shift, 0, 0, 0);
      }

      // The border sprite is drawn at both edges of the panel, and the right-hand copy uses
      // transform 2.
      Renderer.drawSprite(18, 44 - Renderer.spriteDefs[18][3] + Renderer.spriteDefs[18][5],
                          0, 0, 0);

      Renderer.drawSprite(18, 132 + Renderer.spriteDefs[18][3] - Renderer.spriteDefs[18][5],
                          0, 0, 2);

      if ((layers & 0x8) != 0) {
        Renderer.drawSprite(2, 88,
                            titleY, 0, MenuData.cheatActive ? 3 : 0);
      }
    }

    /* draw the whole background */
    if ((layers & 0x40) != 0) {
      // Fills the centre panel in one colour between the two borders, across the full 206-px
      // height.
      g.setColor(0x1c4599);
      g.fillRect(44 -
                 Renderer.spriteDefs[18][5], 0,
                 88 + (Renderer.spriteDefs[18][5] << 1),
                 206);

      /* draw the border */
      Renderer.drawSprite(18, 44 -
                          Renderer.spriteDefs[18][3] + Renderer.spriteDefs[18][5],
                          0, 0, 0);

      Renderer.drawSprite(18, 132 +
                          Renderer.spriteDefs[18][3] - Renderer.spriteDefs[18][5],
                          0, 0, 2);

      if ((layers & 0x8) != 0) {
        Renderer.drawSprite(2, 88, titleY, 0, MenuData.cheatActive ? 3 : 0);
      }
    }
  }

  /*
   * Paint the current screen
   */
  public static void paint(Graphics g) {
    // Draws the current state. Several states share layouts through fall-through cases, and
    // drawBackground provides the background layers.
    switch (AppFlow.screenId) {
      case 59: { /* splash screens */
        // The splash phase is stateTicks / 15, held at the last phase. For example, tick 50 gives
        // phase 3, which is clamped to 2.
        int phase = AppFlow.stateTicks / 15;

        if (phase >= MenuData.splashColors.length) {
          phase = MenuData.splashColors.length - 1;
        }

        g.setColor(MenuData.splashColors[phase]);
        g.fillRect(0, 0, 176, 206);

        // Earlier images are centred on the screen. The last one is drawn from the top-left
        // corner.
        if (phase < (MenuData.splashImages.length - 1)) {
          Renderer.drawSprite(MenuData.splashImages[
                              phase], 88, 103, 0, 0);
        } else {
          Renderer.drawSprite(MenuData.splashImages[
                              phase], 0, 0, 0, 0);
        }
        break;
      }

      case 60: /* sound on / off */
        MenuData.drawBackground(g, 41);
        SpinWheel.paint(g);
        AppFlow.drawTwoButtons(9, -1);
        break;

      case 62: /* main menu */
        // The help and question pages are reset here, and the case falls through into the shared
        // menu layout.
        MenuData.helpPage = 0;
        MenuData.questionPage = 0;

      case 63:
      case 64:
      case 69:
      case 71:
      case 82:
        MenuData.drawBackground(g, 73);
        MenuData.drawMessageLine(g);
        SpinWheel.paint(g);

        // The main menu shows only the left button. The other menus also show the right button,
        // sprite 10.
        if (AppFlow.screenId == 62) {
          AppFlow.drawTwoButtons(9, -1);
        } else {
          AppFlow.drawTwoButtons(9, 10);
        }
        break;

      case 66: { /* learn how to play */
        MenuData.drawBackground(g, 29);

        // Help lines start at helpTop and move down one font-0 line each, beside the sprite-19
        // margin.
        int y = MenuData.helpTop;

        for (int i = 0; i < MenuData.helpPages[
             MenuData.helpPage].length;
             i++) {
          Renderer.drawText(g, 0, AppFlow.infoStrings[
                            MenuData.helpPages[
                            MenuData.helpPage][i]], 88 + (Renderer.spriteDefs[19][3] >> 2),
                            y, 1, 17, -1);
          y += Renderer.fontMaxWidth[0];
        }

        /* page number */
        Renderer.drawText(g, 0, ((MenuData.helpPage + 1) +
                                   "/" + MenuData.helpPages.length), 88, 205,
                                   1, 64, -1);

        if (MenuData.cheatActive) {
          Renderer.drawText(g, 1, "CHEAT OK!!!", 1, 1,
                             1, 20, -1);
        }

        // The arrows blink: they are drawn in 3 of every 4 frames, whenever frameCount & 3 is at
        // least 1.
        MenuData.arrowLeftX = 66;
        MenuData.arrowLeftY = 206 -
                             (Renderer.fontHeight[0] >> 1);

        /* previous page */
        if ((MenuData.helpPage > 0) &&
            ((AppFlow.frameCount & 0x03) >= 1)) {
          Renderer.drawSprite(16, MenuData.arrowLeftX + 15, MenuData.arrowLeftY,
                                0, 0);
        }

        MenuData.arrowRightX = 110;
        MenuData.arrowRightY = 206 -
                                  (Renderer.fontHeight[0] >> 1);

        /* next page */
        if ((MenuData.helpPage <
             MenuData.helpPages.length - 1) &&
            ((AppFlow.frameCount & 0x03) >= 1)) {
          Renderer.drawSprite(17,
                              MenuData.arrowRightX + 5, MenuData.arrowRightY,
                              0, 0);
        }

        AppFlow.drawTwoButtons(-1, 10);
        break;
      }

      case 67: /* questions */
        MenuData.drawBackground(g, 29);
        // The question page is wrapped to the same width used when centring it in initState,
        // starting at questionTop.
        Renderer.drawWrappedText(g, MenuData.questionPages[MenuData.questionPage], AppFlow.infoStrings, null,
                          Renderer.spriteDefs[19][3] - 1, MenuData.questionTop, 176 - Renderer.spriteDefs[19][3] - 10,
                          0, 1, MenuData.questionLineHeight, 20, -1, false, true);

        Renderer.drawText(g, 0, (MenuData.questionPage + 1) +
                           "/" + MenuData.questionPages.length, 88, 205, 1, 64, -1);

        MenuData.arrowLeftX = 66;
        MenuData.arrowLeftY = 206 - (Renderer.fontHeight[0] >> 1);

        /* previous page */
        if ((MenuData.questionPage > 0) &&
            ((AppFlow.frameCount & 0x03) >= 1)) {
          Renderer.drawSprite(16, MenuData.arrowLeftX, MenuData.arrowLeftY, 0, 0);
        }

        MenuData.arrowRightX = 110;
        MenuData.arrowRightY = 206 - (Renderer.fontHeight[0] >> 1);

        /* next page */
        if ((MenuData.questionPage < MenuData.questionPageCount - 1) &&
            ((AppFlow.frameCount & 0x03) >= 1)) {
          Renderer.drawSprite(17, MenuData.arrowRightX, MenuData.arrowRightY, 0, 0);
        }

        AppFlow.drawTwoButtons(-1, 10);
        break;

      case 70: { /* password input */
        // The background is drawn first, and drawBackground(g, 24) at the end puts the top bar and
        // title over the portrait and input strip.
        MenuData.drawBackground(g, 5);

        /* portrait frame */
        MenuData.drawSquare(g, 110, 103, MenuData.portraitSize);

        // Portrait sprites follow each other, so sprite 20 + nameIndex shows the chosen portrait.
        Renderer.drawSprite(20 + SettingsData.nameIndex,
                            110, 103, 0, 0);

        /* arrows around the portrait, blinking */
        if (MenuData.portraitMode &&
            ((MenuData.transitionTimer & 0x01) == 0)) {
          // Arrows are hidden on odd timer values so they blink during a switch. Each drawn frame
          // moves arrowBounce one step back toward 0.
          int up = 0;
          int down = 0;

          if (MenuData.arrowBounce < 0) {
            up = MenuData.arrowBounce++;
          }

          if (MenuData.arrowBounce > 0) {
            down = MenuData.arrowBounce--;
          }

          SpinWheel.drawArrow(g, 110,
                                   (103 - (MenuData.portraitSize >> 1)) - 12 +
                                   up, MenuData.portraitSize -
                                   (MenuData.portraitSize >> 2) - up, 2);

          SpinWheel.drawArrow(g, 110,
                                  (103 + (MenuData.portraitSize >> 1)) +
                                   12 + down, MenuData.portraitSize -
                                   (MenuData.portraitSize >> 2) + down, 3);
        }

        // In text mode, a black strip with grey edges and a textStrings[17] label pane marks the input
        // row.
        if (!MenuData.portraitMode) {
          g.setColor(0x00);

          g.fillRect(0, inputTop, 176,
                             MenuData.inputHeight);

          g.setColor(0x969696);

          g.fillRect(0, inputTop - 1, 176,
                             1);

          g.fillRect(0, inputTop +
                             MenuData.inputHeight, 176, 1);

          MenuData.drawPopupPane(g, 110, inputTop, 104, Renderer.fontMaxWidth[1],
                                        AppFlow.textStrings[17]);
        }

        /* draw the password characters */
        for (int i = 0; i < 4; i++) {
          // Characters stay visible in portrait mode. In text mode they blink while the switch
          // timer is odd.
          if (MenuData.portraitMode ||
              ((MenuData.transitionTimer & 0x01) != 1)) {
            Renderer.drawText(g,
                               2,
                               MenuData.charset[
                                 MenuData.passwordCodes[i]], 85 + i * 17,
                               MenuData.inputTextY, 0, 3, -1);
          }

          /* cursor arrows above and below the current character */
          if (((AppFlow.frameCount & 0x03) < 2) &&
              (i == MenuData.passwordCursor) &&
              !MenuData.portraitMode &&
              (MenuData.transitionTimer == 0)) {
            // Cursor arrows above and below the edited character show in 2 of every 4 frames, and
            // only when editing is idle.
            Renderer.drawSprite(14, 85 + i * 17 - 1,
                                MenuData.inputTextY - (Renderer.fontMaxWidth[2] >> 1),
                                0, 0);

            Renderer.drawSprite(15, 85 + i * 17 - 1,
                                MenuData.inputTextY - 1 + (Renderer.fontMaxWidth[2] >> 1),
                                0, 0);
          }
        }

        MenuData.drawBackground(g, 24);

        // The confirm button appears only when hasWord is set.
        if (MenuData.hasWord) {
          AppFlow.drawTwoButtons(12, 10);
        } else {
          AppFlow.drawTwoButtons(-1, 10);
        }
      }
      break;

      case 76: { /* records */
        MenuData.drawBackground(g, 1);

        /* the title */
        Renderer.drawText(g, 2, AppFlow.textStrings[34],
                           88, recordTitleY - 1,
                           0, 65, -1);

        /* the name of the slot */
        SettingsData.drawRoundedBox(g, 11, recordHeaderTop, 154,
                                   recordHeaderHeight);

        // The slot's sprite (54 + slot) and its two-part name are drawn in the header box.
        Renderer.drawSprite(54 + MenuData.recordSlot,
                            22 + (recordHeaderHeight >> 1),
                            recordHeaderTop + (recordHeaderHeight >> 1),
                            0, 0);

        Renderer.drawText(g, 0,
                           AppFlow.labelStrings[SettingsData.levelTitleIds[
                             MenuData.recordSlot][0]] + " " +
                           AppFlow.labelStrings[SettingsData.levelTitleIds[
                             MenuData.recordSlot][1]],
                           153,
                           recordHeaderTop + (recordHeaderHeight >> 1), 1,
                           10, -1);

        if ((AppFlow.frameCount & 0x03) >= 1) {
          MenuData.arrowLeftX = 18;
          MenuData.arrowLeftY = recordHeaderTop + (recordHeaderHeight >> 1);
          MenuData.arrowRightX = 158;
          MenuData.arrowRightY = recordHeaderTop + (recordHeaderHeight >> 1);

          Renderer.drawSprite(16, MenuData.arrowLeftX, MenuData.arrowLeftY, 0, 0);
          Renderer.drawSprite(17, MenuData.arrowRightX, MenuData.arrowRightY, 0, 0);
        }

        /* list of the records */
        SettingsData.drawRoundedBox(g, 11, recordListTop,
                                   154,
                                   recordListHeight);

        /* scale the mark down when it does not fit the row */
        int scale = 256;
        // A scale of 256 means full size. For markSize 30 and rows 20 px tall, scale becomes 256 *
        // 14 / 30 = 119 and size becomes 14.
        int size = markSize;

        if (size > MenuData.recordRowHeight - 6) {
          scale = (256 * (recordRowHeight - 6)) / size;
          size = recordRowHeight - 6;
        }

        for (int i = 0; i < 3; i++) {
          // Even rows move by +shakeOffset and odd rows by -shakeOffset, so rows shake in opposite
          // directions.
          int dx = ((i & 1) == 0) ? MenuData.shakeOffset : -MenuData.shakeOffset;

          int y = recordListTop + (i * recordRowHeight) +
                   (recordRowHeight >> 1);

          Renderer.drawText(g, 1,
                             String.valueOf(MenuData.recordScores[
                                                       MenuData.recordSlot][i]),
                             154 + dx,
                             y, 0, 10, -1);

          Renderer.drawText(g, 1,
                             MenuData.recordNames[
                                MenuData.recordSlot][i], 22 + dx + size + 4, y,
                             0, 6, -1);

          // A gradient square sits behind each mark. A mark of -1 leaves the square empty.
          Renderer.fillGradient(g, 22 + dx,
                              y - (size >> 1), size, size,
                              48, 0, 160,
                              16, 8, 80, 8);

          if (MenuData.recordMarks[MenuData.recordSlot
                                  ][i] != -1) {
            if (scale == 256) {
              Renderer.drawSprite(26 + MenuData.recordMarks[
                                               MenuData.recordSlot][i],
                                  22 + dx + (size >> 1), y, 0, 0);
            } else {
              Renderer.drawSpriteScaled(26 + MenuData.recordMarks[
                                               MenuData.recordSlot][i],
                                  22 + dx + (size >> 1), y, scale, scale,
                                  255, 0);
            }
          }

          /* white frame */
          g.setColor(16777215);

          g.drawRect(22 + dx - 2,
                             y - (size >> 1) - 1,
                             size + 1, size - 1);
        }

        AppFlow.drawTwoButtons(-1, 10);
        break;
      }

      case 78:
      case 79:
      case 80: {
        // Nothing is drawn in this case, because update redirects it to the online menu.
        if ((GmgConfig.mode == 1) && (GmgConfig.type == 0)) {
          break;
        }

        MenuData.drawBackground(g, 5);

        // By default the text block sits at the bottom, lineCount + 1 lines up from 206.
        int textY = 206 - Renderer.fontMaxWidth[0] * (Renderer.lineCount + 1);

        if (GmgConfig.mode == 1) {
          // The online image is centred vertically on y = 103, and the text then starts below it.
          if (GmgConfig.hasImage) {
            Renderer.drawSprite(70, 0, 103 - ((Image)(Renderer.imageCache[32][0])).getHeight() / 2, 0, 0);

            textY = 155 + Renderer.fontMaxWidth[0];
          }

          Renderer.drawWrappedText(g,
            new short[] {
            3, 4}
            , GmgConfig.labels,
            null, 88, textY, 168,
            0, 1, Renderer.fontMaxWidth[0], 3, -1, false, true);
        } else {
          // Story sprites follow each other from 67. Image group 29 + storyPage gives the height
          // used to centre the picture vertically.
          Renderer.drawSprite(67 + MenuData.storyPage,
                              0, 103 - ((Image)(Renderer.imageCache[29 + MenuData.storyPage][0])).getHeight() / 2, 0,
                              0);

          int pageY = 206 - Renderer.fontHeight[0] +
                   1;

          Renderer.drawText(g, 0,
                             (MenuData.storyPage + 1) +
                             "/" + (MenuData.storyPageLast + 1),
                             88, pageY, 1,
                             3, -1);

          MenuData.arrowLeftX = 66;
          MenuData.arrowLeftY = pageY;

          /* previous page */
          if ((MenuData.storyPage > 0) &&
              ((AppFlow.frameCount & 0x03) >= 1)) {
            Renderer.drawSprite(16, MenuData.arrowLeftX, MenuData.arrowLeftY, 0, 0);
          }

          MenuData.arrowRightX = 110;
          MenuData.arrowRightY = pageY;

          /* next page */
          if ((MenuData.storyPage < MenuData.storyPageLast) &&
              ((AppFlow.frameCount & 0x03) >= 1)) {
            Renderer.drawSprite(17, MenuData.arrowRightX, MenuData.arrowRightY, 0, 0);
          }
        }

        // A title strip at the top shows labels[1] on every online and story screen.
        SettingsData.drawRoundedBox(g, 11, 3, 154,
                                   Renderer.fontMaxWidth[0]);

        Renderer.drawText(g, 0,
                             GmgConfig.labels[1], 88,
                             (Renderer.fontMaxWidth[0] >> 1) + 3,
                             1, 3, -1);

        // In GmgConfig.location 1 only the right button is shown. Otherwise only the left button is shown.
        if (GmgConfig.location == 1) {
          AppFlow.drawTwoButtons(-1, 10);
        } else {
          AppFlow.drawTwoButtons(9, -1);
        }
        break;
      }

      case 81: {
        MenuData.drawBackground(g, 5);

        SettingsData.drawRoundedBox(g, 11, 3, 154,
                                   Renderer.fontMaxWidth[0]);

        Renderer.drawText(g, 0,
                             GmgConfig.labels[1], 88,
                             (Renderer.fontMaxWidth[0] >> 1) + 3,
                             1, 3, -1);

        // The text panel is sized for lineCount + 1 font-0 lines, taking lineCount from the last
        // wrapText call.
        SettingsData.drawRoundedBox(g, -5, Renderer.fontMaxWidth[0] << 1, 186,
                                   Renderer.fontMaxWidth[0] * (Renderer.lineCount + 1));

        short[] textIds = new short[] { 0 };

        // When appState is 0, text id 2 is added after id 0.
        if (GmgConfig.appState == 0) {
          textIds = new short[] { 0, 2 };
        }

        Renderer.drawWrappedText(g,
                           textIds,
                           GmgConfig.labels,
                           null, 88, Renderer.fontMaxWidth[0] * 3,
                           118, 0, 1,
                           Renderer.fontMaxWidth[0], 3,
                           -1, false, true);

        SpinWheel.paint(g);

        if (GmgConfig.location == 1) {
          AppFlow.drawTwoButtons(9, 10);
        } else {
          AppFlow.drawTwoButtons(9, -1);
        }

        break;
      }

      case 83: { /* level select */
        MenuData.drawBackground(g, 29);

        /* banner behind the dialog */
        g.setColor(0x00);
        // A black banner with grey edge lines behind the level name and the textStrings[42] label pane.
        g.fillRect(0, bannerTop, 176, bannerHeight);

        g.setColor(0x969696);

        g.fillRect(0, bannerTop - 1, 176, 1);
        g.fillRect(0, bannerTop + bannerHeight, 176, 1);

        MenuData.drawPopupPane(g, 88, bannerTop, 154, Renderer.fontMaxWidth[1],
                                     AppFlow.textStrings[42]);

        String levelName = AppFlow.labelStrings[SettingsData.levelTitleIds[
          SettingsData.levelIndex][0]] + " " +
          AppFlow.labelStrings[SettingsData.levelTitleIds[SettingsData.levelIndex][1]];

        Renderer.drawText(g, 1, levelName, 88, 103, 0, 3, -1);

        /* arrows beside the level name */
        if ((AppFlow.frameCount & 0x03) >= 1) {
          // The arrows sit 11 px beyond each end of the level name, using half its measured width.
          MenuData.arrowLeftX = 88 -
                            (Renderer.textWidth(1, levelName, 0) >> 1) - 11;
          MenuData.arrowLeftY = 103;
          MenuData.arrowRightX = 88 +
                            (Renderer.textWidth(1, levelName, 0) >> 1) + 11;
          MenuData.arrowRightY = 103;

          Renderer.drawSprite(16, MenuData.arrowLeftX, MenuData.arrowLeftY, 0, 0);

          Renderer.drawSprite(17, MenuData.arrowRightX, MenuData.arrowRightY, 0, 0);
        }

        // Locked levels show textStrings[44] and hide the confirm button.
        if (!MenuData.levelUnlocked[SettingsData.levelIndex]) {
          Renderer.drawText(g, 0,
                             AppFlow.textStrings[44], 173, bannerTop +
                             bannerHeight - 2, 1,
                             72, -1);
        }

        if (MenuData.levelUnlocked[SettingsData.levelIndex]) {
          AppFlow.drawTwoButtons(9, 10);
        } else {
          AppFlow.drawTwoButtons(-1, 10);
        }

        break;
      }

      case 84: /* credits */
        MenuData.drawBackground(g, 29);

        // The lines of a credits page appear one per tick, so a 5-line page is fully shown after 5
        // ticks.
        for (int i = 0; i < MenuData.helpPages[MenuData.creditsPage].length &&
             MenuData.creditsTicks > i; i++) {
          Renderer.drawText(g, 0, AppFlow.infoStrings[MenuData.helpPages[MenuData.creditsPage][i]],
                             165, (i + 1) * Renderer.fontMaxWidth[0], 1, 24, -1);
        }

        AppFlow.drawTwoButtons(12, -1);
        break;

      case 85:
        MenuData.drawBackground(g, 45);

        // A single centred textStrings[22] message with a confirm button.
        Renderer.drawText(g, 1, AppFlow.textStrings[22], 88, 102, 0, 3, -1);

        AppFlow.drawTwoButtons(9, -1);
        break;

      default:
        break;
    }
  }

  /**
   * Draws a label pane centred on x, y: a grey band 4 px taller than h, a dark rounded inset 8 px
   * from each end, and top and bottom lines that fade between the two colours.
   */
  private static void drawPopupPane(Graphics g, int x, int y, int w, int h, String s) {
    /* the frame line */
    final int line_color = 0x969696;

    /* the fill color */
    final int fill_color = 0x101010;

    // Converts the centre point to the top-left corner. For w 104 and h 12 at 110, 103: left 58,
    // top 97.
    int left = x - w / 2;
    int top = y - h / 2;

    g.setColor(line_color);
    g.fillRect(left, top - 2, w, h + 4);

    g.setColor(fill_color);
    g.fillRoundRect(left + 8, top, w - 16, h,
    3, 3);

    /* the inner lines */
    g.fillRect(left + 1, top - 2 - 1, w - 2, 1);
    g.fillRect(left + 1, top + 2 + h, w - 2, 1);

    /* fade the inner lines into the frame color */
    for (int i = 0; i < 19; i++) {
      // 19 segments, each w / 20 wide, with blend weights from 0 up to 216 in steps of 12. The
      // bottom line runs from the right-hand end to mirror the top one.
      int color = Renderer.blendColor(line_color, fill_color, i * 12);

      g.setColor(color);
      g.fillRect(left + 1 + (w / 20 * i),
                         top - 2 - 1, w / 20, 1);

      g.fillRect(left + w - 1 -
                         (w / 20 * (i + 1)),
                         top + 2 + h, w / 20, 1);
    }

    if (s != null) {
      // The text is centred on the pane, one pixel below y.
      Renderer.drawText(g, 1, s, x,
                         y + 1, 0, 0x03, -1);
    }
  }

  /*
   * Draw the message line for the current requester
   */
  private static void drawMessageLine(Graphics g) {
    // Only the multiline message is drawn, so a one-line title (which clears messageLines[0])
    // draws nothing here.
    if (MenuData.messageLines[0] != null) {
      g.setColor(55, 40, 75);

      g.fillRect(0, MenuData.messageY, 176,
                         MenuData.messageHeight);

      g.setColor(128, 100, 167);

      g.fillRect(0, MenuData.messageY, 176, 1);
      g.fillRect(0, MenuData.messageY +
                         MenuData.messageHeight - 1, 176, 1);

      /* center the text lines vertically */
      int ml = MenuData.messageLineHeight +
                   MenuData.messageHeight >> 1;

      // The addition happens before the shift, so ml is (lineHeight + height) / 2. With height 38,
      // line height 12 and 3 lines: 25 - 18 = 7 px below messageY.
      int y = MenuData.messageY + ml -
                    (MenuData.messageLineHeight *
                     Renderer.lineCount) / 2;

      Renderer.drawWrappedText(g, MenuData.messageIds,
                        MenuData.messageLines, null, 88, y, 166, 1, 0,
                        MenuData.messageLineHeight, 0x03, -1,
                        false, true);
    }
  }

  /**
   * Draws a framed square centred on x, y: a light square of side w + w / 10, a darker 1-px border
   * around it, and a w-sized gradient inside. For w = 40, the outer square is 44 px and starts 22
   * px left of x.
   */
  private static void drawSquare(Graphics g, int x, int y, int w) {
    /* border margin */
    int mw = w / 10;

    g.setColor(200, 200, 200);

    g.fillRect(x - ((w + mw) >> 1),
                       y - ((w + mw) >> 1), w + mw,
                       w + mw);

    /* the border lines */
    g.setColor(150, 150, 150);

    g.fillRect(x - ((w + mw) >> 1) - 1,
                       y - ((w + mw) >> 1),
                       1, w + mw);

    g.fillRect(x + ((w + mw) >> 1) + 0,
                       y - ((w + mw) >> 1),
                       1, w + mw);

    g.fillRect(x - ((w + mw) >> 1),
                       y - ((w + mw) >> 1) - 1,
                       w + mw, 1);

    g.fillRect(x - ((w + mw) >> 1),
                       y + ((w + mw) >> 1),
                       w + mw, 1);

    /* vertical gradient */
    for (int i = 0; i < 10; i++) {
      /* base color */
      final int color = 0x8c;

      // Ten bands, each darker by 8 per step, from 140 down to 68. Each band is one pixel taller
      // than w / 10 so no gaps show.
      g.setColor(color - (i << 3),
                         color - (i << 3),
                         color - (i << 3));


      g.fillRect(x - (w >> 1),
                         y - (w >> 1) + ((w * i) / 10),
                         w, w / 10 + 1);
    }
  }

  /**
   * Unlock all the levels
   */
  private static void unlockAll() {
    // Sets every level flag, saves settings in mode 1, and marks the cheat as done, which also
    // stops further cheat checks.
    for (int i = 0; i < MenuData.levelUnlocked.length; i++) {
      MenuData.levelUnlocked[i] = true;
    }

    /* save the level info */
    GmgConfig.saveSettings(1);

    /* the cheat has been entered */
    MenuData.cheatActive = true;
  }

  /*
   * Start the music track of the current screen if it is not playing
   */
  private static void updateMusic() {
    // Menu screens use track 1 and password input uses track 2. Music restarts only when that
    // track's player slot is null, so moving between menu screens does not restart it.
    switch (AppFlow.screenId) {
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
      case 83: {
        if (SoundManager.players[1] == null) {
          SoundManager.stopMusic();
          SoundManager.requestTrack((byte)1, 0);
        }

        break;
      }

      case 70:
        if (SoundManager.players[2] == null) {
          SoundManager.stopMusic();
          SoundManager.requestTrack((byte)2, 0);
        }
        break;

      default:
        break;
    }
  }
}
