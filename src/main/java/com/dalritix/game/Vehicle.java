/*
 * Simulates a car in fixed point: update turns it about a pivot, checks the map and other cars,
 * then moves its forward speed toward a target and blends the new world velocity with the old one.
 * brake, reverse, setOffRoad, throttleUp and throttleDown only set flags that the next update
 * reads and then clears, so they must be called before each update. Position, heading and velocity
 * live in Car; fixedHeading and turnRate carry 16 fractional bits, with 16 whole heading steps per
 * turn.
 */
package com.dalritix.game;

import com.dalritix.shared.Direction;

public class Vehicle extends Car {
   private int brakeForce;
   private int dragForce;
   private int gripFactor;
   private int maxSpeed;
   private int steer;
   private boolean braking2;
   private boolean reversing;
   private boolean offRoad;
   private int throttleInput;
   private int forwardSpeed;
   private int lateralSpeed;
   private int targetSpeed;
   private int throttleFrames;
   private int contactDx;
   private int contactDy;
   public boolean crashed = false;
   private boolean wasTurning = false;
   /**
    * 64 entries scaled to ±256, indexed by fixedHeading >> 14; since fixedHeading stays in 0 to
    * 1048575 that index spans 0 to 63, four entries per heading step. Only the pivot placement in
    * update reads these two tables.
    */
   private static final int[] SIN_TABLE = new int[]{256, 254, 251, 244, 236, 225, 212, 197, 181, 162, 142, 120, 97, 74, 49,
         25, 0, -26, -50, -75, -98, -121, -143, -163, -182, -198, -213, -226, -237, -245, -252, -255, -256, -255, -252, -245,
         -237, -226, -213, -198, -182, -163, -143, -121, -98, -75, -50, -26, -1, 25, 49, 74, 97, 120, 142, 162, 181, 197,
         212, 225, 236, 244, 251, 254};
   private static final int[] COS_TABLE = new int[]{0, 25, 49, 74, 97, 120, 142, 162, 181, 197, 212, 225, 236, 244, 251,
         254, 256, 254, 251, 244, 236, 225, 212, 197, 181, 162, 142, 120, 97, 74, 49, 25, 0, -26, -50, -75, -98, -121,
         -143, -163, -182, -198, -213, -226, -237, -245, -252, -255, -256, -255, -252, -245, -237, -226, -213, -198, -182,
         -163, -143, -121, -98, -75, -50, -26};

   /**
    * maxSpeed, brakeForce, steer and gripFactor stay 0 until setParams sets them.
    */
   public Vehicle(int x, int y) {
      super(x, y);
      super.angle = 0;
      super.velocityX = 0;
      super.velocityY = 0;
      this.dragForce = 655360;
      this.braking2 = false;
      this.reversing = false;
      this.throttleInput = 0;
      this.targetSpeed = 0;
   }

   /**
    * Position and heading are kept; only the lap state, velocity, target speed and crash flag go
    * back to zero.
    */
   public void reset() {
      super.laneIndex = 0;
      super.lapCount = 0;
      super.velocityX = 0;
      super.velocityY = 0;
      this.targetSpeed = 0;
      this.crashed = false;
   }

   public boolean isCrashed() {
      return this.crashed;
   }

   public void setParams(int maxSpeed, int brakeForce, int steer, int gripFactor) {
      this.maxSpeed = maxSpeed;
      this.brakeForce = brakeForce;
      this.steer = steer;
      this.gripFactor = gripFactor;
   }

   public int getMaxSpeed() {
      return this.maxSpeed;
   }

   public int getSpeed() {
      return this.forwardSpeed;
   }

   public void update(NavMap map, int delta) {
      // Splits the world velocity into forwardSpeed along the heading and lateralSpeed across it,
      // both at the heading from before any turn this frame.
      this.toLocalVelocity();
      // Keeps (128 + steer / 2) / 256 of the sideways speed per update; with steer 128 that is
      // 192/256, a quarter lost each frame.
      this.lateralSpeed = (this.lateralSpeed >> 8) * (128 + (this.steer >> 1));
      if (this.throttleInput != 0) {
         // Counts consecutive updates with turn input; the no-input branch resets it to 0.
         ++this.throttleFrames;
         int speed = Math.abs(this.forwardSpeed);
         // the car turns around a point on its axis; its distance depends on the surface
         int pivotOffset = this.offRoad ? heightFixed * 6 / 8 >> 16 : -heightFixed >> 17;
         // pivotOffset is 3/4 of heightFixed's whole part off road and minus half of it on road,
         // putting the pivot on opposite sides of the origin. The pivot is found at the old
         // heading and the origin is rebuilt from it at the new heading, so the pivot stays put;
         // the table value times 256 via << 8 gives 16 fractional bits.
         int pivotX = super.originX + (pivotOffset * SIN_TABLE[super.fixedHeading >> 14] << 8);
         int pivotY = super.originY - (pivotOffset * COS_TABLE[super.fixedHeading >> 14] << 8);
         int turnRate;
         // Slow case: at most half maxSpeed, or at most a quarter once a fast off-road turn has
         // set wasTurning, so that flag keeps the fast rates until speed falls further.
         if (speed <= this.maxSpeed / 2 && (!this.wasTurning || speed <= this.maxSpeed / 4)) {
            if (speed < this.maxSpeed / 10) {
               this.wasTurning = false;
               // Ramps with speed: maxSpeed 1000000 and speed 50000 give 50000 * 5 / 100000 = 2,
               // so 131072. Reaching here needs maxSpeed / 10 above a non-negative speed, so the
               // divisor is at least 1.
               turnRate = Math.abs(this.forwardSpeed) * 5 / (this.maxSpeed / 10) << 16;
            } else {
               this.wasTurning = false;
               turnRate = 240298;
            }
         } else if (this.offRoad) {
            this.wasTurning = true;
            turnRate = 720896;
         } else if (this.throttleFrames <= 3) {
            // The first three frames of a fast on-road turn keep the slower rate; from the fourth
            // 360448 applies, and wasTurning is left as it was.
            turnRate = 240298;
         } else {
            turnRate = 360448;
         }

         int oldAngle = super.fixedHeading;
         int oldX = super.originX;
         int oldY = super.originY;
         int newAngle;
         // The first frame moves half a step. As the no-input branch snaps to mid-step, angle 3
         // (229376) turning +1 reaches 262144, angle 4 at once, while -1 reaches 196608 and stays
         // at angle 3.
         if (this.throttleFrames == 1) {
            newAngle = super.fixedHeading + (this.throttleInput << 15);
         } else {
            // Later frames scale turnRate by delta over 1024: delta 20 at 360448 gives 7208960 >>
            // 10 = 7040.
            newAngle = super.fixedHeading + this.throttleInput * (delta * turnRate >> 10);
         }

         // A single correction keeps the heading in 0 to 1048575 (16 steps of 65536) as long as
         // one frame's step stays under a full turn.
         if (newAngle >= 1048576) {
            newAngle -= 1048576;
         } else if (newAngle < 0) {
            newAngle += 1048576;
         }

         int sector = newAngle + 32768 >> 16 & 15;
         super.fixedHeading = newAngle;
         super.originX = pivotX - (pivotOffset * SIN_TABLE[super.fixedHeading >> 14] << 8);
         super.originY = pivotY + (pivotOffset * COS_TABLE[super.fixedHeading >> 14] << 8);
         // collides reads the heading from before the turn. On a hit, the heading and the position
         // return to where they were before the turn, the position moved by the contact offset.
         if (this.collides(map, super.angle)) {
            super.originX = oldX + this.contactDx;
            super.originY = oldY + this.contactDy;
            super.fixedHeading = oldAngle;
         } else if (RaceScene.hasRacers && this.nearOtherCar()) {
            super.originX = oldX;
            super.originY = oldY;
            super.fixedHeading = oldAngle;
         }
      } else {
         this.throttleFrames = 0;
         this.wasTurning = false;
         // Without turn input the heading snaps to the middle of its current step, dropping any
         // fraction left by earlier turns.
         super.fixedHeading = (super.angle << 16) + 32768;
      }

      // angle follows the turned heading only from here, which is why collides above still saw the
      // previous value.
      super.angle = super.fixedHeading >> 16;
      // brake raises the target: to brakeForce above the current speed while the target is at
      // least -10000, or, from a lower target, toward 0 by dragForce.
      if (this.braking2) {
         if (this.targetSpeed >= -10000) {
            this.targetSpeed = Math.max(this.forwardSpeed + this.brakeForce, this.targetSpeed);
         } else {
            this.targetSpeed = Math.min(this.forwardSpeed + this.dragForce, 0);
         }
      } else if (this.reversing) {
         // reverse mirrors brake: a positive target drops toward 0 by dragForce, otherwise it goes
         // half of brakeForce below the current speed.
         if (this.targetSpeed > 0) {
            this.targetSpeed = Math.max(this.forwardSpeed - this.dragForce, 0);
         } else {
            this.targetSpeed = Math.min(this.forwardSpeed - this.brakeForce / 2, this.targetSpeed);
         }
      }

      // Clamps to maxSpeed forward and (-maxSpeed) >> 1 backward, so maxSpeed 800000 limits
      // reverse to -400000; only a target left unclamped and under 10000 in size is zeroed.
      if (this.targetSpeed > this.maxSpeed) {
         this.targetSpeed = this.maxSpeed;
      } else if (this.targetSpeed < -this.maxSpeed >> 1) {
         this.targetSpeed = -this.maxSpeed >> 1;
      } else if (Math.abs(this.targetSpeed) < 10000) {
         this.targetSpeed = 0;
      }

      // Off road the speed decays toward 0 by dragForce whatever the target; on road it rises by
      // brakeForce or falls by dragForce and stops at the target without overshoot.
      if (this.offRoad) {
         if (this.forwardSpeed > 0) {
            this.forwardSpeed = Math.max(0, this.forwardSpeed - this.dragForce);
         } else {
            this.forwardSpeed = Math.min(0, this.forwardSpeed + this.dragForce);
         }
      } else if (this.forwardSpeed < this.targetSpeed) {
         this.forwardSpeed = Math.min(this.forwardSpeed + this.brakeForce, this.targetSpeed);
      } else {
         this.forwardSpeed = Math.max(this.forwardSpeed - this.dragForce, this.targetSpeed);
      }

      if (Math.abs(this.lateralSpeed) < 10000) {
         this.lateralSpeed = 0;
      }

      int oldVelX = super.velocityX;
      int oldVelY = super.velocityY;
      this.toWorldVelocity();
      // grip weights the new velocity against the old one. With gripFactor 64: off road 64, under
      // a quarter of maxSpeed (256 + 64) >> 1 = 160, faster (256 + 128) / 3 = 128.
      int grip;
      if (this.offRoad) {
         grip = this.gripFactor;
      } else if (Math.abs(this.forwardSpeed) < this.maxSpeed / 4) {
         grip = 256 + this.gripFactor >> 1;
      } else {
         grip = (256 + this.gripFactor * 2) / 3;
      }

      // while turning, blend the new velocity with the previous one
      if (this.throttleInput != 0) {
         // The weights add to 255, so the blended velocity is scaled by 255/256 of a plain
         // average.
         super.velocityX = (255 - grip) * (oldVelX >> 8) + grip * (super.velocityX >> 8);
         super.velocityY = (255 - grip) * (oldVelY >> 8) + grip * (super.velocityY >> 8);
         this.throttleInput = 0;
      }

      // Measured on the blended world velocity, after this frame's speed changes.
      this.crashed = this.offRoad && Math.abs(super.velocityX) + Math.abs(super.velocityY) > 1600000;
      // Every input flag is cleared here, so an input method called before this update affects
      // only this update.
      this.braking2 = false;
      this.reversing = false;
      this.offRoad = false;
      this.throttleInput = 0;
   }

   public void brake() {
      this.braking2 = true;
      this.reversing = false;
   }

   public void reverse() {
      this.braking2 = false;
      this.reversing = true;
   }

   public void setOffRoad() {
      this.offRoad = true;
   }

   public void throttleUp() {
      this.throttleInput = 1;
   }

   public void throttleDown() {
      this.throttleInput = -1;
   }

   private void toWorldVelocity() {
      // Rotates the forward and lateral pair back into world axes; toLocalVelocity is its inverse,
      // and both index the Direction tables by fixedHeading >> 16, the same value as angle.
      super.velocityX = (this.forwardSpeed >> 8) * Direction.COS_TABLE[super.fixedHeading >> 16] + (this.lateralSpeed >> 8) * Direction.SIN_TABLE[super.fixedHeading >> 16];
      super.velocityY = -(this.forwardSpeed >> 8) * Direction.SIN_TABLE[super.fixedHeading >> 16] + (this.lateralSpeed >> 8) * Direction.COS_TABLE[super.fixedHeading >> 16];
   }

   private void toLocalVelocity() {
      this.forwardSpeed = (super.velocityX >> 8) * Direction.COS_TABLE[super.fixedHeading >> 16] - (super.velocityY >> 8) * Direction.SIN_TABLE[super.fixedHeading >> 16];
      this.lateralSpeed = (super.velocityX >> 8) * Direction.SIN_TABLE[super.fixedHeading >> 16] + (super.velocityY >> 8) * Direction.COS_TABLE[super.fixedHeading >> 16];
   }

   /**
    * Tests two opposite corners, origin ± (axisA − axisB) when throttleInput is 1 and origin ±
    * (axisA + axisB) otherwise, reading the axis tables at the heading passed in. The second
    * corner is looked up only when the first gives 0.
    */
   private final boolean collides(NavMap map, int heading) {
      int tile;
      if (this.throttleInput == 1) {
         tile = map.tileAt(super.originX + super.axisAX[heading] - super.axisBX[heading], super.originY + super.axisAY[heading] - super.axisBY[heading]);
         if (tile == 0) {
            tile = map.tileAt(super.originX - super.axisAX[heading] + super.axisBX[heading], super.originY - super.axisAY[heading] + super.axisBY[heading]);
         }
      } else {
         tile = map.tileAt(super.originX + super.axisAX[heading] + super.axisBX[heading], super.originY + super.axisAY[heading] + super.axisBY[heading]);
         if (tile == 0) {
            tile = map.tileAt(super.originX - super.axisAX[heading] - super.axisBX[heading], super.originY - super.axisAY[heading] - super.axisBY[heading]);
         }
      }

      // the tile flag tells in which direction the car is pushed back
      if (tile != 0) {
         // Zeroing first means a nonzero tile other than the eight listed flags still counts as a
         // hit but pushes by nothing.
         this.contactDx = 0;
         this.contactDy = 0;
         switch(tile) {
         // Flags 1, 2, 4 and 8 push one unit (65536) along a single axis; 16 to 128 push one unit
         // on both axes.
         case 1:
            this.contactDx = 0;
            this.contactDy = -65536;
            break;
         case 2:
            this.contactDx = 65536;
            this.contactDy = 0;
            break;
         case 4:
            this.contactDx = 0;
            this.contactDy = 65536;
            break;
         case 8:
            this.contactDx = -65536;
            this.contactDy = 0;
            break;
         case 16:
            this.contactDx = 65536;
            this.contactDy = 65536;
            break;
         case 32:
            this.contactDx = -65536;
            this.contactDy = 65536;
            break;
         case 64:
            this.contactDx = -65536;
            this.contactDy = -65536;
            break;
         case 128:
            this.contactDx = 65536;
            this.contactDy = -65536;
            break;
         default:
            break;
         }
      } else {
         this.contactDx = 0;
         this.contactDy = 0;
      }

      return tile != 0;
   }

   private boolean nearOtherCar() {
      for(int index = 0; index < Traffic.carCount; ++index) {
         TrafficCar car = Traffic.cars[index];
         // Traffic positions are compared with originX >> 8; after a further >> 8 the gap must be
         // under 18 on both axes, so a difference of 4352 gives 17 and counts as near.
         if (Math.abs(car.posX - (super.originX >> 8)) >> 8 < 18 && Math.abs(car.posY - (super.originY >> 8)) >> 8 < 18) {
            return true;
         }
      }

      return false;
   }
}
