/*
 * Drives the story screen through canvases started by Emu, stepping frames and key hits, then
 * asserts on DialogScreen and PlayerState fields and on buffer pixels. The helpers build on each
 * other: story jumps to a start row and reads it out, read runs frames until the line has typed,
 * walk confirms row after row and records each new chapter:row, and choose moves the cursor and
 * confirms. Many tests set player flags such as chapterFiveSeen or bossDefeated before stepping,
 * because those flags decide which rows play. Most state changes only show after a frame has run,
 * so the order of hit and frame calls matters.
 */
package game.rpg;

import static org.junit.Assert.*;

import org.junit.Test;

/** The story screen (issue 3): its jobs through the canvas, then the rules under them. */
public class StoryTest {
    /**
     * Pixel values the scene and the two characters are expected to draw with. Tests compare them
     * with single buffer pixels and count them over the 176 by 160 area.
     */
    private static final int SCENE1 = 0xff78a05a, CHAR1 = 0xff3c50a0, CHAR2 = 0xffa0463c;

    /** A new game whose story starts at row (0: as a new game starts) and has finished its line. */
    private static GameCanvas story(int row) throws Exception {
        GameCanvas c = Emu.start(false);
        // Row 0 leaves the new game where it starts, with its flags untouched. Any other row
        // clears two event flags first, then takes effect as a jump on the next frame.
        if (row > 0) {
            c.player.eventFourPending = c.player.eventThirteenPending = false;
            c.dialog.pendingScript = row;
        }
        read(c);
        return c;
    }

    /** Frames until the line on show has typed out (a choice row then shows its choices). */
    private static int read(GameCanvas c) {
        // The loop is capped at 60 frames, so a line that never finishes ends it, and so does a
        // dialog that closes. The first test checks that the count equals the line's length.
        int n = 0;
        while (n < 60 && c.dialog != null && !c.dialog.textDone) {
            c.frame();
            n++;
        }
        return n;
    }

    /** Reads on with confirms until choices show or the story is left; the rows passed, "chapter:row". */
    private static String walk(GameCanvas c, int most) {
        // last starts at the current position, so the starting row is never reported.
        String s = "", last = c.player.chapter + ":" + c.player.scriptIndex;
        // Stops after 400 iterations, once most rows are recorded, when the dialog closes, or when
        // choices show.
        for (int i = 0; i < 400 && most > 0 && c.dialog != null && !c.dialog.inChoice; i++) {
            // A finished line is confirmed to move on. An unfinished one gets a plain frame, so no
            // confirm is spent skipping text.
            if (c.dialog.textDone) {
                Emu.hit(c, Emu.FIRE);
            } else {
                c.frame();
            }
            String at = c.player.chapter + ":" + c.player.scriptIndex;
            // A row counts only once no jump is pending and the position differs from the last one
            // recorded.
            if (c.dialog != null && c.dialog.pendingScript == 0 && !at.equals(last)) {
                // For example, passing 0:2 and then 0:7 builds "0:2 0:7", with a space only
                // between entries.
                s += (s.isEmpty() ? "" : " ") + (last = at);
                most--;
            }
        }
        return s;
    }

    /**
     * Moves the cursor down choice times from where it stands, then confirms. This relies on a
     * freshly shown choice starting at 0, as the wrap test shows.
     */
    private static void choose(GameCanvas c, int choice) {
        for (int i = 0; i < choice; i++) {
            Emu.hit(c, Emu.DOWN);
        }
        Emu.hit(c, Emu.FIRE);
    }

    /**
     * Describes the active screen. It reports the story with its chapter and scene while a dialog
     * exists, otherwise a battle with its stage, otherwise the map level and the player's x.
     */
    private static String where(GameCanvas c) {
        if (c.dialog != null) {
            return "story " + c.player.chapter + " scene " + c.player.scene;
        }
        return c.battle != null ? "battle " + c.stage : "map " + c.scene.levelIndex + "@" + c.scene.playerBox.x;
    }

    /**
     * Returns the row that actually played, which differs from row when an event row replaces it.
     */
    private static int go(GameCanvas c, int row) {
        c.dialog.pendingScript = row;
        c.frame();
        return c.player.scriptIndex;
    }

    /**
     * Reads one ARGB pixel at (x, y) from the canvas buffer through a one-element array.
     */
    private static int px(GameCanvas c, int x, int y) {
        int[] p = new int[1];
        c.buffer.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0];
    }

    private static String line(DialogScreen d, int i) {
        return (String) d.wordList.elementAt(i);
    }

    @Test
    public void readingTypesALineAConfirmFinishesItTheNextStepsOn() throws Exception {
        GameCanvas c = Emu.start(false);
        c.player.eventOnePending = c.player.eventTwoPending = false;
        DialogScreen d = c.dialog;
        // Frames run while the scene is still being revealed. With the first two events cleared,
        // typing begins at row 5.
        while (d.bufferReady) {
            c.frame();
        }
        assertEquals(5, c.player.scriptIndex);
        // Two frames type two characters, so the line is not yet done.
        Emu.frames(c, 2);
        assertEquals(2, d.textCharIndex);
        assertFalse(d.textDone);
        // The first confirm completes the line at once. The second moves to row 6, which then
        // types one character per frame.
        Emu.hit(c, Emu.FIRE);
        assertTrue(d.textDone);
        Emu.hit(c, Emu.FIRE);
        int n = read(c);
        assertEquals(6, c.player.scriptIndex);
        assertEquals(line(d, 0).length(), n);
        assertEquals("村子里很安静，路向东通往山路，向西是小镇。", d.currentText);

        // A long Latin name wraps the first row of the chapter chosen next under any font.
        c = story(8);
        d = c.dialog;
        c.player.name = "Alexander Maximilian Montgomery";
        choose(c, 0);
        do {
            c.frame(); // starts the row, then reveals its scene
        } while (d.bufferReady);
        assertEquals("2:1", c.player.chapter + ":" + c.player.scriptIndex);
        assertEquals(line(d, 0).length(), read(c));
        assertTrue(d.wordList.size() > 1);
        // Each confirm after a wrapped line shows the next one, advancing wordStart by one, and
        // that line types out in as many frames as it has characters.
        for (int i = 1; i < d.wordList.size(); i++) {
            Emu.hit(c, Emu.FIRE);
            assertEquals(i, d.wordStart);
            assertEquals(line(d, i).length(), read(c));
        }
        // A confirm after the last wrapped line, plus one frame, moves on to row 2.
        Emu.hit(c, Emu.FIRE);
        c.frame();
        assertEquals(2, c.player.scriptIndex);
    }

    @Test
    public void choicesWrapUpAndDownAndAConfirmRunsTheChosenOne() throws Exception {
        GameCanvas c = story(8);
        DialogScreen d = c.dialog;
        assertArrayEquals(new String[]{"出发", "去小镇", "休息"}, d.choiceLabels);
        // The cursor wraps both ways: up from 0 goes to the last of the three entries, and down
        // from 2 goes back to 0.
        Emu.hit(c, Emu.UP);
        assertEquals(2, d.menuCursor);
        Emu.hit(c, Emu.DOWN);
        assertEquals(0, d.menuCursor);
        // The confirm only selects. The frame after it loads chapter 2 at row 1 and clears
        // chapterTwoPending.
        Emu.hit(c, Emu.FIRE);
        c.frame();
        assertEquals("2:1", c.player.chapter + ":" + c.player.scriptIndex);
        assertFalse(c.player.chapterTwoPending);
        assertEquals("沈浪来到山路。", d.currentText);
    }

    @Test
    public void aContinuedChapterPlaysFromItsFilesToItsEnd() throws Exception {
        PlayerState p = Emu.start(false).player;
        // After saving chapter 4 row 1, a start with true continues there, so the first line shown
        // is chapter 4's.
        p.chapter = 4;
        p.scriptIndex = 1;
        p.save();
        GameCanvas c = Emu.start(true);
        read(c);
        assertEquals("沈浪回到村子。", c.dialog.currentText);
        // Chapter 4 ends after its row 2 and returns to chapter 0 row 1.
        assertEquals("4:2 0:1", walk(c, 2));
        assertEquals("story 0 scene 1", where(c));
    }

    @Test
    public void aNewGameReplacesEventRowsOnceAndTheTownFirstPlaysChapterFive() throws Exception {
        GameCanvas c = Emu.start(false);
        assertEquals("0:1 0:2 0:7 0:4 0:8", walk(c, 99));
        choose(c, 1); // 去小镇
        // The first trip to town plays chapter 5, then goes on from chapter 0 row 9 to the choice
        // on row 18.
        assertEquals("5:1 5:2 0:9 0:10 0:11 0:12 0:13 0:18", walk(c, 99));
        choose(c, 0); // 回村子: a type-5 row
        // On this second pass rows 5 and 6 play as themselves, because their one-time replacements
        // are spent.
        assertEquals("0:19 0:5 0:6 0:7 0:8", walk(c, 99));
        assertEquals("story 0 scene 1", where(c));
    }

    @Test
    public void aSceneRevealsStepByStepInEachStyleAndCharactersStandByTheirSide() throws Exception {
        // per style: a point shown after the first step, and one not yet shown
        int[][] first = {{0, 80, 175, 80}, {175, 80, 0, 80}, {88, 0, 88, 159}, {88, 159, 88, 0}, {88, 80, 0, 80}, {88, 80, 88, 0}};
        // Each of the six styles gets a fresh canvas. The last canvas is kept for the character
        // checks after the loop.
        GameCanvas c = null;
        for (int s = 0; s < 6; s++) {
            c = Emu.start(false);
            c.dialog.randomFrame = (byte) s;
            // transitionStep is static, so it is reset for each new canvas.
            Util.transitionStep = 0;
            int shown = 0;
            // Each of eight frames must show more scene-coloured pixels than the one before. After
            // the eighth, the whole area is scene colour and bufferReady is false.
            for (int step = 1; step <= 8; step++) {
                assertTrue(c.dialog.bufferReady);
                c.frame();
                int[] p = new int[176 * 160];
                c.buffer.getRGB(p, 0, 176, 0, 0, 176, 160);
                int now = 0;
                for (int i = 0; i < p.length; i++) {
                    now += p[i] == SCENE1 ? 1 : 0;
                }
                assertTrue("style " + s, now > shown);
                shown = now;
                // After the first step, the style's first point is already scene colour and its
                // second is not. This pins down where each reveal starts.
                if (step == 1) {
                    assertEquals(SCENE1, px(c, first[s][0], first[s][1]));
                    assertNotEquals(SCENE1, px(c, first[s][2], first[s][3]));
                }
            }
            assertFalse(c.dialog.bufferReady);
            assertEquals(176 * 160, shown);
        }
        // The first line shows character one on the left. After a confirm, character two stands on
        // the right and the left returns to scene colour.
        read(c);
        assertEquals(CHAR1, px(c, 10, 100));
        assertEquals(SCENE1, px(c, 165, 100));
        Emu.hit(c, Emu.FIRE);
        c.frame();
        assertEquals(CHAR2, px(c, 165, 100));
        assertEquals(SCENE1, px(c, 10, 100));
    }

    @Test
    public void theSideMenuSlidesInOffersItsEntriesAndSlidesOut() throws Exception {
        GameCanvas c = story(0);
        DialogScreen d = c.dialog;
        // Fully open, the menu's left edge sits menuLabelWidth minus one in from the right edge. A
        // 176-wide screen with a 40-wide label gives 137.
        int open = GameConfig.screenWidth + 1 - d.menuLabelWidth;
        Emu.hit(c, Emu.SOFT_RIGHT);
        // One frame after the soft key the menu is only partway in. Four more frames bring it to
        // rest.
        c.frame();
        assertTrue(d.menuOpen && d.menuX > open && d.menuX < GameConfig.screenWidth);
        Emu.frames(c, 4);
        assertEquals(open, d.menuX);
        // The second entry shows info, and a confirm closes it. The third opens the sound
        // settings.
        Emu.hit(c, Emu.DOWN);
        Emu.hit(c, Emu.FIRE);
        assertTrue(d.showingInfo);
        Emu.hit(c, Emu.FIRE);
        Emu.hit(c, Emu.DOWN);
        Emu.hit(c, Emu.FIRE);
        assertTrue(d.soundMenuOpen);
        // Right toggles sound, down moves to vibrate, and right toggles that, which leaves both
        // off.
        Emu.hit(c, Emu.RIGHT);
        Emu.hit(c, Emu.DOWN);
        Emu.hit(c, Emu.RIGHT);
        assertFalse(c.player.soundOn || c.player.vibrateOn);
        Emu.hit(c, Emu.FIRE);
        assertFalse(d.soundMenuOpen);
        Emu.hit(c, Emu.DOWN);
        Emu.hit(c, Emu.FIRE);
        assertArrayEquals(new int[]{0, 1, 2}, d.itemIds);
        // Soft right leaves the item list, and the entry below saves. A fresh PlayerState then
        // loads with sound off, which proves the save was written.
        Emu.hit(c, Emu.SOFT_RIGHT);
        Emu.hit(c, Emu.DOWN);
        Emu.hit(c, Emu.FIRE);
        assertEquals("存档完毕", c.message);
        PlayerState saved = new PlayerState();
        assertTrue(saved.load() && !saved.soundOn);
        // After the message is dismissed, the menu slides out within five frames. Reopening it and
        // moving up selects the entry that asks about saving before exit.
        Emu.hit(c, Emu.FIRE);
        Emu.hit(c, Emu.SOFT_RIGHT);
        Emu.frames(c, 5);
        assertFalse(d.menuOpen);
        Emu.hit(c, Emu.SOFT_RIGHT);
        Emu.frames(c, 5);
        Emu.hit(c, Emu.UP);
        Emu.hit(c, Emu.FIRE);
        assertEquals("退出前是否存档?", c.message);
    }

    @Test
    public void mapWarpsOpenAChapterZeroSceneOrPlayAChapterFromRowOne() throws Exception {
        GameCanvas c = story(0);
        // With the town already seen, its warp opens chapter 0 scene 3 instead of playing chapter
        // 5 first.
        c.player.chapterFiveSeen = true;
        int[][] warps = {{2, 2, Emu.UP}, {3, 1, Emu.RIGHT}};
        String[] to = {"0:9 story 0 scene 3", "3:1 story 3 scene 2"};
        for (int i = 0; i < 2; i++) {
            // The old dialog is released and dropped so the new map screen is active. The
            // direction key is then held for at most 40 frames until a warp opens a dialog.
            c.dialog.releaseImages();
            c.dialog = null;
            c.scene = new GameScreen(c, warps[i][0], warps[i][1]);
            c.keyPressed(warps[i][2]);
            for (int n = 0; n < 40 && c.dialog == null; n++) {
                c.frame();
            }
            c.keyReleased(warps[i][2]);
            read(c);
            assertEquals(to[i], c.player.chapter + ":" + c.player.scriptIndex + " " + where(c));
        }
        assertEquals("沈浪来到山谷。", c.dialog.currentText);
    }

    @Test
    public void eventRowsAreReplacedOnceWhileFlaggedAndRow22StartsChapterSix() throws Exception {
        GameCanvas c = Emu.start(false);
        // Row 14, with the town unseen, plays chapter 5 from row 1 and marks the town seen.
        assertEquals(1, go(c, 14));
        assertEquals(5, c.player.chapter);
        assertTrue(c.player.chapterFiveSeen && c.player.eventNinePending);
        c.dialog.loadChapter(0);
        assertEquals(7, go(c, 7)); // row 3 waits for the boss
        // With the boss defeated, each row in from plays its event row in to the first time and
        // itself the second time. For example, row 5 gives 1, then 5.
        c.player.bossDefeated = true;
        int[] from = {5, 6, 7, 8, 14, 15, 16, 17, 18};
        int[] to = {1, 2, 3, 4, 9, 10, 11, 12, 13};
        for (int i = 0; i < from.length; i++) {
            assertEquals(to[i], go(c, from[i]));
            assertEquals(from[i], go(c, from[i]));
        }
        // Row 22 leaves chapter 0 and starts chapter 6 at row 1.
        assertEquals(1, go(c, 22));
        assertEquals(6, c.player.chapter);
    }

    @Test
    public void eachChapterEndLeadsOn() throws Exception {
        // Each chapter is walked from row 1 for up to three rows, then checked for where it lands.
        // Chapters 1 and 4 return to chapter 0, chapter 5 to row 9, chapters 2 and 3 to maps, and
        // chapter 6 to a battle.
        String[] ends = {"1:1 1:2 0:1 story 0 scene 1", "2:1 2:2 map 2@12", "3:1 3:2 map 4@12",
            "4:1 4:2 0:1 story 0 scene 1", "5:1 5:2 0:9 story 0 scene 3", "6:1 6:2 battle 6"};
        for (int n = 1; n <= 6; n++) {
            GameCanvas c = Emu.start(false);
            c.player.chapterFiveSeen = true;
            c.dialog.loadChapter(n);
            c.dialog.pendingScript = 1;
            assertEquals(ends[n - 1], walk(c, 3) + " " + where(c));
            // Only finishing chapter 3 sets chapterThreeDone.
            assertEquals(n == 3, c.player.chapterThreeDone);
        }
    }

    @Test
    public void choiceActionsGoToARowTheMapABattleNothingOrAScene() throws Exception {
        // From the choice on row 18, the first choice goes to row 19 after a frame, the second
        // opens map level 1, and the third starts a battle at stage 6.
        GameCanvas c = story(18);
        choose(c, 0);
        c.frame();
        assertEquals(19, c.player.scriptIndex);
        c = story(18);
        choose(c, 1);
        assertEquals("map 1@12", where(c));
        c = story(18);
        choose(c, 2);
        assertEquals("battle 6", where(c));
        // The third choice on row 8 only closes the choices and stays on row 8. A confirm brings
        // them back, and the second choice then opens scene 3 with row 14 pending.
        c = story(8);
        choose(c, 2);
        c.frame();
        assertFalse(c.dialog.inChoice);
        assertEquals("story 0 scene 1 row 8", where(c) + " row " + c.player.scriptIndex);
        Emu.hit(c, Emu.FIRE);
        assertTrue(c.dialog.inChoice);
        choose(c, 1);
        assertEquals("story 0 scene 3", where(c));
        assertEquals(14, c.dialog.pendingScript);
    }

    @Test
    public void departingGoesToLevelTwoThenFourThenTheChoicesOwnLevel() throws Exception {
        // Departing leads to level 2 at first, to level 4 once chapter 3 is done, and to level 0
        // at x 323 after the boss falls. chapterTwoPending is cleared so chapter 2 does not play
        // instead.
        String[] to = {"map 2@12", "map 4@12", "map 0@323"};
        for (int i = 0; i < 3; i++) {
            GameCanvas c = story(8);
            c.player.chapterTwoPending = false;
            c.player.chapterThreeDone = i > 0;
            c.player.bossDefeated = i > 1;
            choose(c, 0);
            assertEquals(to[i], where(c));
        }
    }

    @Test
    public void textsReplaceTheNameAndCommasAndWrapToTheBoxWidth() throws Exception {
        GameCanvas c = Emu.start(false);
        // The name mixes ASCII commas, a space and long Latin words, so one text tests both comma
        // replacement and wrapping.
        c.player.name = "李寻欢,阿飞 XiaoLiFeiDao,TianXiaDiYi";
        c.dialog.loadChapter(1);
        go(c, 1);
        DialogScreen d = c.dialog;
        String all = "";
        for (int i = 0; i < d.wordList.size(); i++) {
            String l = line(d, i);
            all += l;
            // No line may be wider than 150 pixels. A line that does not end in a space must be
            // full, so adding the next line's first character would pass 150.
            assertTrue(l, GameConfig.font.stringWidth(l) <= 150);
            if (i + 1 < d.wordList.size() && !l.endsWith(" ")) {
                assertTrue(l, GameConfig.font.stringWidth(l + line(d, i + 1).charAt(0)) > 150);
            }
        }
        assertEquals("李寻欢，阿飞 XiaoLiFeiDao，TianXiaDiYi来到山洞。", all);
        // The first line breaks after the space, before the long Latin word that would not fit.
        assertEquals("李寻欢，阿飞 ", line(d, 0));
    }

    @Test
    public void itemsHealOnlyBelowFullHpAndAnEmptiedItemLeavesTheList() throws Exception {
        GameCanvas c = story(0);
        DialogScreen d = c.dialog;
        c.hideNotify(); // opens the menu at once
        // Three downs and a confirm open the items. Using the first one at full hp only shows a
        // message and keeps all three.
        for (int i = 0; i < 3; i++) {
            Emu.hit(c, Emu.DOWN);
        }
        Emu.hit(c, Emu.FIRE);
        Emu.hit(c, Emu.FIRE); // full hp
        assertEquals("体力已满,不需要再加了", c.message);
        assertEquals(3, c.player.items[0]);
        // This confirm dismisses the message.
        Emu.hit(c, Emu.FIRE);
        assertFalse(c.messageShown);
        // At hp 10 the item heals 30, up to 40, and one is used up.
        c.player.hp = 10;
        Emu.hit(c, Emu.FIRE);
        assertEquals(40, c.player.hp);
        assertEquals(2, c.player.items[0]);
        // Using another item fills hp to maxHp and empties it, so its id leaves the list.
        Emu.hit(c, Emu.UP);
        Emu.hit(c, Emu.FIRE);
        assertEquals(c.player.maxHp, c.player.hp);
        assertArrayEquals(new int[]{0, 1}, d.itemIds);
    }
}
