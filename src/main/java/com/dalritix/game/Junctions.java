package com.dalritix.game;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Parallel arrays per junction, sorted by grid cell. vertexA and vertexB stay in file order and
 * are reached through firstIndex and pointCounts.
 */
public class Junctions {
   public static int count;
   public static int[] firstIndex;
   public static int[] pointCounts;
   public static int[] posX;
   public static int[] posY;
   public static int[] halfWidth;
   public static int[] halfHeight;
   public static byte[] state;
   public static long[] lastSeen;
   public static int[] cellIndex;
   public static int[] vertexA;
   public static int[] vertexB;

   /**
    * Stream layout: junction count, vertex count, then per junction a byte point count followed by
    * that many vertexA shorts and that many vertexB shorts. The point counts must not sum past the
    * vertex count.
    */
   public static void load(DataInputStream stream, Cell[] cells, int gridSize, int cellSize) throws IOException {
      count = stream.readShort();
      short vertexCount = stream.readShort();
      vertexA = new int[vertexCount];
      vertexB = new int[vertexCount];
      int[] firstOf = new int[count];
      int[] countOf = new int[count];
      int[] centerX = new int[count];
      int[] centerY = new int[count];
      int[] extentX = new int[count];
      int[] extentY = new int[count];
      int offset = 0;

      int point;
      int indexA;
      int indexB;
      for(int junction = 0; junction < count; ++junction) {
         byte points = stream.readByte();
         firstOf[junction] = offset;
         countOf[junction] = points;

         for(point = 0; point < points; ++point) {
            // Stored one-based; a stored 0 becomes -1, meaning no vertex.
            vertexA[offset + point] = stream.readShort() - 1;
         }

         for(point = 0; point < points; ++point) {
            vertexB[offset + point] = stream.readShort() - 1;
         }

         offset = offset + points;
      }

      // center and half extents of each junction from its vertices
      for(offset = 0; offset < count; ++offset) {
         centerX[offset] = 0;
         centerY[offset] = 0;
         extentX[offset] = 0;
         extentY[offset] = 0;
         // Maxima start at 0, so coordinates are taken as non-negative.
         int minX = Integer.MAX_VALUE;
         int minY = Integer.MAX_VALUE;
         int maxX = 0;
         int maxY = 0;
         int used = 0;

         for(point = 0; point < countOf[offset]; ++point) {
            indexA = vertexA[firstOf[offset] + point];
            indexB = vertexB[firstOf[offset] + point];
            // vertexA points into ObjectLayout.alignedX/alignedY, vertexB into
            // ObjectLayout.posX/posY.
            if (indexA != -1) {
               centerX[offset] += ObjectLayout.alignedX[indexA];
               centerY[offset] += ObjectLayout.alignedY[indexA];
               ++used;
               if (ObjectLayout.alignedX[indexA] > maxX) {
                  maxX = ObjectLayout.alignedX[indexA];
               }

               if (ObjectLayout.alignedX[indexA] < minX) {
                  minX = ObjectLayout.alignedX[indexA];
               }

               if (ObjectLayout.alignedY[indexA] > maxY) {
                  maxY = ObjectLayout.alignedY[indexA];
               }

               if (ObjectLayout.alignedY[indexA] < minY) {
                  minY = ObjectLayout.alignedY[indexA];
               }
            }

            if (indexB != -1) {
               centerX[offset] += ObjectLayout.posX[indexB];
               centerY[offset] += ObjectLayout.posY[indexB];
               ++used;
               if (ObjectLayout.posX[indexB] > maxX) {
                  maxX = ObjectLayout.posX[indexB];
               }

               if (ObjectLayout.posX[indexB] < minX) {
                  minX = ObjectLayout.posX[indexB];
               }

               if (ObjectLayout.posY[indexB] > maxY) {
                  maxY = ObjectLayout.posY[indexB];
               }

               if (ObjectLayout.posY[indexB] < minY) {
                  minY = ObjectLayout.posY[indexB];
               }
            }
         }

         // Each junction needs at least one vertex other than -1; otherwise used is 0 and the
         // division throws ArithmeticException.
         centerX[offset] /= used;
         centerY[offset] /= used;
         // The mean need not be the box middle, so the larger side is kept. x values 0, 0, 30 give
         // center 10 and half width 20.
         extentX[offset] = Math.max(maxX - centerX[offset], centerX[offset] - minX);
         extentY[offset] = Math.max(maxY - centerY[offset], centerY[offset] - minY);
      }

      firstIndex = new int[count];
      pointCounts = new int[count];
      posX = new int[count];
      posY = new int[count];
      halfWidth = new int[count];
      halfHeight = new int[count];
      state = new byte[count];
      lastSeen = new long[count];
      cellIndex = new int[count];
      offset = 0;

      for(int row = 0; row < gridSize; ++row) {
         for(point = 0; point < gridSize; ++point) {
            // Cell.firstJunction holds the cell's first junction and junctionCount its count.
            cells[row * gridSize + point].firstJunction = offset;

            for(indexA = 0; indexA < count; ++indexA) {
               if (centerX[indexA] >= point * cellSize && centerX[indexA] < (point + 1) * cellSize && centerY[indexA] >= row * cellSize && centerY[indexA] < (row + 1) * cellSize) {
                  posX[offset] = centerX[indexA];
                  posY[offset] = centerY[indexA];
                  halfWidth[offset] = extentX[indexA];
                  halfHeight[offset] = extentY[indexA];
                  // Indexed by file order. A junction whose center lies outside the grid keeps 0
                  // here.
                  cellIndex[indexA] = offset;

                  for(indexB = 0; indexB < countOf[indexA]; ++indexB) {
                     int vertex = vertexA[firstOf[indexA] + indexB];
                     if (vertex != -1) {
                        // Each vertexA entry records which sorted junction owns it.
                        ObjectLayout.extraValues[vertex] = offset;
                     }
                  }

                  firstIndex[offset] = firstOf[indexA];
                  pointCounts[offset] = countOf[indexA];
                  ++offset;
               }
            }

            cells[row * gridSize + point].junctionCount = offset - cells[row * gridSize + point].firstJunction;
         }
      }

      firstOf = null;
      countOf = null;
      centerX = null;
      centerY = null;
      extentX = null;
      extentY = null;
   }

   /**
    * Every 4000 ms, a junction in the four view cells moves to its next state unless a junction
    * slot targets it; in that case findJunctionSlot returns a free slot whose target is -1. lastSeen
    * starts at 0, so the first call advances all of them.
    */
   public static void updateTimers() {
      long now = System.currentTimeMillis();

      for(int slot = 0; slot < 4; ++slot) {
         int first = GameState.viewCells[slot].firstJunction;
         int length = GameState.viewCells[slot].junctionCount;

         for(int junction = first; junction < first + length; ++junction) {
            if (now - lastSeen[junction] >= 4000L && Traffic.findJunctionSlot(junction).target == -1) {
               advanceState(junction);
               lastSeen[junction] = now;
            }
         }
      }

   }

   /**
    * States run 0 to 7. If no tile of the junction matches any state, eight tries bring it back to
    * where it started.
    */
   public static void advanceState(int junction) {
      int first = firstIndex[junction];
      int length = pointCounts[junction];
      boolean found = false;

      // step to the next state that one of the junction's tiles uses
      for(int attempt = 0; !found && attempt < 8; ++attempt) {
         state[junction] = (byte)(state[junction] + 1 & 7);

         for(int index = first; index < first + length; ++index) {
            int vertex = vertexA[index];
            if (vertex != -1 && ObjectLayout.tileKinds[vertex] == state[junction]) {
               found = true;
               break;
            }
         }
      }

   }

   /**
    * Visible while the center is within half its size plus 9 of the camera rectangle; -1 is never
    * visible.
    */
   public static boolean isVisible(int junction) {
      if (junction == -1) {
         return false;
      } else {
         return posX[junction] >= GameRenderer.cameraX - halfWidth[junction] - 9 && posX[junction] < GameRenderer.cameraX + GameRenderer.viewWidth + halfWidth[junction] + 9 && posY[junction] >= GameRenderer.cameraY - halfHeight[junction] - 9 && posY[junction] < GameRenderer.cameraY + GameRenderer.viewHeight + halfHeight[junction] + 9;
      }
   }

   /**
    * True when the junction's cell, in units of GameState.cellSize, lies outside the 2x2 cells
    * starting at (GameState.viewCellX, GameState.viewCellY). -1 counts as inside.
    */
   public static boolean isOutsideView(int junction) {
      if (junction == -1) {
         return false;
      } else {
         int cellX = posX[junction] / GameState.cellSize;
         int cellY = posY[junction] / GameState.cellSize;
         return cellX < GameState.viewCellX || cellX > GameState.viewCellX + 1 || cellY < GameState.viewCellY || cellY > GameState.viewCellY + 1;
      }
   }
}
