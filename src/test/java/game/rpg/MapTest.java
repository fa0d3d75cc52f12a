/*
 * Walks the map screen frame by frame and checks positions, camera, drawing and the hand-overs to
 * battle and story. map starts a fresh game with the sound off, runs one story frame and hands
 * over with code 7. hold keeps a key down for a number of frames, at moves the player box
 * directly, and px reads a colour from the canvas's back buffer. The colour constants name what a
 * test expects at a probed pixel, so a drawing change shows up as a mismatch.
 */
package game.rpg;

import static game.rpg.Emu.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The map screen (issue 4) on the emulator's canvas, entered from the story as the game does. */
public class MapTest {
    static final int SKY = 0x5070f0, HILL = 0x467846, TREE = 0x1e6428, HERO = 0x283c96, ENEMY = 0x962828,
            HP = 0xdc2828, FRAME = 0x5a3c28, EXP = 0xf0c828, DIGIT = 0xfafafa;

    /** A new game handed from the story to the map (code 7) at a level and spawn. */
    static GameCanvas map(int level, int spawn) throws Exception {
        GameCanvas c = start(false);
        c.player.soundOn = false;
        frames(c, 1);
        c.nextScene = level;
        c.nextSceneParam = spawn;
        c.handle((byte) 7);
        assertNull(c.dialog);
        return c;
    }

    /**
     * Press, n frames, release: the key counts as held in each of the n frames.
     */
    static void hold(GameCanvas c, int key, int n) {
        c.keyPressed(key);
        frames(c, n);
        c.keyReleased(key);
    }

    static void at(GameCanvas c, int x, int y) {
        // Writes the box directly, so the next frame starts from that spot without walking there.
        c.scene.playerBox.x = x;
        c.scene.playerBox.y = y;
    }

    static int px(GameCanvas c, int x, int y) {
        int[] p = new int[1];
        // Reads the canvas's off-screen buffer, which the last frame drew, and drops the alpha
        // byte.
        c.buffer.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xffffff;
    }

    @Test
    public void walkingMovesPlayerCameraAndLayers() throws Exception {
        GameCanvas c = map(0, 0);
        GameScreen s = c.scene;
        // Walking covers 4 pixels a frame: 33 frames right take x from 12 to 144, and the camera
        // follows to 61.
        assertEquals(12, s.playerBox.x);
        hold(c, RIGHT, 33);
        assertEquals(144, s.playerBox.x);
        assertEquals(61, s.cameraX);
        frames(c, 1);
        // back layer at 2/5 of the camera (hill ends at 55), middle at 2/3 (tree ends at 13)
        assertEquals(HILL, px(c, 55, 100));
        assertEquals(SKY, px(c, 56, 100));
        assertEquals(TREE, px(c, 13, 84));
        assertEquals(SKY, px(c, 14, 84));
        // Key 52 walks left: two frames take x from 144 to 136 and set facingDir to 0. Keys 56 and
        // 50 move down and up 2 pixels a frame, y going from 152 to 158 and back to 156.
        hold(c, 52, 2);
        assertEquals(136, s.playerBox.x);
        assertEquals(0, s.facingDir);
        hold(c, 56, 3);
        assertEquals(158, s.playerBox.y);
        hold(c, 50, 1);
        assertEquals(156, s.playerBox.y);
        // FIRE starts an animation at phase 1; it climbs one phase a frame to 5 and resets to 0 on
        // the next frame.
        hit(c, FIRE);
        assertEquals(1, s.animPhase);
        frames(c, 4);
        assertEquals(5, s.animPhase);
        frames(c, 1);
        assertEquals(0, s.animPhase);
    }

    @Test
    public void dashStartsOnAQuickRepeatAndStopsOnRelease() throws Exception {
        GameCanvas c = map(1, 0);
        GameScreen s = c.scene;
        // One frame right moves x from 12 to 16; a second press after one idle frame dashes at 8
        // pixels a frame, reaching 32 in two frames.
        hold(c, RIGHT, 1);
        frames(c, 1);
        hold(c, RIGHT, 2);
        assertEquals(32, s.playerBox.x);
        assertEquals(1, s.dashLevel);
        // One frame after release the dash ends; after three idle frames a new press walks again,
        // 4 pixels to 36.
        frames(c, 1);
        assertEquals(0, s.dashLevel);
        frames(c, 2);
        hold(c, RIGHT, 1);
        assertEquals(36, s.playerBox.x);
    }

    @Test
    public void playerAndCameraStayInsideTheLevel() throws Exception {
        GameCanvas c = map(4, 1);
        GameScreen s = c.scene;
        // The level bounds the box: y stops at 182 going down and 128 going up, x stops at 264 −
        // 17 going right, and the camera stops at 264 − 176.
        hold(c, DOWN, 20);
        assertEquals(182, s.playerBox.y);
        hold(c, RIGHT, 40);
        assertEquals(264 - 17, s.playerBox.x);
        assertEquals(264 - 176, s.cameraX);
        hold(c, UP, 30);
        assertEquals(128, s.playerBox.y);
        // Going left the box stops at x 39, short of the camera's stop at 0.
        hold(c, LEFT, 52);
        assertEquals(39, s.playerBox.x);
        assertEquals(0, s.cameraX);
    }

    @Test
    public void walkingIntoAnEdgeWarpsBehindTheBlackBars() throws Exception {
        GameCanvas c = map(0, 1);
        GameScreen s = c.scene;
        // Two frames right from spawn 1 reach the level's edge and set pendingWarp; the next frame
        // starts loadPhase 1.
        hold(c, RIGHT, 2);
        assertTrue(s.pendingWarp);
        frames(c, 1);
        assertEquals(1, s.loadPhase);
        // During phase 1 the old level stays loaded, for at most 30 frames; the new one is built
        // on the frame after phase 2 begins.
        for (int i = 0; i < 30 && s.loadPhase == 1; i++) {
            assertEquals(0, s.levelIndex);
            frames(c, 1);
        }
        assertEquals(2, s.loadPhase);
        frames(c, 1);
        assertEquals(1, s.levelIndex);
        // Pixel (5,100) is black while the bars cover the screen; the player enters level 1 at x
        // 12 with facingDir 1.
        assertEquals(0, px(c, 5, 100));
        assertEquals(12, s.playerBox.x);
        assertEquals(1, s.facingDir);
        for (int i = 0; i < 30 && s.loadPhase > 0; i++) {
            frames(c, 1);
        }
        assertEquals(0, s.loadPhase);
        // Once loadPhase is back at 0, walking resumes at 4 pixels a frame.
        hold(c, RIGHT, 1);
        assertEquals(16, s.playerBox.x);
    }

    @Test
    public void kindOneZonesOpenTheStoryAtTheirScene() throws Exception {
        GameCanvas c = map(0, 0);
        // Spawn 0 stands one step from a kind-one zone: after the first LEFT frame the map is
        // still open, and the second opens the story at chapter 0, scene 1.
        hold(c, LEFT, 1);
        assertNotNull(c.scene);
        hold(c, LEFT, 1);
        assertNull(c.scene);
        assertNotNull(c.dialog);
        assertEquals(0, c.player.chapter);
        assertEquals(1, c.player.scene);
        // Code 9 with jumpTarget and jumpParam 2 returns to map level 2 at spawn 2, where 12
        // frames of walking up open scene 3.
        c.jumpTarget = 2;
        c.jumpParam = 2;
        c.handle((byte) 9);
        hold(c, UP, 12);
        assertNull(c.scene);
        assertNotNull(c.dialog);
        assertEquals(3, c.player.scene);
    }

    @Test
    public void upKeyGateRefusesUntilLevelThenPlaysTheChapter() throws Exception {
        GameCanvas c = map(1, 2);
        // Walking up into the gate below level 2 shows the message and holds y at 130; FIRE clears
        // it.
        hold(c, UP, 15);
        assertTrue(c.messageShown);
        assertTrue(c.message.startsWith("需要2级才能过去"));
        assertEquals(130, c.scene.playerBox.y);
        hit(c, FIRE);
        assertFalse(c.messageShown);
        // At level 2 the same key passes at once and opens chapter 1 in the story.
        c.player.level = 2;
        hold(c, UP, 1);
        assertNull(c.scene);
        assertNotNull(c.dialog);
        assertEquals(1, c.player.chapter);
    }

    @Test
    public void walkInGateKeepsThePlayerOutUntilLevel() throws Exception {
        GameCanvas c = map(2, 1);
        GameScreen s = c.scene;
        // Below level 2 the box stops at x 327 with a message and no warp; at level 2 one frame
        // right sets a warp to level 3.
        hold(c, RIGHT, 4);
        assertTrue(c.messageShown);
        assertTrue(c.message.startsWith("需要2级才能过去"));
        assertEquals(327, s.playerBox.x);
        assertFalse(s.pendingWarp);
        hit(c, FIRE);
        assertFalse(c.messageShown);
        c.player.level = 2;
        hold(c, RIGHT, 1);
        assertTrue(s.pendingWarp);
        assertEquals(3, s.warpTarget);
    }

    @Test
    public void enemiesDrawByDepthAndAreGoneAfterTheirBattle() throws Exception {
        GameCanvas c = map(0, 1);
        GameScreen s = c.scene;
        // With the box at y 148 the enemy draws over the player at (90,140); at 152 the player
        // draws over it there, while the enemy still shows at (104,155).
        at(c, 220, 148);
        frames(c, 2);
        assertEquals(ENEMY, px(c, 90, 140));
        int f = s.zones[0].frame;
        at(c, 220, 152);
        frames(c, 1);
        assertEquals(HERO, px(c, 90, 140));
        assertEquals(ENEMY, px(c, 104, 155));
        // The zone's frame counter advances by one each frame.
        assertEquals(f + 1, s.zones[0].frame);
        at(c, 220, 160);
        // Three frames up from y 160 meet the enemy: the battle opens at stage 0 and the map drops
        // its walking and tile images.
        hold(c, UP, 3);
        assertNotNull(c.battle);
        assertEquals(0, c.stage);
        assertNull(s.walkImage);
        assertNull(s.tileImages);
        // Code 7 returns to the same map object and reloads its images.
        c.handle((byte) 7);
        assertNull(c.battle);
        assertSame(s, c.scene);
        assertNotNull(s.walkImage);
        assertNotNull(s.tileImages[2]);
        // Walking up over the same ground starts no second battle, and the enemy is no longer
        // drawn.
        hold(c, UP, 4);
        assertNull(c.battle);
        assertNotEquals(ENEMY, px(c, 104, 155));
    }

    @Test
    public void onlyFeetBelowTheFrontEdgeStartTheBossBattle() throws Exception {
        GameCanvas c = map(4, 0);
        at(c, 190, 140);
        // Seven frames down take the box from 140 to 154 with no battle; the stage-3 battle opens
        // on the following frame with no key held.
        hold(c, DOWN, 7);
        assertEquals(154, c.scene.playerBox.y);
        assertNull(c.battle);
        frames(c, 1);
        assertNotNull(c.battle);
        assertEquals(3, c.stage);
    }

    @Test
    public void levelsThreeAndFourPlayTrackSixTheOthersTrackOne() throws Exception {
        GameCanvas c = map(3, 0);
        c.player.soundOn = true;
        frames(c, 1);
        // current holds the number of the playing track, and 0 when nothing plays.
        assertEquals(6, c.sound.current);
        c.enterMode(1);
        c.handle((byte) 8);
        frames(c, 1);
        assertEquals(7, c.sound.current);
        // Code 7 back from the battle puts the level's own track on again.
        c.handle((byte) 7);
        frames(c, 1);
        assertEquals("back from battle", 6, c.sound.current);
        int[] levels = {2, 4}, tracks = {1, 6};
        for (int i = 0; i < 2; i++) {
            // Code 9 switches levels in place; level 2 plays track 1 and level 4 plays track 6.
            c.jumpTarget = levels[i];
            c.handle((byte) 9);
            frames(c, 1);
            assertEquals(tracks[i], c.sound.current);
        }
        // Menu entry 2 is the settings; RIGHT on its first line turns the sound off, and two
        // frames later no track plays.
        hit(c, SOFT_RIGHT);
        hit(c, DOWN);
        hit(c, DOWN);
        hit(c, FIRE);
        hit(c, RIGHT);
        assertFalse(c.player.soundOn);
        frames(c, 2);
        assertEquals("sound off: nothing plays", 0, c.sound.current);
    }

    @Test
    public void rightSoftKeyMenuContinuesShowsStatusSettingsAndSaves() throws Exception {
        GameCanvas c = map(0, 0);
        GameScreen s = c.scene;
        hit(c, SOFT_RIGHT);
        // While the menu is open both soft keys get labels and movement keys don't walk: six
        // frames of RIGHT leave x at 12.
        assertTrue(s.menuOpen);
        assertEquals("确认", c.leftSoftKey);
        assertEquals("返回", c.rightSoftKey);
        hold(c, RIGHT, 6);
        assertEquals(12, s.playerBox.x);
        assertEquals(0, s.menuSlide);
        // Entry 0 continues: six frames let the menu close, and the right label clears.
        hit(c, FIRE);
        frames(c, 6);
        assertFalse(s.menuOpen);
        assertEquals("", c.rightSoftKey);
        // Entry 1 toggles the status panel and entry 2 the settings, where DOWN, RIGHT turns
        // vibration off; FIRE closes the settings with the cursor still on entry 2.
        hit(c, SOFT_RIGHT);
        hit(c, DOWN);
        hit(c, FIRE);
        assertTrue(s.statusOpen);
        hit(c, FIRE);
        assertFalse(s.statusOpen);
        hit(c, DOWN);
        hit(c, FIRE);
        assertTrue(s.settingsOpen);
        hit(c, DOWN);
        hit(c, RIGHT);
        assertFalse(c.player.vibrateOn);
        hit(c, FIRE);
        assertFalse(s.settingsOpen);
        assertEquals(2, s.menuCursor);
        // Entry 4 saves the current state, so the gold of 77 set just before is in the store;
        // closing the message leaves the menu open.
        hit(c, DOWN);
        hit(c, DOWN);
        c.player.gold = 77;
        hit(c, FIRE);
        assertEquals("存档完毕", c.message);
        PlayerState saved = new PlayerState();
        assertTrue(saved.load());
        assertEquals(77, saved.gold);
        hit(c, FIRE);
        assertFalse(c.messageShown);
        assertTrue(s.menuOpen);
    }

    @Test
    public void itemsHealButAreRefusedAtFullHp() throws Exception {
        GameCanvas c = map(0, 0);
        GameScreen s = c.scene;
        hit(c, SOFT_RIGHT);
        // Entry 3 opens the inventory; at full hp the first item is refused with a message and its
        // count stays 3.
        for (int i = 0; i < 3; i++) {
            hit(c, DOWN);
        }
        hit(c, FIRE);
        assertTrue(s.inventoryOpen);
        hit(c, FIRE);
        assertTrue(c.message.startsWith("体力已满"));
        assertEquals(3, c.player.items[0]);
        hit(c, FIRE);
        assertFalse(c.messageShown);
        c.player.hp = 50;
        // At hp 50 the first item heals 30 and its stock drops to 2; DOWN, DOWN then uses
        // items[2], taking hp from 80 to 100.
        hit(c, FIRE);
        assertEquals(80, c.player.hp);
        assertEquals(2, c.player.items[0]);
        hit(c, DOWN);
        hit(c, DOWN);
        hit(c, FIRE);
        assertEquals(100, c.player.hp);
        assertEquals(0, c.player.items[2]);
        // With items[2] at 0 the list holds only the two kinds still in stock.
        assertEquals(2, s.itemIndexes.length);
        hit(c, SOFT_RIGHT);
        assertFalse(s.inventoryOpen);
    }

    @Test
    public void exitAsksWhetherToSaveThenLeaves() throws Exception {
        GameCanvas c = map(0, 0);
        // UP from entry 0 wraps to the last entry, exit, which asks whether to save first, with
        // yes on the left soft key and no on the right.
        hit(c, SOFT_RIGHT);
        hit(c, UP);
        hit(c, FIRE);
        assertEquals("退出前是否存档?", c.message);
        assertEquals("是", c.leftSoftKey);
        assertEquals("否", c.rightSoftKey);
        // Declining ends the game and writes nothing, so the store Emu.start cleared stays empty.
        hit(c, SOFT_RIGHT);
        assertFalse(c.running);
        assertFalse(new PlayerState().load());
        c = map(0, 0);
        c.player.gold = 4321;
        hit(c, SOFT_RIGHT);
        hit(c, UP);
        hit(c, FIRE);
        // Accepting saves before leaving, so the gold set just before loads back.
        hit(c, SOFT_LEFT);
        assertFalse(c.running);
        PlayerState saved = new PlayerState();
        assertTrue(saved.load());
        assertEquals(4321, saved.gold);
    }

    @Test
    public void hudShowsHpBarNumbersGoldTicketLevelAndExp() throws Exception {
        GameCanvas c = map(0, 0);
        PlayerState p = c.player;
        p.hp = 50;
        p.exp = 5;
        p.gold = 7;
        p.ticket = 3;
        p.level = 1;
        // One frame draws the HUD from these values; the probes sit on either side of where the
        // red hp fill ends, on digits, on frame edges and on the exp bar.
        frames(c, 1);
        assertEquals(HP, px(c, 85, 20));
        assertEquals(FRAME, px(c, 86, 20));
        assertEquals(FRAME, px(c, 47, 12));
        assertEquals(DIGIT, px(c, 55, 12));
        assertEquals(DIGIT, px(c, 72, 12));
        assertEquals(DIGIT, px(c, 63, 30));
        assertEquals(DIGIT, px(c, 128, 30));
        assertEquals(FRAME, px(c, 120, 30));
        assertEquals(EXP, px(c, 96, 44));
        assertEquals(0xffffff, px(c, 97, 44));
        assertEquals(EXP, px(c, 128, 44));
        // The level number's colour must appear somewhere in the 21-by-21 block starting at
        // (139,5).
        boolean level = false;
        for (int x = 139; x < 160; x++) {
            for (int y = 5; y < 26; y++) {
                level |= px(c, x, y) == 0xf04800;
            }
        }
        assertTrue(level);
    }
}
