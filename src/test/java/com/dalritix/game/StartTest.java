/*
 * Steps the game, under the emulator runner, through three intro screens to the menu.
 */
package com.dalritix.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class StartTest {

    @Test
    public void startsThroughTheIntroToTheMainMenu() {
        Phone.waitForScreen(1);
        Phone.paint();
        Phone.waitForScreen(2);
        Phone.paint();
        Phone.waitForScreen(3);
        Phone.paint();
        // FIRE on the third screen leads to screen four, with the cursor at 0.
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(4);
        Phone.paint();
        assertEquals(0, GameState.cursor);
    }
}
