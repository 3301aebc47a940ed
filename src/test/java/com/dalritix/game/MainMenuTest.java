/*
 * Drives the main menu through the emulated keypad. It checks that the cursor wraps at both ends,
 * and that the right soft key opens an exit question (screen 18) that can be declined back to the
 * menu or confirmed with FIRE to end the MIDlet.
 */
package com.dalritix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

@RunWith(InEmulator.class)
public class MainMenuTest {

    @Test
    public void theCursorWrapsAndTheRightSoftKeyAsksBeforeExiting() {
        Phone.open(4);
        // Starting from entry 0, UP wraps to 5, the last entry, and DOWN wraps back to 0.
        Phone.press(Phone.UP);
        assertEquals(5, GameState.cursor);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameState.cursor);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(18);
        Phone.paint();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(4);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(18);
        Phone.press(Phone.FIRE);
        long end = System.currentTimeMillis() + 5000;
        // Ending the MIDlet is not immediate, so the current MIDlet is polled for up to 5 s.
        while (MIDletBridge.getCurrentMIDlet() instanceof Midtown && System.currentTimeMillis() < end) {
            Phone.sleep(20);
        }
        assertFalse("the MIDlet ended", MIDletBridge.getCurrentMIDlet() instanceof Midtown);
    }
}
