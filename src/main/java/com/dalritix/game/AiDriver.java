/*
 * Drives a computer car along a list of waypoints kept in map units, which are car coordinates
 * shifted right by 16. recordPath fills the waypoint and segment-length arrays from NavMap nodes.
 * steer turns the 16.16 heading toward the next waypoint, picks a speed from the size of the turn,
 * moves on near each segment end and slows to a stop on the last one. steer also counts ticks
 * without movement, which isStuck reports. advancePath rewinds to or prepends the car's position
 * and halves speed for a while through recoverTicks. The path methods are synchronized because
 * they share the arrays and pathIndex.
 */
package com.dalritix.game;

import com.dalritix.shared.Direction;
import com.dalritix.shared.Random;

public class AiDriver extends Car {
   /**
    * Indexed by applyDifficulty's level, 0 to 3, before the selected car's stats scale them.
    */
   private static final int[] maxSpeeds = new int[]{20000, 25000, 30000, 40000};
   /**
    * Per-level speed gain that steer adds to currentSpeed each tick.
    */
   private static final int[] turnRates = new int[]{400, 400, 500, 550};
   /**
    * Speed factor out of 256, indexed by the heading error in sectors (0 to 8): an error of 2
    * keeps 180/256 of top speed, and 7 or 8 gives a cap of 0.
    */
   private static final int[] brakeCurve = new int[]{256, 220, 180, 120, 60, 20, 10, 0, 0};
   private int topSpeed;
   private int turnRate;
   /**
    * Position and angle from the last tick the car counted as moving; steer compares against them
    * to count stuck ticks.
    */
   private int lastOriginX;
   private int lastOriginY;
   private int lastAngle;
   private int stuckCounter;
   public boolean pathing;
   private int recoverTicks;
   /**
    * Waypoint i to i+1 forms a segment whose length is pathDist[i]. pathLength is the index of the
    * last waypoint and pathIndex the start of the segment being driven.
    */
   private short[] pathX = new short[40];
   private short[] pathY = new short[40];
   private short[] pathDist = new short[40];
   private int pathLength = 0;
   private int pathIndex;
   private int currentSpeed = 0;
   public int lookAhead;
   /**
    * heldAngle is last tick's shown angle, and prevAngle the one before it.
    */
   private int heldAngle;
   private int prevAngle;

   public AiDriver(int width, int height) {
      super(width, height);
      this.applyDifficulty(0);
   }

   /**
    * level indexes the four speed tables; selected car 0 caps it at 2. Values are scaled by the
    * selected car against car 2. For example, level 1 with car 0 gives a top speed of 25000 * 4 /
    * 7 = 14285 and a turn rate of 400 * 3 / 6 = 200.
    */
   public void applyDifficulty(int level) {
      int selected = GameState.selectedCar;
      if (selected == 0 && level == 3) {
         level = 2;
      }

      this.topSpeed = maxSpeeds[level];
      this.topSpeed = this.topSpeed * GameState.carStats[selected][0] / GameState.carStats[2][0];
      this.turnRate = turnRates[level];
      this.turnRate = this.turnRate * GameState.carStats[selected][1] / GameState.carStats[2][1];
   }

   public void setPosition(int x, int y, int heading) {
      super.setPosition(x, y, heading);
      // Heading sectors are stored mirrored: heading 4 becomes 12 << 16 = 786432, and 0 stays 0
      // rather than 16, inside the 0 to 15 range that steer keeps.
      this.fixedHeading = (heading == 0 ? 0 : 16 - heading) << 16;
      this.heldAngle = this.angle;
      this.prevAngle = this.angle;
      this.currentSpeed = 0;
   }

   public synchronized void recordPath(NavMap map, short[] nodes, int nodeCount, boolean fromCurrent) {
      // The car's position is not prepended when the first node already sits on it, which avoids a
      // zero-length first segment.
      if (fromCurrent && map.nodeX[nodes[0]] == (short)(this.originX >> 16) && map.nodeY[nodes[0]] == (short)(this.originY >> 16)) {
         fromCurrent = false;
      }

      int start = fromCurrent ? 1 : 0;
      if (fromCurrent) {
         this.pathX[0] = (short)(this.originX >> 16);
         this.pathY[0] = (short)(this.originY >> 16);
      }

      for (int i = 0; i < nodeCount; i++) {
         short node = nodes[i];
         this.pathX[i + start] = map.nodeX[node];
         this.pathY[i + start] = map.nodeY[node];
      }

      // The prepended segment has no NavMap link, so its length is measured directly.
      if (fromCurrent) {
         int dx = this.pathX[1] - this.pathX[0];
         int dy = this.pathY[1] - this.pathY[0];
         this.pathDist[0] = (short)Random.sqrt(dx * dx + dy * dy);
      }

      for (int i = 0; i < nodeCount - 1; i++) {
         short from = nodes[i];
         short to = nodes[i + 1];
         this.pathDist[start + i] = map.links[from][to];
      }

      // Three nodes recorded from the car give 3 - 1 + 1 = 3, so the last waypoint is index 3.
      this.pathLength = nodeCount - 1 + start;
      this.pathIndex = 0;
      this.recoverTicks = 0;
      this.stuckCounter = 0;
      this.pathing = false;
   }

   public void setVelocity(int velocityX, int velocityY) {
      // Speed is measured before the halving, so steer keeps accelerating from the requested
      // speed.
      this.currentSpeed = Random.sqrt(velocityX * velocityX + velocityY * velocityY);
      if (this.recoverTicks > 0) {
         velocityX >>= 1;
         velocityY >>= 1;
      }

      this.velocityX = velocityX;
      this.velocityY = velocityY;
   }

   public boolean isStuck() {
      return this.stuckCounter > 20;
   }

   public synchronized void advancePath() {
      // Past the first waypoint, the waypoint behind the car is moved onto the car and becomes the
      // segment start, so the car drives again toward the waypoint it was heading for.
      if (this.pathIndex > 0) {
         this.pathX[this.pathIndex - 1] = (short)(this.originX >> 16);
         this.pathY[this.pathIndex - 1] = (short)(this.originY >> 16);
         int dx = this.pathX[this.pathIndex - 1] - this.pathX[this.pathIndex];
         int dy = this.pathY[this.pathIndex - 1] - this.pathY[this.pathIndex];
         short dist = (short)Random.sqrt(dx * dx + dy * dy);
         this.pathDist[this.pathIndex - 1] = dist == 0 ? 1 : dist;
         this.pathIndex--;
      } else if ((this.pathX[0] != (short)(this.originX >> 16)
         || this.pathY[0] != (short)(this.originY >> 16))
         && this.pathLength < 39) {
         // Otherwise the car's position is inserted before waypoint 0. The limit of 39 keeps the
         // entry shifted to pathLength + 1 inside the 40-slot arrays.
         for (int i = this.pathLength + 1; i >= 1; i--) {
            this.pathX[i] = this.pathX[i - 1];
            this.pathY[i] = this.pathY[i - 1];
            this.pathDist[i] = this.pathDist[i - 1];
         }

         this.pathX[0] = (short)(this.originX >> 16);
         this.pathY[0] = (short)(this.originY >> 16);
         int dx = this.pathX[1] - this.pathX[0];
         int dy = this.pathY[1] - this.pathY[0];
         this.pathDist[0] = (short)Random.sqrt(dx * dx + dy * dy);
         this.pathLength++;
      }

      this.recoverTicks = 10;
      this.stuckCounter = 0;
      this.pathing = true;
   }

   public synchronized void steer() {
      short fromX = this.pathX[this.pathIndex];
      short fromY = this.pathY[this.pathIndex];
      // The last waypoint has no successor, so it becomes its own target.
      short toX = this.pathIndex < this.pathLength ? this.pathX[this.pathIndex + 1] : fromX;
      short toY = this.pathIndex < this.pathLength ? this.pathY[this.pathIndex + 1] : fromY;
      int targetSector = Direction.sectorOf(toX - (this.originX >> 16), toY - (this.originY >> 16));
      // Heading error in sectors, wrapped into -8..8 so the car turns the shorter way: a target of
      // 1 with heading 15 gives -14 + 16 = 2.
      int turn = targetSector - (this.fixedHeading >> 16);
      if (turn < -8) {
         turn += 16;
      } else if (turn > 8) {
         turn -= 16;
      }

      if (turn < 0) {
         // Each tick turns about half a sector, 32000 of 65536.
         this.fixedHeading -= 32000;
      } else if (turn > 0) {
         this.fixedHeading += 32000;
      }

      // 1048576 is 16 << 16, one full turn.
      if (this.fixedHeading >> 16 < 0) {
         this.fixedHeading += 1048576;
      } else if (this.fixedHeading >> 16 >= 16) {
         this.fixedHeading -= 1048576;
      }

      this.angle = 16 - (this.fixedHeading >> 16);
      if (this.angle == 16) {
         this.angle = 0;
      }

      // Suppresses flickering back and forth between two angles.
      if (this.angle == this.prevAngle && this.angle != this.heldAngle) {
         this.angle = this.heldAngle;
      }

      // prevAngle now holds the angle from two ticks back, so the sequence 4, 3, 4 is shown as 4,
      // 3, 3.
      this.prevAngle = this.heldAngle;
      this.heldAngle = this.angle;
      int brake = brakeCurve[Math.abs(turn)];
      int maxSpeed = this.topSpeed * brake >> 8;
      int segmentX = toX - fromX;
      int segmentY = toY - fromY;
      short segmentLength = this.pathDist[this.pathIndex];
      // The car's offset is projected onto the segment and divided by the stored length, which
      // gives the distance along the segment in map units.
      int dot = segmentX * ((this.originX >> 16) - fromX) + segmentY * ((this.originY >> 16) - fromY);
      int progress = segmentLength == 0 ? 0 : dot / segmentLength;
      // Within 10 units of a segment end the car moves to the next segment. On the last segment,
      // within 4 units, it loses an eighth of each velocity component per tick.
      if (progress >= segmentLength - 10 && this.pathIndex < this.pathLength - 1) {
         this.pathIndex++;
      } else if (progress >= segmentLength - 4 && this.pathIndex == this.pathLength - 1) {
         if (Math.abs(this.velocityX) > 0) {
            this.velocityX = this.velocityX * 7 / 8;
         }

         if (Math.abs(this.velocityY) > 0) {
            this.velocityY = this.velocityY * 7 / 8;
         }
      } else {
         // Speed rises by turnRate up to the turn-limited cap. If the cap is below the current
         // speed, speed drops straight to the cap.
         int speed = Math.min(maxSpeed, this.currentSpeed + this.turnRate);
         this.velocityX = Direction.COS_TABLE[this.fixedHeading >> 16] * speed;
         this.velocityY = Direction.SIN_TABLE[this.fixedHeading >> 16] * speed;
         if (this.recoverTicks > 0) {
            this.recoverTicks--;
         }

         // The countdown runs first, so the 10 ticks set by advancePath halve speed on 9 ticks.
         if (this.recoverTicks > 0) {
            this.velocityX >>= 1;
            this.velocityY >>= 1;
         }

         this.currentSpeed = speed;
         // A move under 5 units on both axes with an unchanged angle counts as a stuck tick.
         if (Math.abs((this.originX >> 16) - (this.lastOriginX >> 16)) < 5
            && Math.abs((this.originY >> 16) - (this.lastOriginY >> 16)) < 5
            && this.angle == this.lastAngle) {
            this.stuckCounter++;
         } else {
            this.lastOriginX = this.originX;
            this.lastOriginY = this.originY;
            this.lastAngle = this.angle;
            this.stuckCounter = 0;
         }
      }
   }
}
