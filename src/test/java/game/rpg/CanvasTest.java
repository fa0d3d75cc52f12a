/*
 * Checks GameCanvas's own duties apart from any single screen: key bits, saving and continuing,
 * the sound and vibration settings, hideNotify, ending the loop, and what each return code given
 * to handle switches on. Most tests start a fresh canvas through Emu and step its frames by hand;
 * the loop test alone runs the canvas's own thread. Saves go to the emulator's record store, which
 * Emu.start clears unless told to keep it, so a second start with keepSave reads what the first
 * one saved.
 */
package game.rpg;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The canvas's jobs: keys, continue, save, the sound setting, the interrupt, and each return code's hand-over. */
public class CanvasTest {

    /** Plays the story until its line has typed out. */
    private static GameCanvas inStory(boolean keepSave) throws Exception {
        GameCanvas c = Emu.start(keepSave);
        // Thirty frames are enough for the opening line to finish typing before any key is sent.
        Emu.frames(c, 30);
        return c;
    }

    /** Opens the side menu (right soft key) and moves the cursor down to entry. */
    private static void menu(GameCanvas c, int entry) {
        Emu.hit(c, Emu.SOFT_RIGHT);
        // Three frames let the menu open before the cursor moves; each DOWN is a hit with its own
        // frame.
        Emu.frames(c, 3);
        for (int i = 0; i < entry; i++) {
            Emu.hit(c, Emu.DOWN);
        }
    }

    private static GameCanvas onMap(GameCanvas c, int level) {
        c.nextScene = level;
        c.nextSceneParam = 0;
        // Code 7 opens the map at nextScene; eight frames run before the test acts on it.
        c.handle((byte) 7);
        Emu.frames(c, 8);
        return c;
    }

    @Test
    public void keyBitsAreHitOnceAndHeldWhileDown() throws Exception {
        GameCanvas c = Emu.start(false);
        // Three keys go down before a frame runs, and that frame takes their hits away, so below
        // only FIRE, pressed after it, is a hit.
        c.keyPressed(50);
        c.keyPressed(Emu.SOFT_RIGHT);
        c.keyPressed(Emu.LEFT);
        c.frame();
        c.keyPressed(Emu.FIRE);
        // Moves the new hits into hitKeys by hand, holding the canvas's monitor so both fields
        // change together; this lets pressed be asked between frames.
        synchronized (c) {
            c.hitKeys = c.newHits;
            c.newHits = 0;
        }
        // pressed with true asks the hit bits and clears what it finds; 4096 is FIRE's bit, since
        // FIRE is the only hit left.
        assertTrue(c.pressed(4096, true));
        assertFalse("a hit is consumed once", c.pressed(4096, true));
        // pressed with false asks the held bits, which stay set while keys are down; bit 4 belongs
        // to key 50, as its release below clears it.
        assertTrue("held", c.pressed(4 | 2048 | 262144, false));
        c.keyPressed(Emu.DOWN);
        c.keyPressed(Emu.RIGHT);
        c.keyPressed(Emu.UP);
        c.keyPressed(Emu.SOFT_LEFT);
        c.keyPressed(56);
        // Nine distinct keys held at once give nine distinct bits in heldKeys.
        assertEquals(4 | 256 | 1024 | 2048 | 8192 | 16384 | 131072 | 262144 | 4096, c.heldKeys);
        c.keyReleased(50);
        assertFalse(c.pressed(4, false));
        c.frame();
        c.frame();
        assertEquals("hits nothing consumed are dropped at the end of the frame", 0, c.hitKeys);
    }

    @Test
    public void continueResumesTheSavedChapterAndNode() throws Exception {
        GameCanvas c = inStory(false);
        // Loading chapter 3 with pendingScript 2 and running frames moves the story to that node;
        // menu entry 4 then saves it.
        c.dialog.loadChapter(3);
        c.dialog.pendingScript = 2;
        Emu.frames(c, 20);
        menu(c, 4);
        Emu.hit(c, Emu.FIRE);
        assertEquals("存档完毕", c.message);
        assertTrue(c.messageShown);
        Emu.hit(c, Emu.FIRE);
        assertFalse("a confirm clears the message", c.messageShown);

        // A start that keeps the save continues at once at chapter 3, script index 2, with that
        // node's text typed out.
        GameCanvas d = inStory(true);
        assertEquals(3, d.player.chapter);
        assertEquals(2, d.player.scriptIndex);
        assertEquals("这里是山谷。", d.dialog.currentText);
    }

    @Test
    public void saveAndLoadKeepEveryField() throws Exception {
        GameCanvas c = Emu.start(false);
        PlayerState p = c.player;
        // Every field gets a value no other field has, so a field written or read in the wrong
        // slot shows up.
        p.name = "甲";
        p.level = 4;
        p.exp = 5;
        p.hp = 6;
        p.maxHp = 7;
        p.attack = 8;
        p.defense = 9;
        p.gold = 10;
        p.ticket = 11;
        p.chapter = 2;
        p.scene = 3;
        p.scriptIndex = 12;
        p.items[15] = 13;
        p.soundOn = false;
        p.bossDefeated = true;
        p.chapterTwoPending = false;
        p.chapterThreeDone = true;
        p.chapterFiveSeen = true;
        p.eventOnePending = p.eventTwoPending = p.eventThreePending = p.eventFourPending = false;
        p.eventNinePending = p.eventTenPending = p.eventElevenPending = p.eventTwelvePending = false;
        p.save();
        PlayerState q = new PlayerState();
        assertTrue(q.load());
        assertEquals("甲", q.name);
        assertArrayEquals(new int[]{4, 5, 6, 7, 8, 9, 10, 11, 2, 3, 12, 13},
                new int[]{q.level, q.exp, q.hp, q.maxHp, q.attack, q.defense, q.gold, q.ticket, q.chapter, q.scene, q.scriptIndex, q.items[15]});
        // vibrateOn and eventThirteenPending are never set here, so their expected true is what
        // the started game left in them.
        assertArrayEquals(new boolean[]{false, true, true, false, true, true, false, false, false, false, false, false, false, false, true},
                new boolean[]{q.soundOn, q.vibrateOn, q.bossDefeated, q.chapterTwoPending, q.chapterThreeDone, q.chapterFiveSeen,
                    q.eventOnePending, q.eventTwoPending, q.eventThreePending, q.eventFourPending, q.eventNinePending,
                    q.eventTenPending, q.eventElevenPending, q.eventTwelvePending, q.eventThirteenPending});
        RecordStore.deleteRecordStore(PlayerState.STORE_NAME);
        // Once the record store is deleted, load reports false.
        assertFalse("no save, nothing loaded", new PlayerState().load());
    }

    @Test
    public void soundSettingStartsAndStopsTheMusicVibrationIsSaved() throws Exception {
        GameCanvas c = inStory(false);
        assertTrue(c.sound.isPlaying((byte) 1));
        // Menu entry 2 opens the settings, where a sideways key flips the sound: LEFT turns the
        // music off and key 54 turns it on again.
        menu(c, 2);
        Emu.hit(c, Emu.FIRE);
        Emu.hit(c, Emu.LEFT);
        assertFalse(c.sound.isPlaying((byte) 1));
        Emu.hit(c, 54);
        assertTrue(c.sound.isPlaying((byte) 1));
        // The second line is vibration: RIGHT turns it off, FIRE closes the settings, and DOWN,
        // DOWN, FIRE from entry 2 reaches entry 4 and saves, so the next kept start reads
        // vibrateOn false.
        Emu.hit(c, Emu.DOWN);
        Emu.hit(c, Emu.RIGHT);
        Emu.hit(c, Emu.FIRE);
        Emu.hit(c, Emu.DOWN);
        Emu.hit(c, Emu.DOWN);
        Emu.hit(c, Emu.FIRE);
        assertFalse(inStory(true).player.vibrateOn);
    }

    @Test
    public void anInterruptOpensTheMapOrStoryMenuAtOnce() throws Exception {
        GameCanvas c = onMap(Emu.start(false), 0);
        // hideNotify opens the side menu at once, with no frame between, on the map and in the
        // story alike.
        c.hideNotify();
        assertTrue(c.scene.menuOpen);
        assertEquals("返回", c.rightSoftKey);

        GameCanvas d = inStory(false);
        d.hideNotify();
        assertTrue(d.dialog.menuOpen);
    }

    @Test
    public void leavingTheGameEndsTheLoopOfTheCanvasOnShow() throws Exception {
        Emu.start(false);
        // A new start as the emulator makes one: the current MIDlet, on a display of its own.
        MIDletBridge.setThreadMIDletContext(null);
        GameMIDlet m = new GameMIDlet();
        MIDletBridge.setCurrentMIDlet(m);
        m.startApp();
        GameCanvas c = m.canvas;
        // The MIDlet started its own loop; it is stopped and joined so frames can be stepped from
        // here without a second thread drawing.
        c.stop();
        c.thread.join();
        Emu.frames(c, 30);
        c.hideNotify(); // the story menu
        // start runs the canvas's loop again, so the keys below are handled by its own frames.
        c.start();
        int[] keys = {Emu.UP, Emu.FIRE, Emu.SOFT_RIGHT}; // 退出, then 否 to saving
        for (int key : keys) {
            // The pause lets the loop run frames between keys; press and release come back to
            // back, so each key counts only through its hit bit.
            Thread.sleep(300);
            c.keyPressed(key);
            c.keyReleased(key);
        }
        // Declining to save must end the loop, and its thread must finish within three seconds.
        c.thread.join(3000);
        assertFalse(c.thread.isAlive());
    }

    @Test
    public void returnCodesHandControlOver() throws Exception {
        GameCanvas c = Emu.start(false);
        // Code 9 leaves the story for the map level in jumpTarget.
        c.jumpTarget = 1;
        c.jumpParam = 2;
        c.handle((byte) 9);
        assertNull(c.dialog);
        assertEquals(1, c.scene.levelIndex);
        GameScreen map = c.scene;

        c.enterMode(1);
        // Code 8 starts the battle set by enterMode; the kept map drops its walking images while
        // the fight runs and gets them back on code 7.
        c.handle((byte) 8);
        assertEquals(1, c.stage);
        assertNotNull(c.battle);
        assertNull("the kept map's images are released", map.walkImage);
        c.handle((byte) 7);
        assertNull(c.battle);
        assertSame(map, c.scene);
        assertNotNull(map.walkImage);

        // Code 3 with nextMode 4 leaves the map for the story at warpTarget's scene, in chapter 0.
        c.nextMode = 4;
        c.warpTarget = 3;
        c.handle((byte) 3);
        assertNull(c.scene);
        assertEquals(3, c.player.scene);
        assertEquals(0, c.player.chapter);

        // Code 4 starts a battle from the story at the stage in selectedId; stage 6 fields one
        // enemy.
        c.selectedId = 6;
        c.handle((byte) 4);
        assertEquals(6, c.stage);
        assertNull(c.dialog);
        assertEquals(1, c.battle.enemies.length);

        // Code 7 with no map kept builds the level in nextScene and starts the fade at its full
        // FADE_FRAMES.
        c.nextScene = 2;
        c.nextSceneParam = 0;
        c.handle((byte) 7);
        assertEquals(2, c.scene.levelIndex);
        assertEquals(GameCanvas.FADE_FRAMES, c.fadeTimer);
    }
}
