/*
 * Plays whole races through the game's screens with Phone.startRace and Phone.driveCourse, then
 * waits on RaceScene.phase. The phase is 1 while racing, 2 after the last checkpoint, 3 once the
 * clock runs out and 4 in the pause menu. Each test first sets the shared GameState tables to open
 * the courses and cars it needs, then checks what the end screens write back to them.
 */
package com.dalritix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Winning, losing and pausing a race, driven through the game's own screens. */
@RunWith(InEmulator.class)
public class RaceEndTest {

    /**
     * Phases change in the game loop, not in this thread, so the phase is polled for up to 10 s.
     */
    private static void waitForPhase(RaceScene race, int phase) {
        long end = System.currentTimeMillis() + 10000;
        while (race.phase != phase && System.currentTimeMillis() < end) {
            Phone.sleep(20);
        }
        assertEquals("phase", phase, race.phase);
    }

    @Test
    public void winningACircuitKeepsTheBestTimeAndOpensTheNextCourse() {
        // the first circuit is already done, so finishing the second opens the third
        GameState.unlockState[3][0] = 2;
        // Menu entry 1 is the circuit list (type 3); this picks course 1, the second circuit, and
        // car 0.
        RaceScene race = Phone.startRace(1, 1, 0);
        Phone.driveCourse(race);
        waitForPhase(race, 2);
        // curLap holds the player's place, so 1 means first.
        assertEquals(1, race.curLap);
        assertTrue(race.score > 0);
        assertEquals("a new best time", race.score, GameState.timeLimits[0][1]);
        Phone.sleep(600);
        Phone.paint();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(7);
        // In unlockState, 2 marks a finished course and 1 an opened one.
        assertEquals(2, GameState.unlockState[3][1]);
        assertEquals(1, GameState.unlockState[3][2]);
        assertEquals("the list shows the course just opened", 2, GameState.cursor);
        Phone.paint();
        Phone.open(11);
        Phone.paint();
    }

    @Test
    public void winningBothFirstMissionsUnlocksACar() {
        GameState.unlockState[1][0] = 2;
        // With mission course 0 already done, finishing course 1 gives notice 60 on screen 17 and
        // frees car 1.
        RaceScene race = Phone.startRace(0, 1, 0);
        Phone.driveCourse(race);
        waitForPhase(race, 2);
        Phone.sleep(600);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(17);
        assertEquals(60, Phone.canvas().infoIndex);
        assertFalse(GameState.carLocked[1]);
        Phone.paint();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(16);
        Phone.paint();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(7);
    }

    @Test
    public void runningOutOfTimeLosesAndTheRightSoftKeyRestartsWithTheSameCar() {
        GameState.unlockState[2][0] = 1;
        GameState.carLocked[3] = false;
        // Car 3, unlocked above, is picked with three RIGHT presses and read back from
        // player.distance.
        RaceScene race = Phone.startRace(2, 0, 3);
        assertEquals(3, race.player.distance);
        // Shrinking countdownMax to 300 makes the time run out quickly, which gives phase 3.
        race.countdownMax = 300;
        waitForPhase(race, 3);
        Phone.sleep(600);
        Phone.paint();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(19);
        assertEquals("the same car", 3, race.player.distance);
        Phone.press(Phone.FIRE);
        waitForPhase(race, 1);
        race.countdownMax = 300;
        waitForPhase(race, 3);
        Phone.sleep(600);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(7);
    }

    @Test
    public void losingAMissionReturnsToItsBriefing() {
        RaceScene race = Phone.startRace(0, 0, 0);
        race.countdownMax = 300;
        waitForPhase(race, 3);
        Phone.sleep(600);
        // After a lost mission the right soft key restarts nothing, so race screen 5 stays; FIRE
        // goes on to the briefing, screen 16.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(200);
        assertEquals("no restart in the missions", 5, GameState.screen);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(16);
        Phone.paint();
    }

    @Test
    public void thePauseMenuResumesRestartsOpensOptionsAndHelpAndQuits() {
        RaceScene race = Phone.startRace(1, 0, 0);
        // The '*' key pauses the race, as the right soft key does further on.
        Phone.press('*');
        waitForPhase(race, 4);
        Phone.paint();
        Phone.press(Phone.FIRE);
        waitForPhase(race, 1);
        // options, and back into the race
        Phone.press(Phone.SOFT_RIGHT);
        waitForPhase(race, 4);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(9);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(5);
        // help, and back
        GameState.cursor = 0;
        // From cursor 0, UP wraps to 4 and then to 3, the help entry.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(3, GameState.cursor);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(15);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(5);
        // restart
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(1, GameState.cursor);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(19);
        Phone.press(Phone.FIRE);
        waitForPhase(race, 1);
        // an alert over the canvas stops the game and opens the pause menu
        Midtown.showAlert("Call", "A call comes in");
        Phone.sleep(600);
        assertEquals(4, race.phase);
        // Entry 4 of the pause menu quits to the main menu.
        while (GameState.cursor != 4) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(4);
    }
}
