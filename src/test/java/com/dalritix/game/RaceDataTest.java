/*
 * Loads every course of the four race types straight into a RaceScene, bypassing the menus. It
 * checks the map width, start tile, checkpoint and traffic counts, opponent count and clock each
 * course gets, and that every checkpoint is reachable. It then pins exact start values for the
 * first course of type 3.
 */
package com.dalritix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class RaceDataTest {

    /** Loads a course step by step, as the loading screen does. */
    static RaceScene load(int type, int course) {
        RaceScene race = new RaceScene();
        race.setupRace((byte) type, (byte) course);
        race.setCarType((byte) 0);
        // loadLevel is called repeatedly, one loading step per call, until loadStep reaches 4.
        while (race.loadStep < 4) {
            race.loadLevel(GameState.pathTable[type][course]);
        }
        return race;
    }

    @Test
    public void everyCourseLoadsWithItsMap() {
        for (int type = 0; type < 4; type++) {
            for (int course = 0; course < 4; course++) {
                String name = "race " + type + "/" + course;
                RaceScene race = load(type, course);
                NavMap map = race.track;
                assertEquals(name, 60, map.width);
                // the player starts on open road
                assertEquals(name, 0, map.tileAt(race.player.originX, race.player.originY));
                assertTrue(name, RoadNodes.pathCount > 0);
                assertTrue(name, Traffic.carCount > 0);
                assertEquals(name, type == 3 ? 1 : 0, RoadNodes.decrement);
                // Only type 3 has opponents: one on course 0 and two on each of its other courses.
                assertEquals(name, type == 3 ? (course == 0 ? 1 : 2) : 0, GameState.opponentCount);
                // missions and checkpoint races run against the clock, circuits against opponents
                assertEquals(name, type != 3, race.countdownMax > 0);
                // every checkpoint can be reached on the opponents' road graph
                short[] path = new short[40];
                // For each checkpoint, the middle of its line and the player's start are snapped
                // to their nearest graph nodes, and findPath must return more than 0. The start is
                // kept in 16.16 fixed point and shifted down to pixels, and findPath writes into a
                // 40-entry buffer.
                for (int i = 0; i < RoadNodes.pathCount; i++) {
                    int cp = RoadNodes.path[i];
                    int to = map.nearestNode((short) ((RoadNodes.startXs[cp] + RoadNodes.endXs[cp]) / 2),
                            (short) ((RoadNodes.startYs[cp] + RoadNodes.endYs[cp]) / 2));
                    int from = map.nearestNode((short) (race.player.originX >> 16), (short) (race.player.originY >> 16));
                    assertTrue(name + " checkpoint " + i, map.findPath(path, (short) from, (short) to) > 0);
                }
            }
        }
        // Type 3, course 0 starts the player at (200, 96) facing angle 0, with 8 checkpoints and
        // GameState.cars[0] at x 168.
        RaceScene race = load(3, 0);
        assertEquals(200, race.player.originX >> 16);
        assertEquals(96, race.player.originY >> 16);
        assertEquals(0, race.player.angle);
        assertEquals(8, RoadNodes.pathCount);
        assertEquals(168, GameState.cars[0].originX >> 16);
    }
}
