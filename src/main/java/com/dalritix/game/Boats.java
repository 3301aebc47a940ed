package com.dalritix.game;

import java.io.DataInputStream;
import java.io.IOException;

import com.dalritix.shared.Random;

/**
 * Boats that sail between -50 and mapWidth + 50 and turn back at either end.
 */
public class Boats {
   public static int[] ys;
   public static boolean[] forward;
   public static int[] offsets;
   public static int[] speeds;
   public static long[] startTimes;
   public static int count;

   /**
    * Reads a short count, then one short y position per boat. A negative count makes the array
    * allocation fail.
    */
   public static void load(DataInputStream stream, int width) throws IOException {
      short entries = stream.readShort();
      ys = new int[entries];
      forward = new boolean[entries];
      offsets = new int[entries];
      speeds = new int[entries];
      startTimes = new long[entries];

      for (int i = 0; i < entries; i++) {
         forward[i] = (Random.next() & 1) == 0;
         // Initial offset only; update recomputes offsets from elapsed time. width must be nonzero
         // for the modulo.
         offsets[i] = -50 + (100 + Random.next() % (width * 16));
         startTimes[i] = System.currentTimeMillis();
         speeds[i] = 5 + Random.next() % 5;
         ys[i] = stream.readShort();
      }

      count = entries;
   }

   public static void update(int delta, int mapWidth) {
      for (int i = 0; i < count; i++) {
         if (forward[i]) {
            // Speed is in units per second: speed 7 after 2000 ms gives offset -36.
            offsets[i] = -50 + (int)(speeds[i] * (System.currentTimeMillis() - startTimes[i]) / 1000L);
            if (offsets[i] > mapWidth + 50) {
               forward[i] = !forward[i];
               startTimes[i] = System.currentTimeMillis();
               speeds[i] = 5 + Random.next() % 5;
            }
         } else {
            offsets[i] = mapWidth + 50 - (int)(speeds[i] * (System.currentTimeMillis() - startTimes[i]) / 1000L);
            if (offsets[i] < -50) {
               forward[i] = !forward[i];
               startTimes[i] = System.currentTimeMillis();
               speeds[i] = 5 + Random.next() % 5;
            }
         }
      }
   }
}
