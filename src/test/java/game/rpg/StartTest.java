/*
 * Checks that a new game, once twelve frames have run, shows a dialog at chapter 0, scene 1, row
 * 1, and that the first event flag has been cleared.
 */
package game.rpg;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void newGameOpensChapterZeroSceneOneAtItsFirstEvent() throws Exception {
        GameMIDlet m = Emu.midlet();
        assertNotNull(m.canvas.thread);
        GameCanvas c = Emu.start(false);
        Emu.frames(c, 12);
        assertNotNull(c.dialog);
        assertEquals(0, c.player.chapter);
        assertEquals(1, c.player.scene);
        assertEquals(1, c.player.scriptIndex);
        assertFalse(c.player.eventOnePending);
    }
}
