package com.dalritix.game;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class DriveTest {

    @Test
    public void theCarDrivesAndAWallStopsIt() throws Exception {
        RaceScene race = Phone.startRace(1, 0, 0);
        Vehicle car = race.player;
        int startX = car.originX >> 16;
        Phone.hold(Phone.UP);
        Phone.sleep(1000);
        assertTrue("the car accelerates east", (car.originX >> 16) > startX + 20);
        // turn left until the car faces north, toward the wall above the top road
        Phone.hold(Phone.LEFT);
        long end = System.currentTimeMillis() + 5000;
        while (car.angle != 4 && System.currentTimeMillis() < end) {
            Phone.sleep(10);
        }
        Phone.release(Phone.LEFT);
        assertTrue(car.angle == 4);
        int lowestY = Integer.MAX_VALUE;
        for (int i = 0; i < 100; i++) {
            lowestY = Math.min(lowestY, car.originY >> 16);
            Phone.sleep(30);
        }
        Phone.release(Phone.UP);
        assertTrue("the car reached the wall: " + lowestY, lowestY < 50);
        // the wall's face is at y 32, and the car is 16 pixels long
        assertTrue("the wall stopped the car: " + lowestY, lowestY >= 32);
        // a race message too wide for one line, with no space to split it at
        TextResources.primaryStrings[TextResources.raceMessageIds[race.raceType]] = "Checkpointcheckpoint!";
        Field view = GameCanvas.class.getDeclaredField("mapView");
        view.setAccessible(true);
        Method drawMessage = GameRenderer.class.getDeclaredMethod("drawMessage", Graphics.class);
        drawMessage.setAccessible(true);
        drawMessage.invoke(view.get(Phone.canvas()), Image.createImage(176, 208).getGraphics());
    }
}
