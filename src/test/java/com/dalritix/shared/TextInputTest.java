/*
 * Checks multi-tap keypad entry: repeated presses of one digit cycle its letters, and another key,
 * commit() or a 1.1-second pause adds the pending letter.
 */
package com.dalritix.shared;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextInputTest {

    /**
     * Passes each character of keys to keyPressed in order.
     */
    private static TextInput type(TextInput input, String keys) {
        for (int i = 0; i < keys.length(); i++) {
            input.keyPressed(keys.charAt(i));
        }
        return input;
    }

    @Test
    public void pressesOfOneKeyCycleItsLettersAndAnotherKeyAddsThePendingOne() {
        TextInput input = type(new TextInput(8, ""), "222");
        assertEquals('C', input.getPendingChar());
        assertEquals("", input.getText());
        type(input, "2");
        assertEquals("the letters wrap around", 'A', input.getPendingChar());
        // Key 7 commits A and starts its own cycle, where four presses reach S.
        type(input, "7777");
        assertEquals("A", input.getText());
        assertEquals('S', input.getPendingChar());
        input.commit();
        assertEquals("AS", input.getText());
        assertEquals('\0', input.getPendingChar());
    }

    @Test
    public void aPauseAddsThePendingLetter() throws InterruptedException {
        TextInput input = type(new TextInput(8, "AB"), "33");
        // Called straight after the presses, update finds no pause and keeps E pending.
        input.update();
        assertEquals("AB", input.getText());
        Thread.sleep(1100);
        input.update();
        assertEquals("ABE", input.getText());
        type(input, "3");
        assertEquals("after the pause the same key starts a new letter", 'D', input.getPendingChar());
    }

    @Test
    public void oneDeletesZeroAddsASpaceAndTheTextStopsAtItsLength() {
        TextInput input = type(new TextInput(4, "AB"), "1");
        assertEquals("A", input.getText());
        type(input, "11");
        assertEquals("", input.getText());
        // 0 adds a space, 44 pends H, the next 0 adds H then a space, and 999 pends Y; commit
        // fills the fourth place.
        type(input, "0440999");
        input.commit();
        assertEquals(" H Y", input.getText());
        // At length 4 the committed 2 is dropped, yet the pending letter is still cleared.
        type(input, "2");
        input.commit();
        assertEquals(" H Y", input.getText());
        assertEquals('\0', input.getPendingChar());
    }
}
