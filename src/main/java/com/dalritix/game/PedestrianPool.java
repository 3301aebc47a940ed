/*
 * Manages a fixed pool of fifteen pedestrian Actors held in static state, from loading spawn
 * points to the per-frame step. readSpawns appends points from the level stream to the spawn lists
 * of NavMap cells. resetAll parks every pedestrian at a far-off marker position and makes all of
 * them active. update then walks the first count pedestrians: each one chooses a new direction
 * when a car is within 16 units, moves to a random spawn point in a nearby cell once it strays
 * more than a cell from the player, and then ticks. Until resetAll runs, count is 0 and update
 * does nothing.
 */
package com.dalritix.game;

import com.dalritix.shared.Random;

import java.io.DataInputStream;
import java.io.IOException;

public class PedestrianPool
{
    private static final byte MAX_COUNT = 15;
    public static Actor[] pedestrians = new Actor[MAX_COUNT];
    public static byte count;

    static
    {
        for (byte i = 0; i < MAX_COUNT; ++i)
        {
            pedestrians[i] = new Actor();
            // Neighbouring pedestrians start with alternating facing values, 0 for even slots and
            // 1 for odd.
            pedestrians[i].facing = (byte)(i % 2);
        }

        count = 0;
    }

    public static void readSpawns(DataInputStream in, NavMap navMap) throws IOException
    {
        // Each point is a signed byte times 16 (-2048..2032) and is appended to the Cell of its
        // grid cell. That cell's spawnXs and spawnYs must have room, since spawnCount is not bounded
        // here.
        short count = in.readShort();

        for (int i = 0; i < count; ++i)
        {
            int pointX = in.readByte() << 4;
            int pointY = in.readByte() << 4;
            // Cell coordinates come from integer division. For example, with a cellSize of 256 the
            // point (300, 600) falls in column 1, row 2, so its Cell is at index 2 * gridSize + 1.
            int x = pointX / GameState.cellSize;
            int y = pointY / GameState.cellSize;
            Cell cell = navMap.cells[y * GameState.gridSize + x];
            cell.spawnXs[cell.spawnCount] = pointX;
            cell.spawnYs[cell.spawnCount] = pointY;
            ++cell.spawnCount;
        }
    }

    public static void resetAll()
    {
        for (byte i = 0; i < MAX_COUNT; ++i)
        {
            pedestrians[i].screenX = Integer.MIN_VALUE + 1;
            pedestrians[i].screenY = Integer.MIN_VALUE + 1;
            // The previous position is set too, because update measures every distance from
            // prevScreenX and prevScreenY.
            pedestrians[i].prevScreenX = Integer.MIN_VALUE + 1;
            pedestrians[i].prevScreenY = Integer.MIN_VALUE + 1;
        }

        // After this, all fifteen slots take part in update.
        count = MAX_COUNT;
    }

    public static void update(NavMap navMap, int deltaTime, int carX, int carY)
    {
        int threshold = GameState.viewCellLeft + (GameState.cellSize << 1);
        int checkX = GameState.viewCellTop + (GameState.cellSize << 1);

        for (byte i = 0; i < count; ++i)
        {
            boolean hasCar = false;

            // Only the first GameState.opponentCount cars are tested. Their origins are scaled down by
            // 65536 to compare with screen positions.
            for (int j = 0; !hasCar && j < GameState.opponentCount; ++j)
            {
                Orientation car = GameState.cars[j];
                int deltaX = Math.abs((car.originX >> 16)
                                      - pedestrians[i].prevScreenX);
                int deltaY = Math.abs((car.originY >> 16)
                                      - pedestrians[i].prevScreenY);

                // A car counts as near only when it is within 16 units on both axes at once.
                hasCar = deltaX < 16 && deltaY < 16;
            }

            int deltaX = Math.abs(carX - pedestrians[i].prevScreenX);
            int deltaY = Math.abs(carY - pedestrians[i].prevScreenY);

            // From here on, deltaX and deltaY hold the player car's distance, which the respawn
            // test below also uses.
            if ((hasCar || deltaX < 16 && deltaY < 16))
            {
                pedestrians[i].chooseDirection(navMap);
            }
            else
            {
                pedestrians[i].state = 0;
            }

            // too far from the player: respawn at a random spot
            if (deltaX > GameState.cellSize || deltaY > GameState.cellSize)
            {
                Cell spots;

                // Half of the picks, chosen by the low random bit, come from one of the three
                // aheadCells; the rest come from the nearCells list.
                if ((Random.next() & 1) != 0)
                {
                    int index = Random.next() % 3;
                    spots = GameState.aheadCells[index];
                }
                else
                {
                    int index = Random.next() % GameState.nearCellCount;
                    spots = GameState.nearCells[index];
                }

                // An empty spawn list skips the rest of this pedestrian's step, including its
                // tick, until a later frame picks a cell that has points.
                if (spots.spawnCount == 0)
                {
                    continue;
                }

                // Masking keeps the operand non-negative, so pick lies in 0..spawnCount-1 for lists of
                // up to 128 entries.
                byte pick = (byte)((Random.next() & 255) % spots.spawnCount);

                // Any exception from spawnAt is dropped, and the state and slide resets below
                // still run.
                try
                {
                    pedestrians[i].spawnAt(navMap,
                                           spots.spawnXs[pick],
                                           spots.spawnYs[pick]);
                }
                catch (Exception ignored)
                {
                }

                pedestrians[i].state = 0;
                pedestrians[i].slideProgress = 0;
            }

            // Tick runs for every pedestrian that was not skipped above.
            pedestrians[i].tick(navMap,
                                  deltaTime);
        }
    }
}
