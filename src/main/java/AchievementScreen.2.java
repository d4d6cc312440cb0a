/*
 * Sets up a round of the game: resetStage clears per-round state, either starts fresh or restores
 * saved values depending on GameScreens.forceRefresh and gameMode, paints two off-screen panel
 * images, and then hands control to a next game state. generateDeck builds the round's sequence of
 * pieces and entries for the current categoryIndex, tracks used entries per kind so repeats wait
 * until a kind's pool is exhausted, and loads the matching resource cells.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AchievementScreen {
   public static boolean enabled;
   public static int cursorY;
   public static int[] slotX = new int[4];
   public static int gameMode;
   public static byte categoryIndex;

   /**
    * The first table holds five groups whose sizes (3, 1, 2, 1, 2) match the rows of
    * achievementLevels, so resetStage clamps lastCol to at most 4; the other two tables each list
    * the sixteen category numbers 0 to 15.
    */
   public static final byte[][][] layoutTable = {
      {{1, 2, 4}, {0}, {3, 5}, {0}, {6, 7}},
      {{0, 1, 2, 3, 4, 5, 6, 7}},
      {{8, 9, 13, 11, 10, 12, 14, 15}}
   };

   public static byte[][] achievementLevels = {{0, 0, 0}, {0}, {0, 0}, {0}, {0, 0}};

   /**
    * These tables each have sixteen entries, so categoryIndex can select one entry from each;
    * generateDeck uses deckSizes[categoryIndex] as the number of slots in a deck.
    */
   public static final int[][] rowPalette = {{59, 60}, {61, 62}, {63, 64}, {66, 67}, {68, 67}, {69, 70}, {71, 72, 73}, {74}, {75}, {76, 77}, {78, 79}, {80, 81}, {82, 83, 84}, {74}, {82, 85, 86}, {87, 88, 89, 90}};
   public static final short[] deckSizes = {80, 80, 2, 10, 10, 32, 6, 6, 2, 8, 6, 10, 10, 8, 6, 32};
   public static final int[] timeLimits = {36000, 50000, 10000, 10000, 30000, 20000, 10000, 20000, 9000, 50000, 10000, 20000, 30000, 30000, 15000, 30000};
   public static final byte[] kinds = {0, 4, 0, 5, 2, 3, 0, 3, 0, 5, 0, 0, 2, 3, 2, 4};
   public static final short[] heights = {0, 0, 250, 500, 700};
   public static boolean firstRound;
   public static short[] enemyTypes;
   public static int midY;
   public static final short[] rowValues;
   public static short[] cellIndices;
   public static int rowIndex;
   public static int colIndex;
   public static int lastCol;
   public static short cellBase;
   public static short deckSlot;
   public static boolean[][] cellLocked;
   public static byte[] bitmask;
   public static int[] scores;
   public static int pendingAction;
   public static int animFrame;
   public static boolean needsRedraw;
   /**
    * One bit set per piece kind: entry e is marked used at bit e % 16 of word e / 16.
    */
   public static final int[][] usedEntryBits;
   public static final int[] usedEntryCounts;
   public static int columnWidth;
   public static int dialogX;
   public static int currentEntry;
   public static int bestHit;
   public static byte bestHitIndex;
   public static long bestTime;
   public static byte bestTimeIndex;
   public static byte lifeCount;
   public static byte maxHitsIndex;
   public static byte bombCount;
   public static byte maxLevelIndex;
   public static String[] names;
   public static int[] hitTimes;
   public static int[] durations2;
   public static Image[] images;
   public static Graphics[] graphicsBuffers;
   public static int[] pickedKinds;
   public static int firstPiece;
   public static int[] pieceIndices;
   public static int pieceKinds;
   public static int dragX;
   public static int dragY;
   public static int dragStartY;
   public static int dragDelta;
   /**
    * Together with dragX, dragY, dragStartY and dragDelta, these hold a saved single-player game
    * that resetStage copies back when forceRefresh is set in mode 0; attempts, failures and the
    * saved arrays serve mode 2 the same way.
    */
   public static String savedName;
   public static int attempts;
   public static int failures;
   public static int[] savedPlayerLives;
   public static int[] savedPlayerLevels;
   public static String[] pyrNames;

   public static void resetStage() {
      needsRedraw = false;
      GameLoop.needsRepaint = true;
      animFrame = 0;
      pendingAction = 0;
      GameLoop.setFps(15);
      GameLoop.needsRepaint = true;

      for (int i = 0; i < 4; i++) {
         for (int j = 0; j < cellLocked[i].length; j++) {
            cellLocked[i][j] = false;
         }
      }

      // When forceRefresh is false a new game starts; otherwise the saved fields are restored
      // instead of being zeroed.
      if (!GameScreens.forceRefresh) {
         if (gameMode == 0) {
            rowIndex = 0;
            colIndex = 0;
            lastCol = 0;
            names[0] = GameScreens.enteredWords[0];
            firstRound = true;

            for (int i = 0; i < achievementLevels.length; i++) {
               for (int j = 0; j < achievementLevels[i].length; j++) {
                  achievementLevels[i][j] = 0;
               }
            }

            // The cheat unlocks every column by starting at the last index of layoutTable[0],
            // which is 4.
            if (GameScreens.cheatOn) {
               lastCol = layoutTable[0].length - 1;
            }
         } else if (gameMode == 2) {
            rowIndex = 0;
            colIndex = -1;

            for (int i = 0; i < 4; i++) {
               names[i] = GameScreens.enteredWords[i];
            }
         } else if (gameMode == 1) {
            names[0] = GameScreens.defaultNames[0];
         }

         for (int i = 0; i < 4; i++) {
            scores[i] = 0;
            durations2[i] = 0;
         }
      } else if (gameMode == 0) {
         // restore the saved single game
         colIndex = dragX;
         lastCol = dragY;
         rowIndex = 0;
         columnWidth = 1;
         firstRound = false;
         durations2[0] = dragStartY;
         hitTimes[0] = dragDelta;
         names[0] = savedName;
      } else if (gameMode == 2) {
         // restore the saved multi-player game
         colIndex = attempts;
         rowIndex = 0;
         columnWidth = failures;

         for (int i = 0; i < 4; i++) {
            durations2[i] = savedPlayerLives[i];
            hitTimes[i] = savedPlayerLevels[i];
            names[i] = pyrNames[i];
         }
      }

      // Restored saved values are clamped too, so lastCol never goes past 4.
      if (lastCol > layoutTable[0].length - 1) {
         lastCol = layoutTable[0].length - 1;
      }

      dialogX = 0;
      currentEntry = 0;

      for (int i = 0; i < 4; i++) {
         scores[i] = 0;
      }

      for (int i = 0; i < 2; i++) {
         // Both panels are 148 pixels wide and midY - 2 tall; each pass of this loop paints its
         // own colour scheme.
         images[i] = Image.createImage(148, midY - 2);
         graphicsBuffers[i] = images[i].getGraphics();
         int borderColor = i == 0 ? 1653618 : 3568599;
         int gradientEnd = i == 0 ? 794956 : 1189458;
         int fillColor = i == 0 ? 333120 : 662085;
         graphicsBuffers[i].setColor(borderColor);
         graphicsBuffers[i].fillRect(0, 0, 148, midY - 2);
         graphicsBuffers[i].setColor(fillColor);
         graphicsBuffers[i].fillRect(2, 2, 144, midY - 6);

         // Gradient covers only the top half of the panel, blending by 255 * y / (midY >> 1); with
         // midY = 40 the row at y = 10 gets weight 255 * 10 / 20 = 127.
         for (int y = 2; y < midY >> 1; y++) {
            graphicsBuffers[i].setColor(DrawUtil.blendColor(fillColor, gradientEnd, 255 * y / (midY >> 1)));
            graphicsBuffers[i].fillRect(2, y, 144, 1);
         }

         graphicsBuffers[i].setColor(borderColor);
         graphicsBuffers[i].fillRect(145, 2, 1, 1);
         graphicsBuffers[i].fillRect(145, midY - 5, 1, 1);
         graphicsBuffers[i].fillRect(midY, 2, 1, 1);
         graphicsBuffers[i].fillRect(midY, midY - 5, 1, 1);
         // Painted after the corner dots, so this block overwrites any of them that fall inside
         // its left square region.
         graphicsBuffers[i].fillRect(0, 0, midY, midY - 2);
         graphicsBuffers[i].setColor(0);
         graphicsBuffers[i].fillRect(2, 1, midY - 4, midY - 4);
      }

      if (gameMode == 2) {
         bestHit = 0;
         bestTime = 60000L;
         lifeCount = 0;
         bombCount = 0;
         bestHitIndex = 0;
         maxHitsIndex = 0;
         bestTimeIndex = 0;
         maxLevelIndex = 0;
      }

      // The next state depends on mode: mode 1 always goes to 19; modes 2 and 0 go to 34 or 33 on
      // a fresh start and to 19 on a restore.
      if (gameMode == 1) {
         GameLoop.changeState(19);
         return;
      }

      if (gameMode == 2) {
         if (!GameScreens.forceRefresh) {
            GameLoop.changeState(34);
            return;
         }
         GameLoop.changeState(19);
         return;
      }

      if (!GameScreens.forceRefresh) {
         GameLoop.changeState(33);
         return;
      }
      GameLoop.changeState(19);
   }

   private static void generateDeck() {
      int cell = 0;
      // Categories 2 and 8 set firstPiece but leave pickedKinds[0] unchanged, while 4/10 and 7/13
      // fix a single kind of 9 or 8.
      switch (categoryIndex) {
         case 2:
         case 8:
            pieceKinds = 1;
            firstPiece = 0;
            break;
         case 4:
         case 10:
            pieceKinds = 1;
            pickedKinds[0] = 9;
            break;
         case 7:
         case 13:
            pieceKinds = 1;
            pickedKinds[0] = 8;
            break;
         default:
            pieceKinds = 2;

            // pick two distinct piece kinds
            for (int i = 0; i < 2; i++) {
               pickedKinds[i] = GameCanvas.randomBounded(8);
               boolean unique = false;
               boolean duplicate = false;

               while (!unique) {
                  // Compares the new pick with every earlier slot and draws again until it
                  // differs, so with two slots the kinds always end up distinct.
                  for (int j = i; j > 0; j--) {
                     if (pickedKinds[i] == pickedKinds[j - 1]) {
                        duplicate = true;
                        break;
                     }
                  }

                  if (duplicate) {
                     pickedKinds[i] = GameCanvas.randomBounded(8);
                     duplicate = false;
                  } else {
                     unique = true;
                  }
               }
            }
            break;
      }

      deckSlot = 0;
      pieceIndices = new int[deckSizes[categoryIndex]];
      enemyTypes = new short[deckSizes[categoryIndex]];
      short[] entries = new short[deckSizes[categoryIndex]];

      // Each slot picks one of the pieceKinds kinds at random, then an entry below that kind's
      // section size divided by 5.
      for (int i = 0; i < deckSizes[categoryIndex]; i++) {
         int piece = GameCanvas.randomBounded(pieceKinds);
         pieceIndices[i] = piece;
         int entry;

         // draw an entry not yet used in the current cycle of this kind
         do {
            entry = GameCanvas.randomBounded(GameLoop.sectionSizes[3 + pickedKinds[piece]] / 5);
         } while ((usedEntryBits[pickedKinds[piece]][entry / 16] & 1 << entry % 16) != 0);

         usedEntryCounts[pickedKinds[piece]]++;
         // Once the count reaches the pool size, for example 10 when the section size is 50, the
         // whole bit set is cleared and a new cycle starts; the entry drawn at that point is not
         // marked.
         if (usedEntryCounts[pickedKinds[piece]] >= GameLoop.sectionSizes[3 + pickedKinds[piece]] / 5) {
            usedEntryCounts[pickedKinds[piece]] = 0;

            for (int j = 0; j < usedEntryBits[pickedKinds[piece]].length; j++) {
               usedEntryBits[pickedKinds[piece]][j] = 0;
            }
         } else {
            usedEntryBits[pickedKinds[piece]][entry / 16] |= 1 << entry % 16;
         }

         // Kind is packed above bit 9 and entry in the low bits, so entry must stay under 512 to
         // avoid overlap.
         enemyTypes[i] = (short)(pickedKinds[piece] << 9 | entry);
         entries[i] = (short)entry;
      }

      // Only categories 4 and 10 pass the raw entry list to loadShuffledTable.
      if (categoryIndex == 10 || categoryIndex == 4) {
         loadShuffledTable(entries);
      }

      for (int i = 0; i < deckSizes[categoryIndex]; i++) {
         // Only the low 8 bits of the packed value are kept here; entry 7 gives base 35 and cells
         // 35 to 39.
         cellBase = (short)((enemyTypes[i] & 255) * 5);

         for (int j = 0; j < 5; j++) {
            // Five consecutive cells per slot, so cellIndices needs room for 5 *
            // deckSizes[categoryIndex], which is 400 for the 80-slot categories.
            cellIndices[cell] = (short)(cellBase + j);
            cell++;
         }
      }

      for (int i = 0; i < pieceKinds; i++) {
         // Loads one resource section per kind in use, passing the same cellIndices list each
         // time.
         ResourceLoader.loadSection(3 + pickedKinds[i], GameLoop.sectionFiles[pickedKinds[i]], cellIndices);
      }

      for (int i = 0; i < 4; i++) {
         bitmask[i] = 0;

         for (int j = 0; j < 10; j++) {
            cellLocked[i][j] = false;
         }
      }

      // deckSlot was set to 0 above, so firstPiece becomes the piece of the first slot.
      firstPiece = pieceIndices[deckSlot];
   }

}
