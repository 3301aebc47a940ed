package com.dalritix.game;

/**
 * One grid cell: the range of breakables, junctions, traffic lights and road nodes that lie in it,
 * and up to ten pedestrian spawn points.
 */
public class Cell {
   public int firstBreakable;
   public int breakableCount;
   public int firstJunction;
   public int junctionCount;
   public int firstLight;
   public int lightCount;
   public int[] spawnXs = new int[10];
   public int[] spawnYs = new int[10];
   public int spawnCount;
   public int firstNode;
   public int nodeCount;
}
