/*
 * Types a player name on the options screen with multi-tap keypad presses. It checks the typed
 * text, the pending letter and the default name, then reloads the saved state to show the name was
 * stored on leaving.
 */
package com.dalritix.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.dalritix.shared.TextInput;

@RunWith(InEmulator.class)
public class NameEntryTest {

    @Test
    public void theOptionsScreenTakesANameFromTheKeypad() {
        Phone.open(4);
        // From cursor 0, UP wraps to 5 and then to 4, the entry that opens the options screen, 9.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(9);
        Phone.press("111111");
        assertEquals("", GameState.playerName.getText());
        // moving off an empty name brings back the default
        Phone.press(Phone.DOWN);
        assertEquals("PLAYER", GameState.playerName.getText());
        Phone.press(Phone.UP);
        assertEquals(0, GameState.cursor);
        // Six presses of 1 erase the six letters of PLAYER. Then 22 gives B, and 666 commits the B
        // and leaves O pending.
        Phone.press("111111" + "22" + "666");
        assertEquals("B", GameState.playerName.getText());
        assertEquals('O', GameState.playerName.getPendingChar());
        Phone.paint();
        Phone.press("22");
        // The pause lets the pending B be committed without another key press.
        Phone.sleep(1200);
        assertEquals("BOB", GameState.playerName.getText());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(4);
        // leaving the screen saved the name
        GameState.playerName = new TextInput(8, "OTHER");
        GameState.loadState();
        assertEquals("BOB", GameState.playerName.getText());
    }
}
