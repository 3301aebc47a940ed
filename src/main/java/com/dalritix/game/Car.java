/*
 * Car extends Orientation with speed, distance, lane, progress, lap, braking and cell fields;
 * setPosition puts it at rest at a point and heading, and isBlocked always reports true.
 */
package com.dalritix.game;

public class Car extends Orientation{
    protected int fixedHeading;

    public int speed;
    public int distance;

    public int laneIndex;

    public int progress;
    public int lapCount;
    public boolean finished;
    public boolean braking;
    public int cellCol;
    public int cellRow;

    public Car(int radius, int mass){
        super(radius, mass);
    }

    public void setPosition(int x, int y, int heading){
        originX = x;
        originY = y;
        angle = heading;
        // The heading is also kept shifted left 16 bits, so heading 3 stores 196608.
        fixedHeading = heading<<16;
        velocityX = 0;
        velocityY = 0;
    }

    public void setVelocity(int dx, int dy){
        velocityX = dx;
        velocityY = dy;
    }

    public boolean isBlocked() {
        return true;
    }
}
