/*
 * Tests the game's rules directly, without the menus. It covers GameState.checkUnlocks,
 * RoadNodes.hitTest, RaceScene's private ranking, collision and wall checks (reached through
 * reflection), Boats.update, and saving and loading progress in the record store. Most tests
 * overwrite shared static tables with small hand-made values, so each asserted number can be
 * traced from them.
 */
package com.dalritix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.dalritix.shared.TextInput;
import com.dalritix.shared.mobiles.nokia6600.BaseCanvas;
import com.dalritix.shared.mobiles.nokia6600.SoundPlayer;

/** The rules the race screens rest on: unlocks, checkpoints, ranking and saved progress. */
@RunWith(InEmulator.class)
public class RulesTest {

    /**
     * Marks a course finished (2) and returns what checkUnlocks gives: a notice id such as 60 or
     * 61, or -1 when nothing new opens.
     */
    private static int finish(int row, int column) {
        GameState.unlockState[row][column] = 2;
        return GameState.checkUnlocks(row, column);
    }

    @Test
    public void checkUnlocksOpensCoursesAndCarsOnce() {
        // A notice of 60 goes with a freed car (cars 1, 2 and 3 in turn), and 61 goes with a new
        // row: row 1's last course opens row 0's first, and row 3's last opens row 2's first.
        byte[][] state = GameState.unlockState;
        assertEquals(-1, finish(1, 0));
        assertEquals("rows 1 and 3 open their next course only from the third", 0, state[1][2]);
        assertEquals(60, finish(1, 1));
        assertEquals(1, state[1][2]);
        assertFalse(GameState.carLocked[1]);
        assertEquals("each notice is given once", -1, GameState.checkUnlocks(1, 1));
        assertEquals(-1, finish(1, 2));
        assertEquals(1, state[1][3]);
        assertEquals(61, finish(1, 3));
        assertEquals(1, state[0][0]);
        assertEquals(-1, finish(0, 0));
        assertEquals("row 0 opens its next course from any", 1, state[0][1]);
        finish(0, 1);
        finish(0, 2);
        assertEquals(60, finish(0, 3));
        assertFalse(GameState.carLocked[2]);
        finish(3, 0);
        assertEquals(-1, finish(3, 1));
        assertEquals(1, state[3][2]);
        finish(3, 2);
        assertEquals(61, finish(3, 3));
        assertEquals(1, state[2][0]);
        finish(2, 0);
        finish(2, 1);
        finish(2, 2);
        assertTrue(GameState.carLocked[3]);
        assertEquals("every last course done frees the last car", 60, finish(2, 3));
        assertFalse(GameState.carLocked[3]);
    }

    @Test
    public void checkpointsAreHitAsPointsOrCrossedAsLines() {
        // Checkpoint 1 runs from (90, 50) to (110, 50), so its middle is (100, 50); only index 1
        // is tested.
        RoadNodes.startXs = new int[] {0, 90};
        RoadNodes.endXs = new int[] {0, 110};
        RoadNodes.startYs = new int[] {0, 50};
        RoadNodes.endYs = new int[] {0, 50};
        RoadNodes.radius = 24;
        Car car = new Car(10, 16);
        // points: within radius of the line's middle, and only the racer's own bit is cleared
        RoadNodes.lineMode = 1;
        RoadNodes.decrement = 1;
        RoadNodes.flags = new int[] {0, 3};
        // At (124, 50) the car is 24 right of the middle, exactly the radius, and misses; at (120,
        // 70) it is 20 off on both axes and hits.
        car.setPosition(124 << 16, 50 << 16, 0);
        assertFalse(RoadNodes.hitTest(car, 1, 0));
        car.setPosition(120 << 16, 70 << 16, 0);
        assertTrue(RoadNodes.hitTest(car, 1, 0));
        // With decrement 1, racer 0 clears bit 0 and leaves 2 for racer 1; with decrement 0, racer
        // 1's hit leaves 0.
        assertEquals(2, RoadNodes.flags[1]);
        RoadNodes.decrement = 0;
        RoadNodes.flags[1] = 3;
        assertTrue(RoadNodes.hitTest(car, 1, 1));
        assertEquals(0, RoadNodes.flags[1]);
        // lines: a hit needs two tests in a row from opposite sides
        RoadNodes.lineMode = 0;
        // The line now runs vertically at x 100, from y 30 to y 70.
        RoadNodes.startXs[1] = 100;
        RoadNodes.endXs[1] = 100;
        RoadNodes.startYs[1] = 30;
        RoadNodes.endYs[1] = 70;
        car.speed = -1;
        // (90, 50) and (96, 40) are both left of the line, (100, 100) lies past its end at y 70,
        // and (104, 60) is right of it within its span.
        car.setPosition(90 << 16, 50 << 16, 0);
        assertFalse(RoadNodes.hitTest(car, 1, 0));
        car.setPosition(96 << 16, 40 << 16, 0);
        assertFalse(RoadNodes.hitTest(car, 1, 0));
        car.setPosition(100 << 16, 100 << 16, 0);
        assertFalse("beyond the line's ends", RoadNodes.hitTest(car, 1, 0));
        car.setPosition(104 << 16, 60 << 16, 0);
        assertTrue(RoadNodes.hitTest(car, 1, 0));
        assertFalse("once crossed, staying on that side is no hit", RoadNodes.hitTest(car, 1, 0));
    }

    @Test
    public void racersAreRankedByCheckpointsPassed() throws Exception {
        RaceScene race = new RaceScene();
        Car first = new Car(10, 16);
        Car second = new Car(10, 16);
        // Three racers are ranked because opponentCount is 2, and lapCount holds the checkpoints
        // each racer has passed.
        race.vehicles = new Car[] {race.player, first, second};
        GameState.opponentCount = 2;
        race.player.lapCount = 1;
        first.lapCount = 3;
        second.lapCount = 1;
        Method sort = RaceScene.class.getDeclaredMethod("sortSprites");
        sort.setAccessible(true);
        // first (3) leads, while the player and second tie on 1 and the player stays ahead, so
        // curLap, the player's place, is 2. Once second has 2, the player drops to 3.
        sort.invoke(race);
        assertEquals(first, race.vehicles[0]);
        assertEquals("a tie keeps the earlier place", race.player, race.vehicles[1]);
        assertEquals(2, race.curLap);
        second.lapCount = 2;
        sort.invoke(race);
        assertEquals(second, race.vehicles[1]);
        assertEquals(3, race.curLap);
    }

    @Test
    public void bodiesOfAnySizeCollideOnlyWhenTouching() throws Exception {
        RaceScene race = new RaceScene();
        Method overlap = RaceScene.class.getDeclaredMethod("boxesOverlap", int.class, int.class,
                int.class, Orientation.class, int.class, int.class, int.class, Orientation.class);
        overlap.setAccessible(true);
        Car car = new Car(10, 16);
        Orientation small = new Orientation(4, 4);
        // Offsets here are shifted by 8 bits, so 10 << 8 is 10 pixels along x and overlaps the 4
        // by 4 body, while 14 << 8 does not.
        assertEquals(true, overlap.invoke(race, 0, 0, 0, car, 10 << 8, 0, 0, small));
        assertEquals("two pixels apart", false, overlap.invoke(race, 0, 0, 0, car, 14 << 8, 0, 0, small));
        // a traffic car right on the player's centre is a contact with no direction to push in
        for (int i = 0; i < 20; i++) {
            // Every one of the 20 traffic cars gets speed -1, then cars[0] alone gets 0 and is
            // placed 2048 units (8 pixels at this scale) along y from the player.
            Traffic.cars[i].speed = -1;
        }
        TrafficCar other = Traffic.cars[0];
        other.speed = 0;
        other.posX = 1000 << 8;
        other.posY = (1000 << 8) + 2048;
        race.player.setPosition(1000 << 16, 1000 << 16, 0);
        Method collide = RaceScene.class.getDeclaredMethod("collideWithBodies", Orientation.class);
        collide.setAccessible(true);
        assertEquals(true, collide.invoke(race, race.player));
    }

    @Test
    public void cellsPastTheMapsEdgeAreNoWalls() throws Exception {
        RaceScene race = new RaceScene();
        // A 10 by 10 map whose cells are all 0.
        race.track.width = 10;
        race.track.height = 10;
        race.track.cellType = new byte[100];
        Field x = RaceScene.class.getDeclaredField("scratchX");
        Field y = RaceScene.class.getDeclaredField("scratchY");
        x.setAccessible(true);
        y.setAccessible(true);
        Method hitsWall = RaceScene.class.getDeclaredMethod("hitsWall", Orientation.class);
        hitsWall.setAccessible(true);
        Car car = new Car(10, 16);
        car.dirY = 8 << 16;
        // in the bottom row, half a cell above the edge: the lower probes fall past it
        x.setInt(null, 5 << 20);
        y.setInt(null, (10 << 20) - 1);
        assertEquals(false, hitsWall.invoke(race, car));
        // Cell 5 + 9 * 10 = 95 is column 5 of row 9, the cell the car stands in, and once it is a
        // wall the check finds it.
        race.track.cellType[5 + 9 * 10] = 1;
        assertEquals(true, hitsWall.invoke(race, car));
    }

    @Test
    public void boatsRunForwardFromTheLowerEnd() {
        Boats.count = 1;
        Boats.forward = new boolean[] {true};
        Boats.offsets = new int[1];
        Boats.speeds = new int[] {5};
        Boats.startTimes = new long[] {System.currentTimeMillis()};
        // At zero elapsed time, with 100 as the second argument, the forward boat's offset is -50.
        Boats.update(0, 100);
        assertEquals(-50, Boats.offsets[0]);
    }

    @Test
    public void savedProgressIsReadBack() {
        SoundPlayer.setEnabled(false);
        BaseCanvas.running = true;
        GameState.carLocked[0] = true;
        GameState.unlockState[2][1] = 2;
        GameState.timeLimits[1][3] = 4321;
        GameState.playerName = new TextInput(8, "ZOE");
        // Every saved value, including the sound and running flags, is changed before loadState,
        // so each assertion passes only if that value was read back.
        GameState.saveState();
        SoundPlayer.setEnabled(true);
        BaseCanvas.running = false;
        GameState.carLocked[0] = false;
        GameState.unlockState[2][1] = 0;
        GameState.timeLimits[1][3] = 18000;
        GameState.playerName = new TextInput(8, "X");
        GameState.loadState();
        assertFalse(SoundPlayer.isEnabled());
        assertTrue(BaseCanvas.running);
        assertTrue(GameState.carLocked[0]);
        assertEquals(2, GameState.unlockState[2][1]);
        assertEquals(4321, GameState.timeLimits[1][3]);
        assertEquals("ZOE", GameState.playerName.getText());
    }

    @Test(expected = RecordStoreNotFoundException.class)
    public void aShortSavedRecordIsDeleted() throws Exception {
        // Deletes any earlier store, ignoring the case where it does not exist, then writes a
        // single 2-byte record.
        try {
            RecordStore.deleteRecordStore("MidtownMadness3");
        } catch (RecordStoreNotFoundException e) {
        }
        RecordStore store = RecordStore.openRecordStore("MidtownMadness3", true);
        store.addRecord(new byte[] {1, 0}, 0, 2);
        store.closeRecordStore();
        // loadState deletes the store holding the short record, so opening it without create
        // throws the expected exception.
        GameState.loadState();
        RecordStore.openRecordStore("MidtownMadness3", false);
    }
}
