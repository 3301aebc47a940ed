package com.dalritix.game;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * breakable object data container
 */
public class Breakables {
    private static boolean hit = false;

    public static int[] xs;
    public static int[] ys;
    public static int[] speedX;
    public static int[] speedY;
    public static byte[] state;
    public static byte[] kind;

    public static final int[] FRAME_DELAYS = { 3, 3, 3};
    public static final byte[] FRAME_COUNTS = { 11, 8, 7 };
    /**
     * For kind 0, (11-1)*3 = 30 and (10+11)*3 = 63.
     */
    public static final byte[] ANIM_MIN = { (byte)((FRAME_COUNTS[0]-1) * FRAME_DELAYS[0]), (byte)((FRAME_COUNTS[1]-1) * FRAME_DELAYS[1]), (byte)((FRAME_COUNTS[2]-1) * FRAME_DELAYS[2]) };
    public static final byte[] ANIM_MAX = { (byte)((10 + FRAME_COUNTS[0]) * FRAME_DELAYS[0]), (byte)((10 + FRAME_COUNTS[1]) * FRAME_DELAYS[1]), (byte)((10 + FRAME_COUNTS[2]) * FRAME_DELAYS[2]) };
    public static final byte[] ANIM_OFFSET = { 24, 0, 56 };
    public static final byte[] ANIM_STEP = { 19, 18, 19 };

    public static final byte[] HEIGHTS = { 32, 24, 28 };
    public static final byte[] WIDTHS = { 8, 8, 11 };

    /**
     * Positions use the same 256-pixel sectors as the nodes. Breakables are then grouped into
     * col*col cells, each row pixels wide. firstBreakable records a cell's first index and
     * breakableCount its count.
     * Breakables outside every cell are dropped, leaving zeroed entries at the end.
     */
    public static void loadBreakables(DataInputStream stream, Cell[] cells, int col, int row, int width, int height) throws IOException{
        short total = stream.readShort();
        int idx = 0;
        int[] xs = new int[total];
        int[] ys = new int[total];
        byte[] kinds = new byte[total];

        int sXMax = width * 16 / 256 + 1;
        int sYMax = height * 16 / 256 + 1;
        for(int sy=0; sy < sYMax; sy++){
            for(int sx=0; sx < sXMax; sx++){
                byte count = stream.readByte();
                for(int i=0; i < count; i++){
                    xs[idx] = (stream.readByte() & 0xff) + sx*256;
                    ys[idx] = (stream.readByte() & 0xff) + sy*256;
                    kinds[idx] = stream.readByte();
                    idx++;
                }
            }
        }

        Breakables.xs = new int[total];
        Breakables.ys = new int[total];
        Breakables.kind = new byte[total];
        Breakables.speedX = new int[total];
        Breakables.speedY = new int[total];
        Breakables.state = new byte[total];

        idx = 0;
        for(int i = 0; i < col; i++){
            for(int j = 0; j < col; j++){
                cells[i * col + j].firstBreakable = idx;
                for(int k=0; k < total; k++){
                    if (!((xs[k] >= j * row) && (xs[k] < (j+1) * row)) ||
                            !((ys[k] >= i * row) && (ys[k] < (i+1) * row)))
                        continue;
                    Breakables.xs[idx] = xs[k];
                    // y is shifted by 8 minus half the height; for kind 0 that is 8 - 16 = -8.
                    Breakables.ys[idx] = ys[k]+8-HEIGHTS[kinds[k]]/2;
                    Breakables.kind[idx] = kinds[k];
                    Breakables.state[idx] = 0;
                    idx++;
                }
                cells[i * col + j].breakableCount = idx - cells[i * col + j].firstBreakable;
            }
        }

        xs = null;
        ys = null;
        kinds = null;
    }

    public static boolean wasHit(){
        return hit;
    }

    /**
     * Only idle breakables (state 0) in the four viewCells are tested. A hit starts
     * their counter, gives them half the velocity and keeps 9/10 of it. hit reflects only this
     * call.
     */
    public static final void checkHit(int t, NavMap map, Orientation ort){
        hit = false;
        for(int t1 = 0; t1 < 4; t1++) {
            Cell route = GameState.viewCells[t1];
            for(int t2 = 0; t2 < route.breakableCount; t2++){
                int idx = route.firstBreakable+t2;
                if ((state[idx] == 0) &&
                        (Math.abs((ort.originX >> 16) - xs[idx]) <= WIDTHS[kind[idx]]/2+(ort.dirX >> 16)) &&
                        (Math.abs((ort.originY >> 16) - ys[idx]) <= (ort.dirY >> 16))){
                    state[idx]++;
                    speedX[idx] = ort.velocityX>>1;
                    speedY[idx] = ort.velocityY>>1;
                    ort.velocityX = ort.velocityX*9/10;
                    ort.velocityY = ort.velocityY*9/10;
                    hit = true;
                }
            }
        }
    }

    /**
     * Breakables in state 0 stay idle. Strictly between ANIM_MIN and ANIM_MAX they only animate;
     * at other positive states they move and count up. The byte counter wraps past 127 to
     * negative, after which neither branch runs.
     */
    public static void update(int dt, NavMap map){
        for(int t1 = 0; t1 < 4; t1++) {
            Cell route = GameState.viewCells[t1];
            for(int t2 = 0; t2 < route.breakableCount; t2++){
                int idx = route.firstBreakable+t2;
                if ((state[idx] < ANIM_MAX[kind[idx]]) &&
                        (state[idx] > ANIM_MIN[kind[idx]])){
                    state[idx]++;
                }else if(state[idx] > 0){
                    xs[idx] += dt*speedX[idx]>>26;
                    ys[idx] += dt*speedY[idx]>>26;
                    state[idx]++;
                }
            }
        }
    }
}
