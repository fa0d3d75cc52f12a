/*
 * Declares what a screen offers: render draws it, and update runs one frame and returns a code.
 */
package game.rpg;

/** A screen the canvas runs once a frame: render draws it, update runs it and returns its code. */
public interface Scene {
    void render();

    byte update();
}
