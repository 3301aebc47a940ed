/*
 * Abstract full-screen Nokia canvas that leaves all drawing to subclasses; the static onKeyInput
 * does nothing and running starts false.
 */
package com.dalritix.shared.mobiles.nokia6600;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends FullCanvas {

    public static void onKeyInput(int key, int gameAction)
    {
        // no-op
    }

    public static boolean running = false;

    protected abstract void paintContent(final Graphics g);

    public void paint(final Graphics graphicspassedin)
    {
        // Each repaint draws only what the subclass's paintContent draws.
        paintContent(graphicspassedin);
    }
}
