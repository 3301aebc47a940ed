package com.dalritix.game;

/**
 * Bounding box, centre and size, with room for up to ten points.
 */
public class Route {
   public int minX;
   public int minY;
   public int maxX;
   public int maxY;
   public int centerX;
   public int centerY;
   public int[] xs = new int[10];
   public int[] ys = new int[10];
   public int length;
   public int width;
   public int height;
}
