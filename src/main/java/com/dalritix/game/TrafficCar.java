/*
 * Drives one traffic car along a straight segment from (startX, startY) to (endX, endY). speed
 * acts as progress out of 256, and posX and posY are kept at 256 times the segment coordinates.
 * init sets the per-call gain in friction from the segment length and picks the target direction.
 * move is then called each frame: it waits while a blocker car or neighbor is close ahead, turns
 * the angle one sector toward direction, eases speed up and down, and asks the terrain to take the
 * car once progress passes 255. move returns false when the car waited behind another or was
 * handed over.
 */
package com.dalritix.game;

import com.dalritix.shared.Direction;
import com.dalritix.shared.Random;

public class TrafficCar extends Orientation
{
    public int startX = 0;
    public int startY = 0;
    public int endX = 0;
    public int endY = 0;

    public int posX = 0;
    public int posY = 0;
    public int direction = 0;

    final static byte STATE_MOVING = 0;
    public byte state = STATE_MOVING;

    /**
     * Progress along the segment, from 0 to 255.
     */
    public int speed;
    /**
     * Base progress gained per move call; init sets it.
     */
    public int friction;

    public Steerable terrain;
    public int lane;
    public int wait;

    public Car blocker;
    public TrafficCar neighbor;

    public boolean move(int playerX, int playerY, int playerDirection,
                        int width, int height)
    {
        if (blocker != null)
        {
            // The car waits while the blocker is within 2048 on both axes of a point offset from
            // posX and posY by axisAX and axisAY for the current angle. Once the blocker is
            // farther away, the link is dropped and the car moves again.
            if (Math.abs((blocker.originX >> 8) - (posX + 2 * (axisAX[angle] >> 8))) > 2048 ||
                    Math.abs((blocker.originY >> 8) - (posY + 2 * (axisAY[angle] >> 8) - 1024)) > 2048)
            {
                blocker = null;
            }
            else
            {
                return false;
            }
        }

        if (neighbor != null)
        {
            if (Math.abs(neighbor.posX - (posX + 2 * (axisAX[angle] >> 8))) > 2048 ||
                    Math.abs(neighbor.posY - (posY + 2 * (axisAY[angle] >> 8) - 1024)) > 2048)
            {
                neighbor = null;
            }
            else
            {
                return false;
            }
        }

        int deltaX;

        // Speed jumps only when the terrain is inactive, the car is outside the view, and it lies
        // more than 4 of 16 sectors off the player's heading. For example, sector 10 against
        // heading 2 gives 8, which is kept because it is not over 8, and 8 > 4 causes the jump.
        // Sector 14 gives 12, which folds to 4, so there is no jump.
        if (!terrain.isActive())
        {
            deltaX = (posX >> 8) - GameRenderer.cameraX;
            int deltaY = (posY >> 8) - GameRenderer.cameraY;

            if (deltaX < 0 || deltaX > width || deltaY < 0 || deltaY > height)
            {
                // angular distance between the player's heading and the direction to this car
                deltaX = Direction.sectorOf(posX - (playerX >> 8), (playerY >> 8) - posY) -
                         playerDirection;

                if (deltaX < 0)
                {
                    deltaX += 16;
                }

                if (deltaX > 8)
                {
                    deltaX = 16 - deltaX;
                }

                if (deltaX > 4)
                {
                    speed = Math.min(256,
                                     terrain.getPriority(this));
                }
            }
        }

        // turn one sector toward the target direction, taking the shorter way round
        if (angle != direction)
        {
            // For example, with angle 1 and direction 14, the gap of 13 is over 8, so angle
            // becomes 17. That is above 14, so it steps to 16 & 15 = 0. The next call goes to 15,
            // then to 14.
            if (Math.abs(angle - direction) > 8)
            {
                if (angle < 8)
                {
                    angle += 16;
                }
                else
                {
                    direction += 16;
                }
            }

            if (angle > direction)
            {
                angle = angle - 1 & 15;
            }
            else
            {
                angle = angle + 1 & 15;
            }

            direction &= 15;
        }

        if (state == STATE_MOVING)
        {
            int deltaSpeed = friction;

            // Gains shrink near both ends. With friction 10, speed 0 gains (0 + 10) / 5 + 1 = 3,
            // and speed 250 gains (256 - 250 + 10) / 5 + 1 = 4.
            if (speed < 4 * friction)
            {
                deltaSpeed = (speed + friction) / 5 + 1;
            }
            else if (speed > 256 - 4 * friction)
            {
                deltaSpeed = (256 - speed + friction) / 5 + 1;
            }

            speed = Math.min(speed + deltaSpeed,
                             terrain.getPriority(this));

            // Past 255 the end is reached. If the terrain accepts the car, it is handed
            // over; otherwise it holds just short of the end.
            if (speed > 255)
            {
                if (terrain.canEnter(this))
                {
                    return false;
                }
                speed = 255;
            }

            // interpolate between start and end, speed acting as progress out of 256
            posX = ((endX - startX) * speed) + (startX << 8);
            posY = ((endY - startY) * speed) + (startY << 8);
        }

        return true;
    }

    public void init(Steerable steerable)
    {
        terrain = steerable;
        state = STATE_MOVING;

        int deltaX = endX - startX;
        int deltaY = endY - startY;

        // A zero-length segment starts at the end with a large gain. Unless getPriority caps it,
        // the first move passes 255 and asks the terrain to take the car.
        if (deltaX == 0 && deltaY == 0)
        {
            friction = 250;
            speed = 255;
        }
        else
        {
            speed = 0;
            int deltaFriction = 131072 + Random.next() * 128;

            if (deltaX == 0 || deltaY == 0)
            {
                // The division runs before the shift. For an axis-aligned segment one delta is 0,
                // so their sum is the segment's length. For example, length 32 with a random part
                // of 0 gives 131072 / 32 >> 8 = 16.
                friction = deltaFriction / Math.abs(deltaX + deltaY) >> 8;
            }
            else if (Math.abs(Math.abs(deltaX) - Math.abs(deltaY)) <= 2)
            {
                // For example, deltaX and deltaY both 32 with a random part of 0 give 131072 /
                // 11584 = 11.
                friction = deltaFriction / (362 * Math.abs(deltaX));
            }
            else
            {
                // Other slopes use the sum of the absolute deltas and no random part.
                friction = 131072 / (Math.abs(deltaX) + Math.abs(deltaY)) >> 8;
            }

            setDirection(deltaX, deltaY);
        }

        posX = startX << 8;
        posY = startY << 8;
    }

    private void setDirection(int deltaX, int deltaY)
    {
        if (deltaX == 0)
        {
            // With 16 sectors, +x is 0, -x is 8, +y is 12 and -y is 4. Other slopes take the
            // sector from Direction.sectorOf, mirrored as 16 minus it.
            direction = deltaY > 0 ? 12 : 4;
        }
        else if (deltaY == 0)
        {
            direction = deltaX > 0 ? 0 : 8;
        }
        else
        {
            direction = (16 - Direction.sectorOf(deltaX, deltaY)) % 16;
        }
    }

    public TrafficCar()
    {
        super(10,
              16);
    }
}
