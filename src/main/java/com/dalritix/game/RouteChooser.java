/*
 * A Steerable slot at a junction holding at most one car; target -1 means the slot is free.
 * tryEnter claims it for a car arriving from a lane, and tryReserve claims it for a car placed at
 * a node; both set the car's segment and call init on it. canEnter passes the car to the LaneQueue
 * for node and frees this slot only if that queue takes it, and onHit frees it unconditionally.
 */
package com.dalritix.game;

import com.dalritix.shared.Random;

/**
 * traffic car road navigation
 */
public class RouteChooser implements Steerable {
    public int target;
    public int lane;
    public int node;
    TrafficCar driver;

    public int getPriority(TrafficCar car) {
        return 0x100;
    }

    /**
     * The car is handed to the queue for node first; this chooser is released only if that
     * queue accepts.
     */
    public boolean canEnter(TrafficCar car) {
        // The slot is released only after the queue for node accepts the car.
        if (!Traffic.findSlot(node).enqueue(node, car))
            return false;
        target = -1;
        driver = null;
        return true;
    }

    public void onHit(TrafficCar car) {
        target = -1;
        driver = null;
    }

    /**
     * Only a free slot can be claimed; prev is the junction and i the incoming lane.
     */
    public boolean tryEnter(int prev, int i, TrafficCar car) {
        if (target != -1)
            return false;

        try{
            // At a visible junction, a lane whose tileKinds value differs from the junction's
            // state is refused.
            if(Junctions.isVisible(prev) &&
                    (ObjectLayout.tileKinds[i] != Junctions.state[prev]))
                return false;

            // pick the target node
            int tmp;
            // With a single point the next node is fixed; otherwise pickSlot draws one at random.
            if (Junctions.pointCounts[prev] == 1)
                tmp = Junctions.vertexB[Junctions.firstIndex[prev]];
            else
                tmp = pickSlot(i, prev);

            if (Junctions.isVisible(prev)){
                if (tmp == -1){
                    target = -1;
                    return false;
                }
            }else{
                // When prev is not visible and the chosen node, or no node, lies inside the view,
                // the car is halted and true is returned without claiming this chooser.
                int vertex = -1;
                if (tmp != -1)
                    vertex = ObjectLayout.extraValues[tmp];
                if (!Junctions.isOutsideView(vertex)){
                    target = -1;
                    car.speed = -1;
                    car.terrain = null;
                    return true;
                }
            }
            // The slot is claimed only if the target node's queue has room, and the car's segment
            // then runs from the lane's aligned point to the node.
            if (Traffic.findSlot(tmp).hasRoom()){
                node = tmp;
                target = prev;
                lane = i;
                car.startX = ObjectLayout.alignedX[lane];
                car.startY = ObjectLayout.alignedY[lane];
                car.endX = ObjectLayout.posX[node];
                car.endY = ObjectLayout.posY[node];
                car.init(this);
            }else {
                node = -1;
                target = -1;
                return false;
            }
        }catch (Exception x){
            x.printStackTrace();
            System.out.println("ERROR: " + i + "/" + prev);
        }

        driver = car;
        return true;
    }

    public boolean isActive() {
        return Junctions.isVisible(target);
    }

    /**
     * Claims a free slot at junction id for a car starting at a randomly drawn node. It refuses
     * when that node has no link (-1), or when its queue is on a road and holds 2 cars or its last
     * car is below headway speed.
     */
    public boolean tryReserve(int id, TrafficCar car) {
        if (target != -1)
            return false;
        int i = Random.nextInt()%Junctions.pointCounts[id];
        int index = Junctions.vertexB[i+Junctions.firstIndex[id]];
        if (index == -1)
            return false;
        LaneQueue s = Traffic.findSlot(index);
        //noinspection SimplifiableIfStatement
        if ((s.road != -1) && ((s.count == 2) ||
                ((s.count > 0) && (s.vehicles[s.count-1].speed < s.headway))))
            return false;
        target = id;
        node = index;
        driver = car;
        // Start and end are the same point, so the car begins on a zero-length segment at that
        // node.
        driver.startX = ObjectLayout.posX[index];
        driver.startY = ObjectLayout.posY[index];
        driver.endX = driver.startX;
        driver.endY = driver.startY;
        driver.init(this);
        return true;
    }

    /**
     * Draws a random point of the road's junction; the result is -1 when none exists or when its
     * tileKinds value plus 4, modulo 8, equals the lane's, as with kinds 2 and 6.
     */
    private int pickSlot(int id, int road) {
        int type = ObjectLayout.tileKinds[id];
        int index = Random.nextInt()%Junctions.pointCounts[road];
        int slot = Junctions.vertexB[index+Junctions.firstIndex[road]];
        if (slot != -1)
            slot = ((ObjectLayout.tileKinds[slot]+4)%8 == type)? -1: slot;
        return slot;
    }
}
