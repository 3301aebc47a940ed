/*
 * Keeps a fixed pool of traffic cars and the lane and junction slots they claim. For each car,
 * updateCars either tries to place an idle one on a random off-screen junction through a junction
 * slot, or moves a placed one, then drops at most one active car that has left the 2x2 view cells.
 * Active cars sit packed at the front of activeCars; addActive adds them and removeActive returns
 * a car to idle. reset clears every slot and picks new sprites.
 */
package com.dalritix.game;

import com.dalritix.shared.Random;

/**
 * Fixed pools of 20 cars, 21 lane slots and 21 junction slots, allocated once and reused by reset.
 */
public class Traffic {
   /**
    * reset walks this list cyclically, skipping the excluded type. With excludedType 4 the cars
    * get 5, 6, 6, 7, 7, then wrap past the three 4s to 5 again, so every five cars repeat.
    */
   public static final int[] carTypes = new int[]{4, 4, 4, 5, 6, 6, 7, 7};
   public static int carCount;
   public static LaneQueue[] slots = new LaneQueue[21];
   public static RouteChooser[] junctionSlots = new RouteChooser[21];
   public static TrafficCar[] cars = new TrafficCar[20];
   public static TrafficCar[] activeCars = new TrafficCar[20];
   public static int activeCount;

   static {
      int index;
      for(index = 0; index < 21; ++index) {
         slots[index] = new LaneQueue();
         junctionSlots[index] = new RouteChooser();
      }

      for(index = 0; index < 20; ++index) {
         cars[index] = new TrafficCar();
         cars[index].spriteIndex = index % 3;
      }

   }

   /**
    * updateCars reads cars[0] to cars[count - 1], so count must stay at or below 20, the pool
    * size.
    */
   public static void setCarCount(int count) {
      carCount = count;
   }

   public static void updateCars(int delta, int x1, int y1, int x2, int y2, boolean favorAheadCells) {
      int index;
      for(index = 0; index < carCount; ++index) {
         // A car with state 3 sits in activeCars and is neither moved nor placed here; a car with
         // speed -1 only tries to claim a junction.
         if (cars[index].speed == -1 || cars[index].state == 3) {
            if (cars[index].speed == -1) {
               // idle car: try to place it on a random junction outside the view
               Cell cell;
               // With favorAheadCells the mask has two bits, so more draws go to aheadCells.
               if ((Random.nextInt() & (favorAheadCells ? 3 : 1)) != 0) {
                  int slot = Random.nextInt() % 3;
                  cell = GameState.aheadCells[slot];
               } else {
                  // Reached on the remaining draws; nearCellCount must not be 0 here, or the
                  // modulo throws ArithmeticException.
                  int slot = Random.nextInt() % GameState.nearCellCount;
                  cell = GameState.nearCells[slot];
               }

               // An empty cell leaves the car idle until a later call draws again.
               if (cell.junctionCount != 0) {
                  int junction = Random.nextInt() % cell.junctionCount + cell.firstJunction;
                  // A visible junction is skipped and the car stays idle for this call.
                  if (!Junctions.isVisible(junction)) {
                     findJunctionSlot(junction).tryReserve(junction, cars[index]);
                  }
               }
            }
         } else {
            cars[index].move(delta, x1, y1, x2, y2);
         }
      }

      // Only the first active car found outside the 2x2 view cells is removed per call; the break
      // is needed because removeActive shifts later entries down, which would make the loop skip
      // the next one.
      for(index = 0; index < activeCount; ++index) {
         // posX and posY are shifted right 8 bits before the cell division, the same cell test
         // Junctions.isOutsideView applies to junctions.
         int cellX = (activeCars[index].posX >> 8) / GameState.cellSize;
         int cellY = (activeCars[index].posY >> 8) / GameState.cellSize;
         if (cellX < GameState.viewCellX || cellX > GameState.viewCellX + 1 || cellY < GameState.viewCellY || cellY > GameState.viewCellY + 1) {
            removeActive(activeCars[index]);
            break;
         }
      }

   }

   /**
    * Returns the slot already bound to road, else the first free one (road -1), else null when all
    * 21 hold other roads. A matching slot wins even when a free slot comes before it.
    */
   public static LaneQueue findSlot(int road) {
      LaneQueue free = null;

      for(int index = 0; index < slots.length; ++index) {
         if (slots[index].road == road) {
            return slots[index];
         }

         if (slots[index].road == -1 && free == null) {
            free = slots[index];
         }
      }

      return free;
   }

   /**
    * Same search as findSlot, keyed on target; null comes back when all 21 slots target other
    * junctions.
    */
   public static RouteChooser findJunctionSlot(int target) {
      RouteChooser free = null;

      for(int index = 0; index < junctionSlots.length; ++index) {
         if (junctionSlots[index].target == target) {
            return junctionSlots[index];
         }

         if (junctionSlots[index].target == -1 && free == null) {
            free = junctionSlots[index];
         }
      }

      return free;
   }

   public static void addActive(TrafficCar car) {
      // A car already in state 3, or a full list, leaves everything unchanged, terrain included.
      if (car.state != 3) {
         if (activeCount < 20) {
            for(int index = 0; index < 20; ++index) {
               // removeActive keeps entries packed, so the first null found is at index
               // activeCount.
               if (activeCars[index] == null) {
                  activeCars[index] = car;
                  ++activeCount;
                  car.state = 3;
                  // terrain must be set here; it is notified and then dropped once the car joins
                  // activeCars.
                  car.terrain.onHit(car);
                  car.terrain = null;
                  break;
               }
            }
         }

      }
   }

   /**
    * Shifting the later entries down keeps the list packed and in order; a car not in the list is
    * left untouched, state and speed included.
    */
   public static void removeActive(TrafficCar car) {
      for(int index = 0; index < activeCount; ++index) {
         if (activeCars[index] == car) {
            for(int next = index; next < activeCount - 1; ++next) {
               activeCars[next] = activeCars[next + 1];
            }

            activeCars[activeCount - 1] = null;
            --activeCount;
            // Speed -1 marks the car idle, so a later updateCars may place it again.
            car.state = 0;
            car.speed = -1;
            break;
         }
      }

   }

   /**
    * Clears every lane and junction slot and marks all 20 cars idle, whatever carCount is.
    */
   public static void reset(int excludedType) {
      for(int slot = 0; slot < 21; ++slot) {
         slots[slot].road = -1;
         slots[slot].count = 0;

         for(int vehicle = 0; vehicle < 3; ++vehicle) {
            slots[slot].vehicles[vehicle] = null;
         }

         junctionSlots[slot].target = -1;
         junctionSlots[slot].driver = null;
      }

      int excluded = excludedType;
      int cursor = 0;

      int car;
      for(car = 0; car < 20; ++car) {
         cars[car].speed = -1;

         // take the next type from the list, skipping the excluded one
         int type;
         do {
            type = carTypes[cursor];
            ++cursor;
            if (cursor >= carTypes.length) {
               cursor = 0;
            }
         } while(type == excluded);

         // Overwrites the index % 3 sprite set in the static block with the type plus 4 times
         // Random.nextInt() % 3.
         cars[car].spriteIndex = type + 4 * (Random.nextInt() % 3);
      }

      for(car = 0; car < 20; ++car) {
         activeCars[car] = null;
      }

      activeCount = 0;
   }
}
