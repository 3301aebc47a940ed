package com.dalritix.game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/**
 * A user's hands and eyes on the emulated phone: keys pressed on the game's canvas, the screen
 * the game shows, and a paint of that screen.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7;

    private Phone() {
    }

    /** Presses and releases a key, held for a few frames as a thumb does. */
    static void press(int key) {
        hold(key);
        sleep(150);
        release(key);
        sleep(100);
    }

    static void hold(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Presses number keys, given as the characters '0' to '9'. */
    static void press(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /** Waits for the game to show a screen (GameState.screen). */
    static void waitForScreen(int screen) {
        long end = System.currentTimeMillis() + 15000;
        while (GameState.screen != screen && System.currentTimeMillis() < end) {
            sleep(20);
        }
        assertEquals("screen", screen, GameState.screen);
    }

    /** Asks the game for a screen, as GameController.setState does, and waits for it. */
    static void open(int screen) {
        GameState.requestedScreen = screen;
        waitForScreen(screen);
    }

    /** From the main menu, selects an entry and waits for the screen it opens. */
    static void openFromMainMenu(int entry, int screen) {
        open(4);
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForScreen(screen);
    }

    static GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** The race the game's canvas shows. */
    static RaceScene race() {
        try {
            Field world = GameCanvas.class.getDeclaredField("world");
            world.setAccessible(true);
            return (RaceScene) world.get(canvas());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * From the main menu, opens the race list of a menu entry, picks a course and a car as a user
     * would, and waits for the countdown to end.
     */
    static RaceScene startRace(int menuEntry, int course, int car) {
        openFromMainMenu(menuEntry, 7);
        // the list opens on the course raced last
        for (int i = 0; i < 3; i++) {
            press(UP);
        }
        for (int i = 0; i < course; i++) {
            press(DOWN);
        }
        press(FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (GameState.screen == 7 && System.currentTimeMillis() < end) {
            sleep(20);
        }
        if (GameState.screen == 16) {
            press(FIRE);
        } else {
            waitForScreen(8);
            for (int i = 0; i < car; i++) {
                press(RIGHT);
            }
            press(FIRE);
        }
        waitForScreen(19);
        press(FIRE);
        waitForScreen(5);
        RaceScene race = race();
        end = System.currentTimeMillis() + 10000;
        while (race.phase == 0 && System.currentTimeMillis() < end) {
            sleep(20);
        }
        assertEquals(1, race.phase);
        return race;
    }

    /**
     * Puts the player's car across each next checkpoint of the course in turn, from one side of
     * the line to the other, until the race ends; the game loop runs its frames meanwhile.
     */
    static void driveCourse(RaceScene race) {
        Vehicle car = race.player;
        long end = System.currentTimeMillis() + 30000;
        while (race.phase == 1 && System.currentTimeMillis() < end) {
            int next = car.laneIndex;
            int cp = RoadNodes.path[next];
            int midX = (RoadNodes.startXs[cp] + RoadNodes.endXs[cp]) / 2;
            int midY = (RoadNodes.startYs[cp] + RoadNodes.endYs[cp]) / 2;
            // across a vertical line the car crosses in x, across a horizontal one in y
            int stepX = RoadNodes.startXs[cp] == RoadNodes.endXs[cp] ? 12 : 0;
            int stepY = 12 - stepX;
            while (car.laneIndex == next && race.phase == 1 && System.currentTimeMillis() < end) {
                car.setPosition(midX - stepX << 16, midY - stepY << 16, car.angle);
                sleep(120);
                car.setPosition(midX + stepX << 16, midY + stepY << 16, car.angle);
                sleep(120);
            }
        }
        assertEquals("every checkpoint passed", RoadNodes.pathCount, car.laneIndex);
    }

    /**
     * Paints the current screen on the display's event thread, between the game's own paints,
     * and rethrows whatever the paint threw.
     */
    static void paint() {
        final GameCanvas canvas = canvas();
        final Throwable[] thrown = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                try {
                    canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
                } catch (Throwable t) {
                    thrown[0] = t;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!done[0]) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        if (thrown[0] != null) {
            throw new AssertionError("painting screen " + GameState.screen + " failed", thrown[0]);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
