/*
 * Runs the game as a MIDlet. The first startApp loads strings, builds a GameController and starts
 * a high-priority thread running run; later startApp calls only reset the controller's timer. run
 * drives frames until the controller reports finished: it reacts to canvas visibility, switches
 * screens on request, then updates, repaints and paces each frame to about 50 ms.
 */
package com.dalritix.game;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * main game MIDlet
 */
public class Midtown extends MIDlet implements Runnable {
    private long lastFrameTime = 0;
    private GameController game = null;
    /**
     * Remembers whether the canvas was visible on the previous frame, so run acts only when
     * visibility changes.
     */
    private static boolean canvasShown;
    private static Display display = null;

    protected void startApp() {
        if (display == null){
            TextResources.loadPrimaryStrings("/res/strings.txt");
            display = Display.getDisplay(this);          
            game = new GameController(display);
            canvasShown = true;
            // The calling thread is lowered and the loop thread raised so frame work takes
            // precedence.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            Thread thread = new Thread(this);
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }else{
            game.resetTimer();
        }
    }

    protected void pauseApp() {
        game.stopMusic();
        notifyPaused();
    }

    protected void destroyApp(boolean arg0) {
        pauseApp();
        notifyDestroyed();
    }

    public void run() {
        // The loop switches state whenever requestedScreen differs from screen. Seeding them equal
        // avoids a switch on the first frame.
        GameState.requestedScreen = GameState.screen;
        while (!game.isFinished()){
            try{
                // Hiding the canvas calls stop once, and showing it again calls pause once; while
                // hidden the loop polls every 500 ms.
                if(canvasShown && !game.canvas.isShown()){
                    game.stop();
                    canvasShown = false;
                }else if(!canvasShown && game.canvas.isShown()){
                    game.pause();
                    canvasShown = true;
                }
                if(!canvasShown){
                    Thread.sleep(500);
                    continue;
                }else if(GameState.requestedScreen != GameState.screen){
                    game.onExit();
                    GameState.startTime = System.currentTimeMillis();
                    GameState.screen = GameState.requestedScreen;
                    game.onEnter();
                }
                game.update();
            }catch (Throwable x){
            }
            ((Canvas)game.canvas).repaint();
            ((Canvas)game.canvas).serviceRepaints();
            // Sleeps the rest of a 50 ms frame counted from the last frame's end: 30 ms of work
            // sleeps 20 ms, 70 ms sleeps 0.
            long nextFrameTime = Math.max(50 - (System.currentTimeMillis() - lastFrameTime), 0);
            try {
                Thread.sleep(nextFrameTime);
            }catch (InterruptedException x){
            }
            lastFrameTime = System.currentTimeMillis();
        }
        destroyApp(true);
    }

    public static void showAlert(String title, String text){
        Alert alert = new Alert(title, text, null, AlertType.WARNING);
        // The alert times out after 500 ms and the caller sleeps 600 ms, so it has closed before
        // this returns.
        alert.setTimeout(500);
        display.setCurrent(alert);
        try{
            Thread.sleep(600);
        }catch (InterruptedException x){
            System.err.println(x.toString());
        }
    }
}
