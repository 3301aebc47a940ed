/*
 * Loads a binary map of per-cell elevation and type bytes, then a node graph whose positions are
 * grouped in 256-pixel sectors and whose links store straight-line costs both ways. tileAt
 * classifies a 16.16 fixed-point position against the cell grid, including diagonal half-cells.
 * findPath runs a best-first search over the node links, ordered by cost so far plus straight-line
 * distance to the goal, using static scratch buffers shared by every instance and guarded by a
 * lock on the class. loadMap must precede loadNodes, since the sector count comes from the stored
 * width and height. renderMap draws a one-pixel-per-cell image from the elevation data.
 */
package com.dalritix.game;

import java.io.DataInputStream;
import java.io.IOException;

import com.dalritix.shared.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * map navigation
 */
public class NavMap {
    public static final int[][] SPAN_TABLE = {
            { 0x2e2, 0x2e0, 0x360, 0x340 },
            { 0x340, 0x342, 0x380, 0x3c2 },
            { 0x000, 0x000, 0x000, 0x000 },
    };

    public static final int[][] TILE_SIZES = {
            { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 },
            { 8, 8 }, { 8, 8 }, { 8, 6 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 },
            { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 4 }, { 8, 4 }, { 8, 4 },
            { 8, 12 }, { 8, 12 }, { 8, 12 }, { 8, 12 }, { 8, 12 }, { 8, 12 }, { 8, 12 }, { 8, 12 }, { 12, 8 }, { 4, 8 },
            { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 10, 10 }, { 10, 10 }, { 8, 8 }, { 8, 8 }, { 6, 6 },
            { 6, 6 }, { 6, 6 }, { 6, 6 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 },
        };

    /**
     * Both tables are indexed by mode in loadMap, which copies the entries into activeSpan and
     * activeScale.
     */
    public static final int[] MODE_SPANS = { 8, 1, 2 };
    public static final int[] MODE_SCALES = { 21, 19, 12 };
    /**
     * loadMap makes one of these three tables activePatterns, chosen by mode 0, 1 or 2.
     */
    public static final int[][] PATTERNS_0 = {{8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {10, 10}, {8, 8}, {8, 8}, {8, 12}, {8, 4}, {8, 12}, {8, 12}};
    public static final int[][] PATTERNS_1 = {{8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 12}, {8, 4}, {8, 4}, {8, 4}, {8, 8}, {8, 8}, {10, 6}, {6, 6}, {6, 9}, {10, 9}, {8, 10}, {8, 8}, {8, 8}, {8, 12}};
    public static final int[][] PATTERNS_2 = {{8, 12}, {6, 10}, {11, 5}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {10, 6}, {8, 4}};
    /**
     * These are static, so the last loadMap on any instance sets them for all.
     */
    public static int[][] activePatterns;
    public static int activeSpan;
    public static int activeScale;
    public int width;
    public int height;

    /**
     * Both arrays hold a row-major grid indexed y*width+x, so width*height read from the file must
     * not exceed 10000.
     */
    public byte[] cellType = new byte[100*100];
    public byte[] elevation = new byte[100*100];
    public Cell[] cells;

    /**
     * Up to 130 nodes; after loadNodes an unused slot has coordinates -1, and links[a][b] holds
     * the link cost or -1 where no link exists.
     */
    public short[] nodeX = new short[130];
    public short[] nodeY = new short[130];
    public short[][] links = new short[130][130];

    public byte mode;

    // pathfinder static vars
    private static short[] queue = new short[300];
    private static short[] visited = new short[300];
    private static short queueSize;
    private static short visitedSize;
    private static short[] prev = new short[300];
    private static short[] cost = new short[300];
    private static short[] estimate = new short[300];
    private static short[] pathBuf = new short[300];

    /**
     * Indexed by mode in renderMap; only mode 0 widens the drawn band above 160.
     */
    private static final int[] drawRadius = { 8, 0, 0, 0 };

    public NavMap() {
        width = 0;
        height = 0;
    }

    /**
     * The grid is built on the first call only; every call then zeroes each cell's counts, though
     * not firstBreakable.
     */
    public void resetCells() {
        if (cells == null){
            // Cells are allocated once. For example, cellSize 100 gives gridSize 17 and 289 cells;
            // later calls only zero the fields. cellSize must be nonzero.
            GameState.gridSize = 1600/GameState.cellSize+1;
            cells = new Cell[GameState.gridSize * GameState.gridSize];
            for(int i = 0; i < cells.length; i++){
                cells[i] = new Cell();
            }
        }
        for(int i = 0; i < cells.length; i++){
            cells[i].breakableCount = 0;
            cells[i].nodeCount = 0;
            cells[i].junctionCount = 0;
            cells[i].spawnCount = 0;
            cells[i].lightCount = 0;
        }
    }

    /**
     * Expects the short 0x4D4D and version 3, then width and height, then width*height elevation
     * bytes and the same number of cell type bytes.
     */
    public void loadMap(DataInputStream stream, byte mode) throws IOException {
        if(stream.readShort() != ('M' << 8 | 'M')) // 0x4D4D
            throw new IOException("Invalid map file");
        if (stream.readShort() != 3)
            throw new IOException("Invalid map file version");
        int width = stream.readShort();
        int height = stream.readShort();
        int size = width*height;
        for(int i = 0; i < height; i++){
            for(int j = 0; j < width; j++){
                // Elevation is stored inverted: a file byte of 16 becomes 239, which renderMap
                // reads back as unsigned.
                this.elevation[i*width+j] = (byte)(0xff - (stream.readByte() & 0xff));
            }
        }

        for(int i = 0; i < height; i++){
            for(int j = 0; j < width; j++){
                // The value 48 (ASCII '0') is subtracted, so a file byte '3' gives type 3.
                this.cellType[i*width+j] = (byte)((stream.readByte() & 0xff) - 48);
            }
        }

        this.width = width;
        this.height = height;

        this.mode = mode;
        // A mode outside 0 to 2 leaves activePatterns unchanged, and the MODE_SPANS lookup below
        // then throws.
        switch (this.mode){
            case 0: activePatterns = PATTERNS_0; break;
            case 1: activePatterns = PATTERNS_1; break;
            case 2: activePatterns = PATTERNS_2; break;
        }
        activeSpan = MODE_SPANS[this.mode];
        activeScale = MODE_SCALES[this.mode];
    }

    public void loadNodes(DataInputStream stream) throws IOException {
        // The leading short is read only to skip it.
        stream.readShort();

        for(int i=0; i < nodeX.length; i++){
            nodeX[i] = -1;
            nodeY[i] = -1;
            for(int j=0; j < nodeX.length; j++){
                links[i][j] = -1;
            }
        }

        // Each map cell is 16 pixels and each sector 256, so width 100 gives 1600/256+1 = 7 sector
        // columns.
        int sXMax = width*16/256 + 1;
        int sYMax = height*16/256 + 1;
        int nodeIdx = 0;
        for(int sy=0; sy < sYMax; sy++){
            for(int sx=0; sx < sXMax; sx++){
                // Each sector lists a count, then x and y byte offsets inside that sector, added
                // to the sector origin.
                byte nodeCount = stream.readByte();
                for(int node=0; node<nodeCount; node++){
                    byte x = stream.readByte();
                    byte y = stream.readByte();
                    nodeX[nodeIdx] = (short)((x&0xff) + sx*256);
                    nodeY[nodeIdx] = (short)((y&0xff) + sy*256);
                    nodeIdx++;
                }
            }
        }

        short linkCount = stream.readShort();
        for(int link=0; link<linkCount; link++){
            // Node ids are single bytes read as unsigned, so -3 becomes 253.
            int a = stream.readByte();
            if (a < 0) a += 256;
            int b = stream.readByte();
            if (b < 0) b += 256;
            short dist = linkCost(a,b);
            links[a][b] = dist;
            links[b][a] = dist;
        }
    }

    // x, y - fixed point
    public final int tileAt(int x, int y) {
        int checkX = x>>20, checkY = y>>20;
        byte type = cellType[checkX + checkY * width];
        if (type == 0x00)
            return 0;
        // A high nibble marks a diagonal half-cell: 0x10 covers local x+y below 16, 0x20 x above
        // y, 0x40 x+y above 16 and 0x80 x below y; e.g. type 0x10 at local (3,5) gives 3 < 11, so
        // 0x10. A point on the other side, or a high nibble matching no case, gives 0.
        if ((type & 0xf0) != 0x00){
            switch(type & 0xf0){
                case 0x10:
                    if ((x>>16)-checkX*16  <  (checkY+1)*16 - (y>>16)){
                        return type & 0xf0;
                    }break;
                case 0x20:
                    if ((x>>16)-checkX*16  >  (y>>16)-checkY*16){
                        return type & 0xf0;
                    }break;
                case 0x40:
                    if ((x>>16)-checkX*16  >  (checkY+1)*16 - (y>>16)){
                        return type & 0xf0;
                    }break;
                case 0x80:
                    if ((x>>16)-checkX*16  <  (y>>16)-checkY*16){
                        return type & 0xf0;
                    }break;
            }
            return 0;
        }
        // Otherwise the low nibble is returned as the cell's type.
        return type & 0x0f;
    }

    /**
     * Distance is Chebyshev, the larger of |dx| and |dy|; on a tie the lower index is kept.
     */
    public int nearestNode(short x, short y) {
        int closestID = 0;
        short closestX = nodeX[0];
        short closestY = nodeY[0];
        int minDist = Math.max(Math.abs(x-closestX),Math.abs(y-closestY));
        for(int i=1; i < nodeX.length; i++){
            short cx = nodeX[i];
            short cy = nodeY[i];
            int cd = Math.max(Math.abs(x-cx),Math.abs(y-cy));
            if (cd < minDist){
                closestID = i;
                closestX = cx;
                closestY = cy;
                minDist = cd;
            }
        }
        return closestID;
    }

    /**
     * Writes the node ids from src to dstID into dst and returns their count, or 0 if dstID is
     * unreachable; dst must fit the whole path.
     */
    public int findPath(short[] dst, short src, short dstID) {
        synchronized (getClass()){
            // prev -1 at the start ends the walk in buildPath.
            prev[src] = -1;
            cost[src] = 0;
            estimate[src] = linkCost(src, dstID);
            queue[0] = src;
            queueSize = 1;
            visitedSize = 0;

            while(queueSize > 0){
                // pushOpen keeps the queue in descending cost plus estimate, so the last entry is
                // the cheapest.
                short id = queue[queueSize-1];
                queueSize--;

                short lastID = prev[id];
                short idCost = cost[id];
                short idEstimate = estimate[id];

                if (id == dstID)
                    return buildPath(dst, id);

                for(short link=0; link < nodeX.length; link++){
                    if (links[id][link] == -1)
                        continue;

                    boolean queued = indexInList(queue, queueSize, link) != -1;
                    boolean done = indexInList(visited, visitedSize, link) != -1;
                    short newCost = (short)(idCost + linkCost(id, link));

                    // An untouched node is always taken; a queued or visited one only when this
                    // route is cheaper.
                    if (!queued && !done || newCost < cost[link]){
                        prev[link] = id;
                        cost[link] = newCost;
                        estimate[link] = linkCost(link, dstID);
                        // A visited node reached more cheaply is reopened: taken out of visited
                        // and queued again.
                        if (done){
                            removeVisited(link);
                        }
                        if (!queued){
                            pushOpen(link);
                        }
                    }
                }

                // A node enters visited only after all its links have been examined.
                addVisited(id);
            }

            return 0;
        }
    }

    private void removeVisited(short idx) {
        short val = indexInList(visited, visitedSize, idx);
        if (val == -1)
            return;
        for(short i=val; i < visitedSize-1; i++)
            visited[i] = visited[i+1];
        visitedSize--;
    }

    private void addVisited(short id) {
        visited[visitedSize] = id;
        visitedSize++;
    }

    private void pushOpen(short id) {
        // The new entry is placed after the last entry with a strictly higher total, scanning from
        // the cheap end; entries with an equal total stay behind it and are popped first.
        short est = (short)(cost[id] + estimate[id]);
        short idx = 0;
        for(short i=(short)(queueSize-1); i >= 0; i--){
            short val = (short)(cost[queue[i]] + estimate[queue[i]]);
            if (val > est){
                idx = (short)(i + 1);
                break;
            }
        }
        for(short i=queueSize; i > idx; i--)
            queue[i] = queue[i-1];
        queueSize++;
        queue[idx] = id;
    }

    /**
     * Follows prev from lastID back to -1 into pathBuf, then copies it reversed into dst; for the
     * chain 7, 3, 1 dst becomes 1, 3, 7 and 3 is returned.
     */
    private int buildPath(short[] dst, short lastID) {
        int length = 0;
        short id = lastID;
        while(id != -1){
            pathBuf[length] = id;
            length++;
            id = prev[id];
        }
        for(int i=0; i < length; i++){
            dst[i] = pathBuf[length-i-1];
        }
        return length;
    }

    /**
     * Linear scan of the first size entries; -1 when src is absent.
     */
    private short indexInList(short[] buf, int size, short src) {
        for(short i=0; i < size; i++){
            if (buf[i] != src)
                continue;
            return i;
        }
        return -1;
    }

    /**
     * Passes the squared straight-line distance to Random.sqrt and narrows the result to short; dx
     * 30 and dy 40 pass 2500.
     */
    private short linkCost(int src, int dst) {
        int dx = nodeX[dst] - nodeX[src];
        int dy = nodeY[dst] - nodeY[src];
        return (short)(Random.sqrt(dx*dx+dy*dy));
    }

    /**
     * renders map as a low resolution image
     */
    public Image renderMap() {
        // One pixel per map cell; the background is filled first, then light points are drawn over
        // it.
        Image img = Image.createImage(width, height);
        Graphics g = img.getGraphics();
        g.setClip(0, 0, width, height);
        g.setColor(0xff7e19);
        g.fillRect(0, 0, width, height);
        g.setColor(0xfeffff);
        for (int y=0; y<height; y++) {
            for (int x=0; x<width; x++) {
                int pix = elevation[y*width+x];
                // Elevation bytes are read back as unsigned 0 to 255.
                if (pix < 0) pix += 256;
                // Values up to 16 are drawn, as are values from 160 to 160 plus drawRadius[mode];
                // mode 0 draws 160 to 168, other modes only 160.
                if ((pix < 160 && pix <= 16) ||
                        (pix >= 160 &&
                                pix - 160 <= drawRadius[mode])){
                    g.drawLine(x, y, x, y);
                }
            }
        }
        return img;
    }

}
