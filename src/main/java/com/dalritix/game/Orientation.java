/*
 * Models a box at a 16.16 fixed-point origin that faces one of 16 angle steps. For each angle, the
 * constructor precomputes two perpendicular half-extent vectors from the Direction tables, which
 * are scaled by 256: A runs along the length (half of height) and B across it (half of width).
 * computeDirection and containsPoint then only look up the entries for the current angle.
 */
package com.dalritix.game;

import com.dalritix.shared.Direction;

public class Orientation {
   /**
    * The constructor overwrites these defaults, which are 10 and 16 in 16.16 fixed point.
    */
   public int widthFixed = 655360;
   public int heightFixed = 1048576;
   public int spriteIndex;
   public int originX;
   public int originY;
   public int angle;
   public int velocityX;
   public int velocityY;
   public int dirX;
   public int dirY;
   public final int[] axisAX = new int[16];
   public final int[] axisAY = new int[16];
   public final int[] axisBX = new int[16];
   public final int[] axisBY = new int[16];

   public Orientation(int width, int height) {
      this.widthFixed = width << 16;
      this.heightFixed = height << 16;

      for (int i = 0; i < 16; i++) {
         this.axisAX[i] = this.heightFixed / 2 * Direction.COS_TABLE[i] >> 8;
         this.axisAY[i] = -(this.heightFixed / 2 * Direction.SIN_TABLE[i] >> 8);
         this.axisBX[i] = this.widthFixed / 2 * Direction.SIN_TABLE[i] >> 8;
         this.axisBY[i] = this.widthFixed / 2 * Direction.COS_TABLE[i] >> 8;
      }
   }

   public void setVelocity(int velocityX, int velocityY) {
      this.velocityX = velocityX;
      this.velocityY = velocityY;
   }

   public void computeDirection() {
      if (this.angle < 4) {
         // The signs of A and B change every four angles, so dirX and dirY give one corner offset
         // of the box from its origin.
         this.dirX = this.axisAX[this.angle] + this.axisBX[this.angle];
         this.dirY = -this.axisAY[this.angle] + this.axisBY[this.angle];
      } else if (this.angle < 8) {
         this.dirX = -this.axisAX[this.angle] + this.axisBX[this.angle];
         this.dirY = -this.axisAY[this.angle] - this.axisBY[this.angle];
      } else if (this.angle < 12) {
         this.dirX = -this.axisAX[this.angle] - this.axisBX[this.angle];
         this.dirY = this.axisAY[this.angle] - this.axisBY[this.angle];
      } else {
         this.dirX = this.axisAX[this.angle] - this.axisBX[this.angle];
         this.dirY = this.axisAY[this.angle] + this.axisBY[this.angle];
      }
   }

   // Projects the point onto both box axes and checks it lies within their extents.
   public boolean containsPoint(int x, int y) {
      // Offsets and axes each drop 8 fractional bits so the products fit in an int.
      int dx = x - this.originX >> 8;
      int dy = y - this.originY >> 8;
      int projectionA = (this.axisAX[this.angle] >> 8) * dx + (this.axisAY[this.angle] >> 8) * dy;
      int extentAX = (this.axisAX[this.angle] >> 8) + 1;
      int extentAY = (this.axisAY[this.angle] >> 8) + 1;
      // The point lies inside along A when its projection is at most the squared half-length,
      // which means it is within one half-extent of the origin; B is checked the same way.
      int limitA = extentAX * extentAX + extentAY * extentAY;
      if (projectionA >= -limitA && projectionA <= limitA) {
         int projectionB = (this.axisBX[this.angle] >> 8) * dx + (this.axisBY[this.angle] >> 8) * dy;
         int extentBX = (this.axisBX[this.angle] >> 8) + 1;
         int extentBY = (this.axisBY[this.angle] >> 8) + 1;
         int limitB = extentBX * extentBX + extentBY * extentBY;
         return projectionB >= -limitB && projectionB <= limitB;
      } else {
         return false;
      }
   }

   public boolean isBlocked() {
      return false;
   }
}
