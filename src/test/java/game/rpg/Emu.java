/*
 * Boots the game once in the headless emulator, with an in-memory record store and the system
 * class loader, then stops the canvas's thread so each test drives frames itself. start builds a
 * fresh GameCanvas on that same MIDlet, and frames, hit and the tests' own loops step it.
 */
package game.rpg;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;
import org.microemu.app.Headless;

/** Starts the game in the headless emulator once for the test run and drives canvases frame by frame. */
public class Emu {
    /**
     * Key codes passed straight to keyPressed and keyReleased for the arrows, fire and the two
     * soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static GameMIDlet midlet;
    static MIDletAccess access;

    /** The MIDlet as the emulator started it, its own loop stopped so tests step its frames. */
    static synchronized GameMIDlet midlet() throws Exception {
        // Together with the synchronized method, this null check boots the emulator only once,
        // however many tests ask for it.
        if (midlet == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "game.rpg.GameMIDlet"});
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            access = MIDletBridge.getMIDletAccess(midlet);
            midlet.canvas.stop();
            // Joining waits for the loop to end, so none of its frames overlaps the tests' own.
            midlet.canvas.thread.join();
        }
        return midlet;
    }

    /** A new start of the game through the MIDlet's canvas; without keepSave any save is deleted first. */
    static GameCanvas start(boolean keepSave) throws Exception {
        GameMIDlet m = midlet();
        // A test that left the game made the emulator's launcher current; the game comes back.
        MIDletBridge.setThreadMIDletContext(null);
        MIDletBridge.registerMIDletAccess(access);
        if (!keepSave) {
            // Deleting throws when no store exists, as after a first start or a test that never
            // saved; that case is ignored.
            try {
                RecordStore.deleteRecordStore(PlayerState.STORE_NAME);
            } catch (Exception e) {
                // no save yet
            }
        }
        GameCanvas c = new GameCanvas(m);
        // Set by hand because no thread runs this canvas; tests read it to see whether the game
        // chose to leave.
        c.running = true;
        return c;
    }

    static void frames(GameCanvas c, int n) {
        for (int i = 0; i < n; i++) {
            c.frame();
        }
    }

    /** Presses and releases a key within one frame. */
    static void hit(GameCanvas c, int keyCode) {
        c.keyPressed(keyCode);
        // The frame runs while the key is down, so it sees both the hit and the held bit;
        // releasing after the frame keeps the key from staying held.
        c.frame();
        c.keyReleased(keyCode);
    }
}
