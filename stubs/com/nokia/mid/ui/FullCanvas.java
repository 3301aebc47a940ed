package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI FullCanvas, which has no served package: a Canvas that covers the
 * whole screen. Everything else the game calls on it is Canvas's own.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
