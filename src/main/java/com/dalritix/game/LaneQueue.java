package com.dalritix.game;

/**
 * traffic car queue on one road
 */
public class LaneQueue implements Steerable {
    public int road;
    public int headway = 0;
    /**
     * Holds at most 3 cars in arrival order; index 0 is the front.
     */
    public TrafficCar[] vehicles = new TrafficCar[3];
    public int count = 0;

    /**
     * The front car, and any car not in the queue, get 0x100. Others get their
     * predecessor's speed minus headway.
     */
    public int getPriority(TrafficCar car) {
        if (car == vehicles[0]){
            return 0x100;
        }else{
            for(int i = 1; i < 3; i++){
                if (car == vehicles[i])
                    return vehicles[i-1].speed - headway;
            }
        }
        return 0x100;
    }

    /**
     * Leaving requires the next chooser for this road's extra value to accept first; only then is
     * the car removed.
     */
    public boolean canEnter(TrafficCar car) {
        int junction = ObjectLayout.extraValues[road];
        if (!Traffic.findJunctionSlot(junction).tryEnter(junction, road, car))
            return false;
        removeVehicle(car);
        return true;
    }

    public void onHit(TrafficCar car) {
        removeVehicle(car);
    }

    public boolean enqueue(int id, TrafficCar car) {
        if ((id == -1) || !hasRoom())
            return false;
        road = id;
        car.startX = ObjectLayout.posX[road];
        car.startY = ObjectLayout.posY[road];
        car.endX = ObjectLayout.alignedX[road];
        car.endY = ObjectLayout.alignedY[road];
        car.init(this);
        // Headway is set only by the first car, from the segment length. An axis-aligned
        // length of 60 gives 6120/60 = 102; a diagonal with dX 60 gives 8688/60 = 144. A
        // zero-length segment divides by zero.
        if (count == 0){
            int dX = car.startX-car.endX;
            int dY = car.startY-car.endY;
            if ((dX == 0) || (dY == 0))
                headway = 51*120/Math.abs(dX+dY);
            else
                headway = 8688/Math.abs(dX);
        }
        vehicles[count] = car;
        count++;
        return true;
    }

    public boolean hasRoom() {
        //noinspection SimplifiableIfStatement
        if (count == 3)
            return false;
        // There is room when the queue is empty or the last car's speed has reached
        // headway.
        return ((count <= 0) || (vehicles[count-1].speed >= headway));
    }

    public boolean isActive() {
        int left = Math.min(ObjectLayout.alignedX[road], ObjectLayout.posX[road]);
        int right = Math.max(ObjectLayout.alignedX[road], ObjectLayout.posX[road]);
        int upper = Math.min(ObjectLayout.alignedY[road], ObjectLayout.posY[road]);
        int bottom = Math.max(ObjectLayout.alignedY[road], ObjectLayout.posY[road]);
        return (left < GameRenderer.cameraX+GameRenderer.viewWidth) &&
                (right > GameRenderer.cameraX) &&
                (upper < GameRenderer.cameraY+GameRenderer.viewHeight) &&
                (bottom > GameRenderer.cameraY);
    }

    private void removeVehicle(TrafficCar car) {
        int i = 0;
        for(; i < 3; i++){
            if (vehicles[i] == car)
                break;
        }
        // Later entries shift forward, so arrival order is kept.
        for(; i < 3-1; i++){
            vehicles[i] = vehicles[i+1];
        }
        vehicles[3-1] = null;
        count--;
        // An emptied queue frees its road. Otherwise a fast new front has its friction halved plus
        // 1; with headway 100 the threshold is speed 50.
        if (count == 0)
            road = -1;
        else if (vehicles[0].speed >= 250-2*headway)
            vehicles[0].friction = vehicles[0].friction/2+1;
    }
}
