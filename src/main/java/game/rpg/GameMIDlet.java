/*
 * Starts the game. The first startApp builds the full-screen canvas, and every startApp shows it
 * and starts its loop, which start ignores when already running. destroyApp stops the loop.
 */
package game.rpg;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The game's entry point. */
public class GameMIDlet extends MIDlet {
    GameCanvas canvas;

    protected void startApp() {
        // The canvas is kept across pause and resume, so the player and screens survive.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            canvas.setFullScreenMode(true);
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stop();
    }
}
