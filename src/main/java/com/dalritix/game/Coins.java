package com.dalritix.game;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Parallel arrays per coin, grouped so each route cell covers one contiguous range.
 */
public class Coins {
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
    * Stream layout: a short coin count, then for each 256-pixel block in row order a byte count
    * and four bytes per coin. The block counts must sum to coinCount or the raw arrays overflow.
    * Obstacles.load must run first, since kinds are mapped through Obstacles.cellIndex.
    */
   public static void load(DataInputStream stream, Route[] routes, int gridSize, int cellSize, int mapWidth, int mapHeight) throws IOException {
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
      // coins are stored per 256 pixel block with block-relative coordinates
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

      // sort the coins by grid cell so each route cell holds a contiguous range
      for(row = 0; row < gridSize; ++row) {
         for(column = 0; column < gridSize; ++column) {
            // Route.centerX holds the cell's first coin and centerY its count. Coins outside the
            // grid are left out and are never reached through a route.
            routes[row * gridSize + column].centerX = coinIndex;

            for(index = 0; index < coinCount; ++index) {
               if (rawX[index] >= column * cellSize && rawX[index] < (column + 1) * cellSize && rawY[index] >= row * cellSize && rawY[index] < (row + 1) * cellSize) {
                  posX[coinIndex] = rawX[index];
                  posY[coinIndex] = rawY[index] - 7;
                  // Converts the obstacle index from file order to its sorted position.
                  kind[coinIndex] = Obstacles.cellIndex[rawKind[index]];
                  size[coinIndex] = rawSize[index];
                  state[coinIndex] = 0;
                  ++coinIndex;
               }
            }

            routes[row * gridSize + column].centerY = coinIndex - routes[row * gridSize + column].centerX;
         }
      }

      rawX = null;
      rawY = null;
   }

   /**
    * State 0 is untouched. States 1 to 20 move, 21 to 39 pause, and 40 and up move again. Past 127
    * the byte wraps negative and the coin stops updating.
    */
   public static void advance(int delta, NavMap map) {
      Route currentCell = map.cells[GameState.timeLeft * GameState.level + GameState.retryCount];

      for(int slot = 0; slot < 4; ++slot) {
         Route cell = GameState.leftSlots[slot];

         for(int offset = 0; offset < cell.centerY; ++offset) {
            int coin = cell.centerX + offset;
            if (state[coin] < 40 && state[coin] > 20) {
               ++state[coin];
            } else if (state[coin] > 0) {
               // velX 4194304 with delta 16 moves 1 pixel.
               posX[coin] += delta * velX[coin] >> 26;
               posY[coin] += delta * velY[coin] >> 26;
               ++state[coin];
            }
         }
      }

   }

   /**
    * loaded ends true only if this call hit at least one coin. Each hit coin takes half the ball's
    * velocity and the ball keeps 4/5, compounding for every coin hit in the same call.
    */
   public static final void collect(int delta, NavMap map, Orientation ball) {
      loaded = false;
      Route currentCell = map.cells[GameState.timeLeft * GameState.level + GameState.retryCount];

      for(int slot = 0; slot < 4; ++slot) {
         Route cell = GameState.leftSlots[slot];

         for(int offset = 0; offset < cell.centerY; ++offset) {
            int coin = cell.centerX + offset;
            if (state[coin] == 0 && Math.abs((ball.originX >> 16) - posX[coin]) <= 4 + (ball.dirX >> 16) && Math.abs((ball.originY >> 16) - (posY[coin] - 8 + 8)) <= ball.dirY >> 16) {
               ++state[coin];
               velX[coin] = ball.velocityX >> 1;
               velY[coin] = ball.velocityY >> 1;
               ball.velocityX = ball.velocityX * 4 / 5;
               ball.velocityY = ball.velocityY * 4 / 5;
               loaded = true;
            }
         }
      }

   }
}
