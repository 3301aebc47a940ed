/*
 * Opens each main-menu entry with Phone.openFromMainMenu and paints the screen it reaches, so any
 * paint failure fails the test, then moves through the lists and backs out with the right soft
 * key. A locked course or car is checked by pressing FIRE, waiting briefly and asserting that the
 * screen has not changed.
 */
package com.dalritix.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Every screen the main menu opens paints, and locked courses and cars are refused. */
@RunWith(InEmulator.class)
public class MenusTest {

    private static void openFromMainMenu(int entry, int screen) {
        Phone.openFromMainMenu(entry, screen);
        Phone.paint();
    }

    @Test
    public void missionListsSwapAndOpenTheBriefing() {
        // Entry 0 opens the list on race type 1; RIGHT switches it to type 0 and LEFT switches it
        // back.
        openFromMainMenu(0, 7);
        assertEquals(1, Phone.race().raceType);
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.race().raceType);
        Phone.paint();
        // the first list of the other mission type is still locked
        Phone.press(Phone.FIRE);
        // A fixed sleep is used instead of waitForScreen because the expected outcome is that
        // screen 7 stays.
        Phone.sleep(200);
        assertEquals(7, GameState.screen);
        Phone.press(Phone.LEFT);
        assertEquals(1, Phone.race().raceType);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(16);
        Phone.paint();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(7);
    }

    @Test
    public void raceListsRefuseLockedCoursesAndCars() {
        // Entry 2 shows race type 2, whose first course is locked. Entry 1 shows type 3, whose
        // first course is open and leads on to the car list, screen 8.
        openFromMainMenu(2, 7);
        assertEquals(2, Phone.race().raceType);
        Phone.press(Phone.FIRE);
        Phone.sleep(200);
        assertEquals("checkpoint races start locked", 7, GameState.screen);
        openFromMainMenu(1, 7);
        assertEquals(3, Phone.race().raceType);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(8);
        Phone.paint();
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameState.cursor);
        Phone.paint();
        Phone.press(Phone.FIRE);
        Phone.sleep(200);
        assertEquals("the second car starts locked", 8, GameState.screen);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(7);
    }

    @Test
    public void optionsOpenTheHelpScreen() {
        // Entry 4 opens the options; two DOWN presses from 0 end on 3, not 2.
        openFromMainMenu(4, 9);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals("the hidden entry is skipped", 3, GameState.cursor);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(15);
        Phone.paint();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(9);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(4);
    }

    @Test
    public void creditsScrollUntilBack() {
        // The 1.5 s wait lets the credits scroll before they are painted.
        openFromMainMenu(5, 10);
        Phone.sleep(1500);
        Phone.paint();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(4);
    }

    @Test
    public void bestTimesShowThreeScreens() {
        // RIGHT pages from best-time screen 11 to 12 and then 13, LEFT pages back, and FIRE
        // returns to the main menu.
        openFromMainMenu(3, 11);
        Phone.press(Phone.RIGHT);
        Phone.waitForScreen(12);
        Phone.paint();
        Phone.press(Phone.RIGHT);
        Phone.waitForScreen(13);
        Phone.paint();
        Phone.press(Phone.LEFT);
        Phone.waitForScreen(12);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(4);
    }
}
