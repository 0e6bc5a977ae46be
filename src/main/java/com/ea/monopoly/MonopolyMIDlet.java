/*
 * Runs the MIDlet lifecycle. The first startApp creates the shared canvas, calls initGame, starts
 * the canvas on its own thread and only then shows it. Later startApp calls and pauseApp forward
 * show and hide notifications to that same canvas, and destroyApp clears the display before
 * exiting.
 */
package com.ea.monopoly;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MonopolyCanvas;

public class MonopolyMIDlet
extends MIDlet {
    public static MonopolyCanvas canvas = null;
    public static Display display = null;
    public MonopolyMIDlet() {
        System.gc();
    }
    public void startApp() {
        if (canvas == null) {
            display = Display.getDisplay(this);
            canvas = new MonopolyCanvas(this, display);
            canvas.initGame();
            new Thread(canvas).start();
            display.setCurrent(canvas);
            return;
        }
        canvas.showNotify();
    }
    public void pauseApp() {
        canvas.hideNotify();
        this.notifyPaused();
    }
    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        this.notifyDestroyed();
    }
}
