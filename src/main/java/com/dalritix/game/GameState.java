/*
 * Holds static state that the game's screens share: screen and menu indices, view and player grid
 * cells, the two AI drivers, per-car tables and stage progress. checkUnlocks moves progress
 * forward after a stage. loadState and saveState keep the sound flag, the running flag, car locks,
 * progress, time limits and the player name as one byte record in a named RMS record store.
 * saveState writes fields in the same order that loadState reads them, so changing one needs the
 * same change in the other.
 */
package com.dalritix.game;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.dalritix.shared.TextInput;

public class GameState {
   public static int nearCellCount = 0;
   /**
    * The grid cell size in pixels, set by GameCanvas from the screen size.
    */
   public static int cellSize;
   public static int screen = 0;
   public static int gridSize = 0;
   public static int difficulty = 0;
   public static int playerCellX = 0;
   public static int frameTicks = 0;
   public static int cursor = 0;
   public static int requestedScreen = 0;
   public static int playerCellY = 0;
   public static int selectedRace = 0;
   public static int round = 0;
   public static int viewCellTop = 0;
   public static long startTime = 0L;
   public static int viewCellX = 0;
   public static int viewCellY = 0;
   public static int viewCellLeft = 0;
   /**
    * Filled in the static block; each AiDriver constructor reads selectedCar and carStats.
    */
   public static AiDriver[] cars = new AiDriver[2];
   public static int opponentCount;
   public static String[] characterNames = new String[]{"Mathilda", "Jean-Michel", "Madeleine", "Amélie"};
   public static int messageTime = -1;
   public static final byte[][] pathTable = new byte[][]{{0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}};
   public static final int[][] timeLimits = new int[][]{{18000, 18000, 18000, 18000}, {18000, 18000, 18000, 18000}};
   /**
    * Progress by row and column. checkUnlocks raises 0 entries to 1 and tests for 2; rows 1 and 3
    * start with two open columns.
    */
   public static final byte[][] unlockState = new byte[][]{{0, 0, 0, 0}, {1, 1, 0, 0}, {0, 0, 0, 0}, {1, 1, 0, 0}};
   public static final byte[][] raceDifficulties = new byte[][]{{0, 2, 1, 0}, {2, 2, 1, 0}};
   public static final int[] carSprites = new int[]{5, 4, 6, 7};
   public static final int[] carPreviews = new int[]{42, 41, 43, 44};
   public static final boolean[] carLocked = new boolean[]{false, true, true, true};
   public static int selectedCar = 0;
   /**
    * AiDriver.applyDifficulty uses columns 0 and 1 to scale AI top speed and turn rate against car
    * 2's values.
    */
   public static final int[][] carStats = new int[][]{{4, 3, 8, 2}, {6, 5, 1, 4}, {7, 6, 4, 8}, {7, 7, 4, 8}};
   public static final int[][] carSpecs = new int[][]{
      {4000000, 196608, 210, 25, 255},
      {6000000, 327680, 150, 50, 128},
      {8000000, 393216, 170, 75, 196},
      {8000000, 458752, 170, 75, 212}
   };
   public static TextInput playerName = new TextInput(8, "PLAYER");
   public static final String[] keyLabels = new String[]{"4", "6", "2", "8", "0", "*", "#"};
   public static final int[] introImages = new int[]{0, 1, 2};
   /**
    * Font.getFont(face, style, size) with the system face and bold style; sizes 8, 0 and 16 are
    * small, medium and large.
    */
   public static Font smallFont = Font.getFont(0, 1, 8);
   public static Font mediumFont = Font.getFont(0, 1, 0);
   public static Font largeFont = Font.getFont(0, 1, 16);
   public static final Cell[] viewCells = new Cell[4];
   public static final Cell[] aheadCells = new Cell[3];
   public static final Cell[] nearCells = new Cell[8];

   // Applies the unlock rules after a finished stage; returns a notice id, or -1 when there is none.
   public static int checkUnlocks(int row, int column) {
      // Only the first matching rule of the else-if chain applies in one call.
      int result = -1;
      // carLocked entries also work as one-shot notices: each is cleared once its notice is returned
      // so it is never raised twice.
      if (unlockState[1][0] == 2 && unlockState[1][1] == 2 && carLocked[1]) {
         carLocked[1] = false;
         unlockState[1][2] = 1;
         result = 60;
      } else if (unlockState[1][3] == 2 && unlockState[0][0] == 0) {
         unlockState[0][0] = 1;
         result = 61;
      } else if (unlockState[0][3] == 2 && carLocked[2]) {
         carLocked[2] = false;
         result = 60;
      } else if (unlockState[3][0] == 2 && unlockState[3][1] == 2 && unlockState[3][2] == 0) {
         unlockState[3][2] = 1;
      } else if (unlockState[3][3] == 2 && unlockState[2][0] == 0) {
         unlockState[2][0] = 1;
         result = 61;
      }

      // The last car unlocks only when every row has column 3 at 2, and its 60 replaces any result
      // from the chain.
      if (carLocked[3]) {
         int allComplete = 1;

         for (int i = 0; i < 4; i++) {
            if (unlockState[i][3] != 2) {
               allComplete = 0;
            }
         }

         if (allComplete != 0 && carLocked[3]) {
            carLocked[3] = false;
            result = 60;
         }
      }

      // The next column in the same row opens from any column in rows 0 and 2, but only from
      // column 2 in rows 1 and 3. So row 1, column 2 opens [1][3], while row 1, column 0 opens
      // nothing here.
      if (column < 3
         && (row == 0 || row == 1 && column >= 2 || row == 2 || row == 3 && column >= 2)
         && unlockState[row][column + 1] == 0) {
         unlockState[row][column + 1] = 1;
      }

      return result;
   }

   public static void loadState() {
      RecordStore store = null;

      try {
         // With false, a missing store throws a RecordStoreException, which is caught below, and
         // the defaults stay.
         store = RecordStore.openRecordStore("MidtownMadness3", false);
         if (store != null) {
            byte[] record = store.getRecord(1);
            int offset = 0;
            // Record layout: sound flag, running flag, 4 car locks, 16 progress bytes, 8
            // big-endian time limits, name length, then the name bytes.
            com.dalritix.shared.mobiles.nokia6600.SoundPlayer.setEnabled(record[offset++] == 1);
            com.dalritix.shared.mobiles.nokia6600.BaseCanvas.running = record[offset++] == 1;

            int i;
            for (i = 0; i < 4; i++) {
               carLocked[i] = record[offset++] == 1;
            }

            for (i = 0; i < unlockState.length; i++) {
               for (int j = 0; j < unlockState[i].length; j++) {
                  unlockState[i][j] = record[offset++];
               }
            }

            for (i = 0; i < timeLimits.length; i++) {
               for (int j = 0; j < timeLimits[i].length; j++) {
                  // Masks stop the sign extension of Java bytes, so the bytes 0x46 and 0x50 give
                  // 18000.
                  timeLimits[i][j] = record[offset] << 8 & 65280 | record[offset + 1] & 0xFF;
                  offset += 2;
               }
            }

            byte nameLength = record[offset++];
            // Name bytes are decoded with the platform's default character encoding.
            String name = new String(record, offset, nameLength);

            playerName = new TextInput(8, name);
         }
      } catch (RecordStoreException e) {
      } catch (ArrayIndexOutOfBoundsException e) {
         // A record too short for this layout makes loadState close and delete the store, so a
         // later load finds no store and keeps the defaults.
         try {
            store.closeRecordStore();
            store = null;
            RecordStore.deleteRecordStore("MidtownMadness3");
         } catch (RecordStoreException e2) {
         }
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (RecordStoreException e) {
         }
      }
   }

   public static void saveState() {
      RecordStore store = null;

      try {
         try {
            try {
               // Deleting first makes the reopened store empty, so addRecord creates record 1,
               // which loadState reads. setRecord runs only when the delete failed.
               RecordStore.deleteRecordStore("MidtownMadness3");
            } catch (Exception e) {
            }

            store = RecordStore.openRecordStore("MidtownMadness3", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(com.dalritix.shared.mobiles.nokia6600.SoundPlayer.isEnabled() ? 1 : 0);
            stream.write(com.dalritix.shared.mobiles.nokia6600.BaseCanvas.running ? 1 : 0);

            int i;
            for (i = 0; i < 4; i++) {
               stream.write(carLocked[i] ? 1 : 0);
            }

            for (i = 0; i < unlockState.length; i++) {
               for (int j = 0; j < unlockState[i].length; j++) {
                  stream.write(unlockState[i][j]);
               }
            }

            for (i = 0; i < timeLimits.length; i++) {
               for (int j = 0; j < timeLimits[i].length; j++) {
                  // Each limit is saved as 16 bits; a value above 65535 loses its high bits.
                  stream.write((timeLimits[i][j] & 0xFF00) >> 8);
                  stream.write(timeLimits[i][j] & 0xFF);
               }
            }

            String name = playerName.getText();
            // The length and each character are written as one byte, keeping only their low 8
            // bits.
            stream.write(name.length());

            for (i = 0; i < name.length(); i++) {
               stream.write(name.charAt(i));
            }

            byte[] data = stream.toByteArray();
            if (store.getNumRecords() == 0) {
               store.addRecord(data, 0, data.length);
            } else {
               store.setRecord(1, data, 0, data.length);
            }
         } catch (Exception e) {
         }
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (RecordStoreException e) {
         }
      }
   }

   static {
      // Runs after the field initializers, so both drivers take their level-0 speeds for the car
      // selected at that point.
      for (int i = 0; i < 2; i++) {
         cars[i] = new AiDriver(10, 16);
      }
   }
}
