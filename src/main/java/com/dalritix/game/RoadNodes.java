/*
 * Holds the race's road nodes, which are short line segments read from the level stream, and
 * decides when a car crosses one. readNodes stores the segments sorted by the grid cell of their
 * midpoint, records each cell's contiguous range and keeps a map from file order to sorted order.
 * readPath reads the route as node indices in file order, and rebuild then maps those indices and
 * sets the per-node flag bits. tryAdvance, findNearest and hitTest all share the static arrays and
 * the current node, so readNodes, readPath and rebuild must run before any car is tested.
 */
package com.dalritix.game;

import java.io.DataInputStream;
import java.io.IOException;

public class RoadNodes
{
    /**
     * Half the side of the square around a node midpoint, and the margin added around a segment's
     * bounding box, both used by hitTest.
     */
    public static int radius;
    /**
     * Number of nodes that readNodes placed into grid cells; nodes whose midpoint lies outside the
     * grid are not counted.
     */
    public static int nodeCount;
    public static int[] startXs;
    public static int[] startYs;
    public static int[] endXs;
    public static int[] endYs;

    /**
     * Bit p of a node's flags means the node still counts for a car at progress p; hitTest clears
     * bits on a hit.
     */
    public static int[] flags;
    /**
     * Maps a node's position in the file to its position in the sorted arrays; rebuild uses it to
     * rewrite path.
     */
    private static int[] indexMap;

    public static int pathCount = 0;
    public static int[] path;

    /**
     * Node index chosen by rebuild, findNearest or tryAdvance.
     */
    public static int current;
    /**
     * Manhattan distance from the car to current, as found by the last search in findNearest.
     */
    public static int bestDist;
    /**
     * With 1, cars must follow path in order; with 0, any flagged node is accepted.
     */
    public static byte mode;
    public static byte decrement;
    /**
     * With 0, hitTest checks whether the car crosses the segment; with 1, it checks whether the
     * car is near the segment's midpoint.
     */
    public static byte lineMode;

    public RoadNodes()
    {
    }

    public static void clearFlags()
    {
        // Zeroes every flag, so no node counts for any progress until rebuild sets them again.
        for (int i = 0; i < flags.length; ++i)
        {
            flags[i] = 0;
        }
    }

    /**
     * In mode 1, only this car's next path node counts. In mode 0, any node with the bit for
     * car.progress set counts, and at progress 0 only nodes in the four GameState.viewCells cells
     * do. Each hit adds a lap.
     */
    public static boolean tryAdvance(Car car)
    {
        if (mode == 1 && car.laneIndex < pathCount)
        {
            if (hitTest(car,
                           path[car.laneIndex],
                           car.progress))
            {
                ++car.lapCount;
                ++car.laneIndex;

                // At progress 0, current follows the car to its next path node; once the path has
                // no node left, current is left alone.
                if (car.progress == 0 && car.laneIndex < pathCount)
                {
                    current = path[car.laneIndex];
                }

                return true;
            }
        }
        else if (mode == 0)
        {
            if (car.progress == 0)
            {
                for (int i = 0; i < 4; ++i)
                {
                    // readNodes stores each cell's nodes contiguously, so firstNode through
                    // firstNode + nodeCount - 1 covers exactly that cell.
                    Cell route = GameState.viewCells[i];

                    for (int j = 0; j < route.nodeCount; ++j)
                    {
                        int node = route.firstNode + j;

                        if ((flags[node] & 1 << 0) != 0 &&
                            hitTest(car,
                                    node,
                                    0))
                        {
                            ++car.lapCount;
                            return true;
                        }
                    }
                }

                return false;
            }

            // Above progress 0, every node is scanned. The first hit ends the call, so one call
            // adds at most one lap.
            for (int i = 0; i < nodeCount; ++i)
            {
                if ((flags[i] & 1 << car.progress) != 0 &&
                    hitTest(car,
                            i,
                            car.progress))
                {
                    ++car.lapCount;
                    return true;
                }
            }
        }

        return false;
    }

    public static void findNearest(Car car)
    {
        // Outside ordered mode, or once the car has passed the end of the path, the search picks
        // the flagged path node whose start point is nearest by Manhattan distance. For example, a
        // car at (100, 50) and a start point at (90, 70) give 10 + 20 = 30. If no path node has
        // bit 0 set, bestDist stays Integer.MAX_VALUE and current keeps its old value.
        if (mode != 1 || car.laneIndex >= pathCount)
        {
            int x = car.originX >> 16;
            int y = car.originY >> 16;
            bestDist = Integer.MAX_VALUE;

            for (int i = 0; i < pathCount; ++i)
            {
                int pathIndex = path[i];

                if ((flags[pathIndex] & 1 << 0) != 0)
                {
                    int dist = Math.abs(x - startXs[pathIndex]) +
                               Math.abs(y - startYs[pathIndex]);

                    if (dist < bestDist)
                    {
                        current = pathIndex;
                        bestDist = dist;
                    }
                }
            }
        }
        else
        {
            current = path[car.laneIndex];
        }
    }

    public static boolean hitTest(Car car,
                                     int index,
                                     int progress)
    {
        int x1 = startXs[index];
        int y1 = startYs[index];
        int x2 = endXs[index];
        int y2 = endYs[index];

        if (lineMode == 1)
        {
            // Midpoint mode collapses the segment to a single point.
            x1 = (x1 + x2) / 2;
            y1 = (y1 + y2) / 2;
            x2 = x1;
            y2 = y1;
        }

        boolean hit = false;
        int carX = car.originX >> 16;
        int carY = car.originY >> 16;

        if (lineMode == 1)
        {
            // The bounds are strict: with radius 8 and midpoint (100, 100), a car hits only at x
            // 93..107 and y 93..107.
            if (carX > x1 - radius && carX < x1 + radius &&
                carY > y1 - radius && carY < y1 + radius)
            {
                hit = true;
            }
        }
        else if (lineMode == 0)
        {
            int minX = Math.min(x1, x2);
            int minY = Math.min(y1, y2);
            int maxX = Math.max(x1, x2);
            int maxY = Math.max(y1, y2);

            // When the car is outside the enlarged bounding box, its stored last node and side are
            // left as they were.
            if (carX < minX - radius || carX > maxX + radius ||
                carY < minY - radius || carY > maxY + radius)
            {
                return false;
            }

            // which side of the node's line the car is on; a change of side means it crossed
            boolean side = (y1 - y2) * (carX - x1) + (x2 - x1) * (carY - y1) >= 0;
            // Here car.speed and car.finished hold the last tested node and side. A hit needs the
            // previous call to have tested this same node from the other side. Testing another
            // node in between overwrites them, and the crossing is then missed. For the segment
            // (0, 0) to (10, 0), the side test reduces to 10 * carY >= 0, so the side flips as
            // carY goes from -1 to 0.
            hit = car.speed == index && car.finished != side;

            car.speed = index;
            car.finished = side;
        }

        if (hit)
        {
            // decrement 0 clears every bit. Otherwise only the progress bit is cleared.
            if (decrement == 0)
            {
                flags[index] = 0;
            }
            else
            {
                flags[index] &= ~(1 << progress);
            }
        }

        return hit;
    }

    public static void readPath(DataInputStream in) throws IOException
    {
        // These values stay indices in file order until rebuild maps them through indexMap.
        int count = RaceScene.iosInt(in);
        path = new int[count];

        for (int i = 0; i < count; ++i)
        {
            path[i] = RaceScene.iosInt(in);
        }

        pathCount = count;
    }

    public static void readNodes(DataInputStream in,
                                 Cell[] cells,
                                 int gridSize,
                                 int cellSize,
                                 boolean splitHalves) throws IOException
    {
        // Each node is four signed shorts: start x, start y, end x and end y.
        short totalNodes = in.readShort();
        int[] rawStartX = new int[totalNodes];
        int[] rawStartY = new int[totalNodes];
        int[] rawEndX = new int[totalNodes];
        int[] rawEndY = new int[totalNodes];

        for (int i = 0; i < totalNodes; ++i)
        {
            rawStartX[i] = in.readShort();
            rawStartY[i] = in.readShort();
            rawEndX[i] = in.readShort();
            rawEndY[i] = in.readShort();
        }

        startXs = new int[totalNodes];
        startYs = new int[totalNodes];
        endXs = new int[totalNodes];
        endYs = new int[totalNodes];
        flags = new int[totalNodes];
        indexMap = new int[totalNodes];

        int writeIndex = 0;

        // sort the nodes into grid cells by their midpoint
        for (int row = 0; row < gridSize; ++row)
        {
            for (int col = 0; col < gridSize; ++col)
            {
                // firstNode is set before the scan, so nodeCount below is the number of nodes this
                // cell received.
                cells[row * gridSize + col].firstNode = writeIndex;

                // Every node is checked for every cell, and the half-open ranges put a node in at
                // most one cell. For example, endpoints (0, 0) and (100, 40) give the midpoint
                // (50, 20), which with a cellSize of 64 lands in column 0, row 0.
                for (int i = 0; i < totalNodes; ++i)
                {
                    int midX = (rawStartX[i] + rawEndX[i]) / 2;
                    int midY = (rawStartY[i] + rawEndY[i]) / 2;

                    if (midX >= col * cellSize &&
                        midX < (col + 1) * cellSize &&
                        midY >= row * cellSize &&
                        midY < (row + 1) * cellSize)
                    {
                        // With splitHalves the full segment is kept; otherwise start and end both
                        // become the midpoint.
                        if (splitHalves)
                        {
                            startXs[writeIndex] = rawStartX[i];
                            startYs[writeIndex] = rawStartY[i];
                            endXs[writeIndex] = rawEndX[i];
                            endYs[writeIndex] = rawEndY[i];
                        }
                        else
                        {
                            startXs[writeIndex] = midX;
                            startYs[writeIndex] = midY;
                            endXs[writeIndex] = midX;
                            endYs[writeIndex] = midY;
                        }

                        flags[writeIndex] = 0;
                        indexMap[i] = writeIndex;
                        ++writeIndex;
                    }
                }

                cells[row * gridSize + col].nodeCount = writeIndex -
                                                     cells[row *
                                                           gridSize +
                                                           col].firstNode;
            }
        }

        nodeCount = writeIndex;
        current = 0;
    }

    public static void rebuild(int nodeFlags)
    {
        for (int i = 0; i < path.length; ++i)
        {
            // path is rewritten in place, so rebuild expects it to still hold the file-order
            // indices that readPath leaves there.
            path[i] = indexMap[path[i]];
        }

        for (int i = 0; i < flags.length; ++i)
        {
            flags[i] = 0;
        }

        // This sets the low nodeFlags bits at once. For example, nodeFlags 3 gives 7, so the node
        // counts for progress 0, 1 and 2.
        int flag = (1 << nodeFlags) - 1;

        for (int i = 0; i < pathCount; ++i)
        {
            // Only nodes on the path get flags; all other nodes stay 0 and never count.
            flags[path[i]] = flag;
        }

        if (mode == 1)
        {
            // In ordered mode, the search starts from the first path node.
            current = path[0];
        }
    }
}
