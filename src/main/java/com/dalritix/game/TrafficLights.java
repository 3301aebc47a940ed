package com.dalritix.game;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Parallel arrays per light, grouped so each grid cell covers one contiguous range.
 */
public class TrafficLights {
   private static boolean loaded = false;
   public static int[] velX;
   public static int[] velY;
   public static byte[] state;
   public static int[] posX;
   public static int[] posY;
   public static int[] kind;
   public static byte[] size;

   public static boolean isLoaded() {
      return loaded;
   }

   /**
    * Stream layout: a short light count, then for each 256-pixel block in row order a byte count
    * and four bytes per light. The block counts must sum to coinCount or the raw arrays overflow.
    * Junctions.load must run first, since kinds are mapped through Junctions.cellIndex.
    */
   public static void load(DataInputStream stream, Cell[] cells, int gridSize, int cellSize, int mapWidth, int mapHeight) throws IOException {
      int coinCount = stream.readShort();
      int[] rawX = new int[coinCount];
      int[] rawY = new int[coinCount];
      int[] rawKind = new int[coinCount];
      byte[] rawSize = new byte[coinCount];
      int coinIndex = 0;
      // mapWidth 40 gives 640/256 + 1 = 3 blocks.
      int blocksX = mapWidth * 16 / 256 + 1;
      int blocksY = mapHeight * 16 / 256 + 1;

      int row;
      int column;
      int index;
      // lights are stored per 256 pixel block with block-relative coordinates
      for(row = 0; row < blocksY; ++row) {
         for(column = 0; column < blocksX; ++column) {
            byte inBlock = stream.readByte();

            for(index = 0; index < inBlock; ++index) {
               rawX[coinIndex] = (stream.readByte() & 255) + column * 256;
               rawY[coinIndex] = (stream.readByte() & 255) + row * 256;
               rawKind[coinIndex] = stream.readByte() & 255;
               rawSize[coinIndex] = stream.readByte();
               ++coinIndex;
            }
         }
      }

      posX = new int[coinCount];
      posY = new int[coinCount];
      kind = new int[coinCount];
      size = new byte[coinCount];
      state = new byte[coinCount];
      velX = new int[coinCount];
      velY = new int[coinCount];
      coinIndex = 0;

      // sort the lights by grid cell so each grid cell holds a contiguous range
      for(row = 0; row < gridSize; ++row) {
         for(column = 0; column < gridSize; ++column) {
            // Cell.firstLight holds the cell's first light and lightCount its count. Lights outside the
            // grid are left out and are never reached through a cell.
            cells[row * gridSize + column].firstLight = coinIndex;

            for(index = 0; index < coinCount; ++index) {
               if (rawX[index] >= column * cellSize && rawX[index] < (column + 1) * cellSize && rawY[index] >= row * cellSize && rawY[index] < (row + 1) * cellSize) {
                  posX[coinIndex] = rawX[index];
                  posY[coinIndex] = rawY[index] - 7;
                  // Converts the junction index from file order to its sorted position.
                  kind[coinIndex] = Junctions.cellIndex[rawKind[index]];
                  size[coinIndex] = rawSize[index];
                  state[coinIndex] = 0;
                  ++coinIndex;
               }
            }

            cells[row * gridSize + column].lightCount = coinIndex - cells[row * gridSize + column].firstLight;
         }
      }

      rawX = null;
      rawY = null;
   }

   /**
    * State 0 is untouched. States 1 to 20 move, 21 to 39 pause, and 40 and up move again. Past 127
    * the byte wraps negative and the light stops updating.
    */
   public static void advance(int delta, NavMap map) {

      for(int slot = 0; slot < 4; ++slot) {
         Cell cell = GameState.viewCells[slot];

         for(int offset = 0; offset < cell.lightCount; ++offset) {
            int light = cell.firstLight + offset;
            if (state[light] < 40 && state[light] > 20) {
               ++state[light];
            } else if (state[light] > 0) {
               // velX 4194304 with delta 16 moves 1 pixel.
               posX[light] += delta * velX[light] >> 26;
               posY[light] += delta * velY[light] >> 26;
               ++state[light];
            }
         }
      }

   }

   /**
    * loaded ends true only if this call hit at least one light. Each hit light takes half the car's
    * velocity and the car keeps 4/5, compounding for every light hit in the same call.
    */
   public static final void collect(int delta, NavMap map, Orientation car) {
      loaded = false;

      for(int slot = 0; slot < 4; ++slot) {
         Cell cell = GameState.viewCells[slot];

         for(int offset = 0; offset < cell.lightCount; ++offset) {
            int light = cell.firstLight + offset;
            if (state[light] == 0 && Math.abs((car.originX >> 16) - posX[light]) <= 4 + (car.dirX >> 16) && Math.abs((car.originY >> 16) - (posY[light] - 8 + 8)) <= car.dirY >> 16) {
               ++state[light];
               velX[light] = car.velocityX >> 1;
               velY[light] = car.velocityY >> 1;
               car.velocityX = car.velocityX * 4 / 5;
               car.velocityY = car.velocityY * 4 / 5;
               loaded = true;
            }
         }
      }

   }
}
