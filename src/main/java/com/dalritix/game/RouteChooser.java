package com.dalritix.game;

import com.dalritix.shared.Random;

/**
 * pedestrian road navigation
 */
public class RouteChooser implements Steerable {
    /**
     * A target of -1 means the chooser is free; tryEnter and tryReserve refuse while it holds any
     * other value.
     */
    public int target;
    public int lane;
    public int node;
    Pedestrian driver;

    public int getPriority(Pedestrian pedestrian) {
        return 0x100;
    }

    /**
     * The pedestrian is handed to the queue for node first; this chooser is released only if that
     * queue accepts.
     */
    public boolean canEnter(Pedestrian pedestrian) {
        if (!Traffic.findSlot(node).enqueue(node, pedestrian))
            return false;
        target = -1;
        driver = null;
        return true;
    }

    public void onHit(Pedestrian pedestrian) {
        target = -1;
        driver = null;
    }

    public boolean tryEnter(int prev, int i, Pedestrian pedestrian) {
        if (target != -1)
            return false;

        try{
            if(Obstacles.isVisible(prev) &&
                    (ObjectLayout.tileKinds[i] != Obstacles.state[prev]))
                return false;

            // pick the target node
            int tmp;
            // A point with a single vertex always leads to that vertex; otherwise one is picked at
            // random.
            if (Obstacles.pointCounts[prev] == 1)
                tmp = Obstacles.vertexB[Obstacles.firstIndex[prev]];
            else
                tmp = pickSlot(i, prev);

            if (Obstacles.isVisible(prev)){
                if (tmp == -1){
                    target = -1;
                    return false;
                }
            }else{
                // When prev is not visible and the chosen node, or no node, lies inside the view,
                // the pedestrian is halted and true is returned without claiming this chooser.
                int vertex = -1;
                if (tmp != -1)
                    vertex = ObjectLayout.extraValues[tmp];
                if (!Obstacles.isOutsideView(vertex)){
                    target = -1;
                    pedestrian.speed = -1;
                    pedestrian.terrain = null;
                    return true;
                }
            }
            if (Traffic.findSlot(tmp).hasRoom()){
                node = tmp;
                target = prev;
                lane = i;
                pedestrian.startX = ObjectLayout.alignedX[lane];
                pedestrian.startY = ObjectLayout.alignedY[lane];
                pedestrian.endX = ObjectLayout.posX[node];
                pedestrian.endY = ObjectLayout.posY[node];
                pedestrian.init(this);
            }else {
                node = -1;
                target = -1;
                return false;
            }
        }catch (Exception x){
            x.printStackTrace();
            System.out.println("ERROR: " + i + "/" + prev);
        }

        driver = pedestrian;
        return true;
    }

    public boolean isActive() {
        return Obstacles.isVisible(target);
    }

    public boolean tryReserve(int id, Pedestrian pedestrian) {
        if (target != -1)
            return false;
        // pointCounts[id] must be positive, or the modulus throws.
        int i = Random.nextInt()%Obstacles.pointCounts[id];
        int index = Obstacles.vertexB[i+Obstacles.firstIndex[id]];
        if (index == -1)
            return false;
        LaneQueue s = Traffic.findSlot(index);
        //noinspection SimplifiableIfStatement
        if ((s.road != -1) && ((s.count == 2) ||
                ((s.count > 0) && (s.vehicles[s.count-1].speed < s.headway))))
            return false;
        target = id;
        node = index;
        driver = pedestrian;
        driver.startX = ObjectLayout.posX[index];
        driver.startY = ObjectLayout.posY[index];
        driver.endX = driver.startX;
        driver.endY = driver.startY;
        driver.init(this);
        return true;
    }

    private int pickSlot(int id, int road) {
        int type = ObjectLayout.tileKinds[id];
        int index = Random.nextInt()%Obstacles.pointCounts[road];
        int slot = Obstacles.vertexB[index+Obstacles.firstIndex[road]];
        if (slot != -1)
            slot = ((ObjectLayout.tileKinds[slot]+4)%8 == type)? -1: slot;
        return slot;
    }
}
