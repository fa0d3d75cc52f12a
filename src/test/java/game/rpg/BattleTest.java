/*
 * Drives the battle screen through whole fights on the emulator's canvas and checks its numbers.
 * Each test builds a battle with fight, which starts a fresh game, optionally hands it to a map
 * level, pins the random rolls and opens a battle at a stage. keys and hit then feed input, and
 * until steps frames until a BattleScreen field reaches the expected value. The state codes used
 * throughout are 1 for the command menu, 2 for the item list, 3 for target choice, 8 for defeat, 9
 * for results and 10 for the ending scroll.
 */
package game.rpg;

import static org.junit.Assert.*;

import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BattleTest {
    /** A Random whose nextInt() always answers v: the stage roll and every enemy type roll. */
    static Random fixed(final int v) {
        // Only the no-argument nextInt is overridden, so any other Random method the game calls
        // still draws from an ordinary time-seeded sequence.
        return new Random() {
            public int nextInt() {
                return v;
            }
        };
    }

    /** A new game put on map level (or left in the story when level < 0), then a battle at stage. */
    static GameCanvas fight(int level, int stage, int roll, boolean boss) throws Exception {
        GameCanvas c = Emu.start(false);
        // Set before the battle opens because the flag changes the setup: at stage 1 with roll 4
        // the table below expects two enemies without it and three with it.
        c.player.bossDefeated = boss;
        // A negative level skips the map, so the battle starts from the story, as the ending fight
        // at stage 6 does.
        if (level >= 0) {
            c.nextScene = level;
            c.nextSceneParam = 0;
            c.handle((byte) 7);
        }
        // Installed just before enterMode, after the map hand-over, so the pinned roll is read by
        // the battle's setup.
        c.random = fixed(roll);
        c.enterMode(stage);
        // Code 8 hands control to the battle; the four frames that follow let it reach the command
        // menu, which every case checks as state 1.
        c.handle((byte) 8);
        Emu.frames(c, 4);
        return c;
    }

    static void until(GameCanvas c, BooleanSupplier done) {
        // The condition is checked before each frame, so one already true costs no frame; 3000
        // frames without it fail the test instead of hanging it.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("never reached", i < 3000);
            c.frame();
        }
    }

    static void keys(GameCanvas c, int... codes) {
        for (int k : codes) {
            Emu.hit(c, k);
        }
    }

    static int rgb(Image img) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, 0, 0, 1, 1);
        // Reads only the top-left pixel and drops the alpha byte so it compares with plain 24-bit
        // colours.
        return p[0] & 0xffffff;
    }

    static void kill(BattleUnit e) {
        // Goes through changeHp, the same path a hit takes, whereas other tests write hp to 1 to
        // leave a unit one blow from death.
        e.changeHp(-999);
    }

    /** Attacks the preselected target and runs until the player is home again or poses for victory. */
    static void strike(GameCanvas c) {
        Emu.hit(c, Emu.FIRE);
        // Action 4 with pose 0 is the player standing at home again, as the attack test shows by
        // finding actorX back at homeX; action 7 is the victory pose, reached instead when the
        // strike ends the fight.
        until(c, () -> c.battle.action == 4 && c.battle.pose == 0 || c.battle.action == 7);
    }

    /** Confirms on the last screen: the game must leave. The emulator's context of the MIDlet is then
     *  registered again, so later tests' enemies can still vibrate through Display.getDisplay. */
    static void confirmLeaves(GameCanvas c) {
        Emu.frames(c, 2);
        // Two frames first let the last screen take input; the check before the confirm shows that
        // only the key ends the game.
        assertTrue(c.running);
        Emu.hit(c, Emu.FIRE);
        assertFalse(c.running);
    }

    @Test
    public void startPutsEnemiesBackgroundAndMusicByStage() throws Exception {
        // Enemy counts follow stage, roll and the boss flag: at stage 1 roll 0 gives one enemy,
        // rolls 2 and 4 give two, and roll 4 with the boss already beaten gives three; stage 3
        // always fields three and the story's stage 6 one.
        int[][] cases = {
            // level, stage, roll, boss, enemies
            {0, 0, 0, 0, 1}, {0, 0, 1, 0, 2}, {1, 1, 0, 0, 1}, {1, 1, 2, 0, 2}, {1, 1, 4, 0, 2}, {1, 1, 4, 1, 3},
            {3, 3, 0, 0, 3}, {-1, 6, 0, 0, 1}
        };
        for (int[] k : cases) {
            GameCanvas c = fight(k[0], k[1], k[2], k[3] == 1);
            assertEquals(k[4], c.battle.enemies.length);
            for (BattleUnit e : c.battle.enemies) {
                // Column 0 of ENEMY_STATS is the full hp each enemy starts with.
                assertEquals(GameConfig.ENEMY_STATS[e.type][0], e.hp);
            }
            assertEquals(1, c.battle.state);
            assertTrue(c.sound.isPlaying((byte) 7));
        }
        // The stage-3 fight always lines up types 1, 3 and 2, whatever the roll.
        GameCanvas boss = fight(3, 3, 0, false);
        assertEquals(1, boss.battle.enemies[0].type);
        assertEquals(3, boss.battle.enemies[1].type);
        assertEquals(2, boss.battle.enemies[2].type);
        assertEquals(6, fight(-1, 6, 0, false).battle.enemies[0].type);
        // The background's corner colour differs between these three starts, so the picture is
        // chosen by where the battle begins.
        assertEquals(0x6e965a, rgb(fight(2, 0, 0, false).battle.battleBackground));
        assertEquals(0x646478, rgb(fight(4, 1, 0, false).battle.battleBackground));
        assertEquals(0x503232, rgb(fight(-1, 6, 0, false).battle.battleBackground));
    }

    @Test
    public void menuWrapsAndAttackRunsUpStrikesAndReturns() throws Exception {
        GameCanvas c = fight(0, 0, 0, false);
        BattleScreen b = c.battle;
        // The command list has four entries, 0 to 3: UP from 0 wraps to 3, and DOWN, DOWN, UP from
        // 3 wraps to 0, goes to 1 and comes back to 0.
        keys(c, Emu.UP);
        assertEquals(3, b.selection);
        keys(c, Emu.DOWN, Emu.DOWN, Emu.UP);
        assertEquals(0, b.selection);
        // Entry 0 opens target choice as state 3; the right soft key goes back to the menu without
        // acting.
        keys(c, Emu.FIRE);
        assertEquals(3, b.state);
        keys(c, Emu.SOFT_RIGHT);
        assertEquals(1, b.state);
        keys(c, Emu.FIRE);
        int[] seen = new int[2];
        Emu.hit(c, Emu.FIRE);
        // Records the furthest actorX and the largest effectTimer seen, proving the player ran
        // forward and a hit effect played before the walk home.
        until(c, () -> {
            seen[0] = Math.max(seen[0], b.actorX);
            seen[1] = Math.max(seen[1], b.effectTimer);
            return b.action == 4 && b.pose == 0;
        });
        assertTrue(seen[0] > b.homeX);
        assertTrue(seen[1] > 0);
        assertEquals(b.homeX, b.actorX);
        int[] stats = GameConfig.ENEMY_STATS[0];
        // Damage is the player's attack minus column 1 of the enemy's stats divided by 5, in
        // integer division. In this and the other tests expGained is 2 × (type + 1) of the struck
        // enemy: 2 for type 0, 6 for type 2, 8 for type 3.
        assertEquals(stats[0] - (c.player.attack - stats[1] / 5), b.enemies[0].hp);
        assertEquals(2, b.expGained);
    }

    @Test
    public void targetChoiceSkipsTheDeadAndDamageHasFloorOne() throws Exception {
        GameCanvas c = fight(3, 3, 0, false);
        BattleScreen b = c.battle;
        // Enemy 1 of the 1, 3, 2 line-up dies, so every cursor move below must pass over it.
        kill(b.enemies[1]);
        keys(c, Emu.FIRE);
        // Target choice opens on entry 0, a living enemy; DOWN skips dead enemy 1 to reach 2 and
        // then wraps to 0, and UP wraps back to 2.
        assertEquals(0, b.selection);
        keys(c, Emu.DOWN);
        assertEquals(2, b.selection);
        keys(c, Emu.DOWN);
        assertEquals(0, b.selection);
        keys(c, Emu.UP);
        assertEquals(2, b.selection);
        keys(c, Emu.SOFT_RIGHT);
        kill(b.enemies[0]);
        // With enemy 0 dead too, target choice opens on the first living enemy, 2, instead of 0.
        keys(c, Emu.FIRE);
        assertEquals(2, b.selection);
        // The expected loss of exactly 1 is the damage floor the test is named for, reached with
        // an attack this low.
        c.player.attack = 3;
        strike(c);
        assertEquals(GameConfig.ENEMY_STATS[2][0] - 1, b.enemies[2].hp);
        assertEquals(2 * (2 + 1), b.expGained);
    }

    @Test
    public void guardHandsTurnToLivingEnemiesInOrderThenBackToPlayer() throws Exception {
        // Roll 4 with the boss beaten puts three enemies on the field; killing enemy 1 leaves
        // enemies 0 and 2 to act.
        GameCanvas c = fight(1, 1, 4, true);
        BattleScreen b = c.battle;
        kill(b.enemies[1]);
        c.player.vibrateOn = true;
        int hp = c.player.hp;
        // Column 2 of the type-1 stats minus a fifth of the player's defence is the blow the final
        // hp check expects from each of the two living enemies.
        int damage = GameConfig.ENEMY_STATS[1][2] - c.player.defense / 5;
        StringBuilder order = new StringBuilder();
        int[] shown = new int[1];
        // DOWN then FIRE picks entry 1, guard, which passes the turn to the enemies.
        keys(c, Emu.DOWN, Emu.FIRE);
        until(c, () -> {
            // Appends activeUnit each time it changes; the comparison reads only the last
            // character, which works while unit numbers stay single digits.
            if (order.length() == 0 || order.charAt(order.length() - 1) - '0' != b.activeUnit) {
                order.append(b.activeUnit);
            }
            shown[0] = Math.min(shown[0], b.popupTimer > 0 ? b.damageNumber : 0);
            return b.state == 1;
        });
        // Unit 0 is the player and unit k + 1 is enemy k, so "130" means enemy 0, then enemy 2
        // with dead enemy 1 skipped, then the player again.
        assertEquals("130", order.toString());
        // Damage taken shows as a negative damageNumber while popupTimer runs; the minimum over
        // the run is the biggest hit shown.
        assertEquals(-damage, shown[0]);
        assertEquals(hp - 2 * damage, c.player.hp);
        // When state 1 returns, the enemy that moved to strike must be back on its home x and the
        // menu cursor back on entry 0.
        assertEquals(b.enemies[2].homeX, b.enemies[2].x);
        assertEquals(0, b.selection);
    }

    @Test
    public void itemsHealCappedAtMaxAndBackLeavesTheList() throws Exception {
        GameCanvas c = fight(0, 0, 0, false);
        BattleScreen b = c.battle;
        PlayerState p = c.player;
        p.hp = 50;
        // Entry 2 opens the item list as state 2; FIRE uses the first listed item, taking its
        // count from 3 to 2 and hp from 50 to 80, with the popup showing 30.
        keys(c, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        assertEquals(2, b.state);
        keys(c, Emu.FIRE);
        assertEquals(2, p.items[0]);
        assertEquals(80, p.hp);
        assertTrue(b.popupTimer > 0 && b.damageNumber == 30);
        // A second FIRE in the same visit uses nothing and leaves the count at 2; the list only
        // works again after the enemies act and state 1 returns.
        keys(c, Emu.FIRE);
        assertEquals("one item a visit", 2, p.items[0]);
        until(c, () -> b.state == 1);
        // Back in the menu, DOWN picks the second item; its heal lifts hp to maxHp and no further.
        keys(c, Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.DOWN, Emu.FIRE);
        assertEquals(1, p.items[1]);
        assertEquals(p.maxHp, p.hp);
        until(c, () -> b.state == 1);
        // Opening the list and pressing the right soft key returns to the menu without using
        // anything.
        keys(c, Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.SOFT_RIGHT);
        assertEquals(1, b.state);
    }

    @Test
    public void escapeIsRefusedAtStageThreeToStoryAtSixElseToMap() throws Exception {
        GameCanvas c = fight(3, 3, 0, false);
        // UP from entry 0 wraps to entry 3, escape.
        keys(c, Emu.UP, Emu.FIRE);
        assertTrue(c.messageShown);
        // At stage 3 escape is refused with a message; the confirm that closes it leaves the
        // battle open in the menu.
        assertEquals("不能逃走", c.message);
        keys(c, Emu.FIRE);
        assertFalse(c.messageShown);
        assertEquals(1, c.battle.state);

        c = fight(0, 0, 0, false);
        // From a map the battle closes and the same map object that was kept during the fight is
        // shown again.
        GameScreen map = c.scene;
        keys(c, Emu.UP, Emu.FIRE);
        assertNull(c.battle);
        assertSame(map, c.scene);

        // Escape from the story's stage 6 fight opens the dialog at chapter 0, scene 3 instead.
        c = fight(-1, 6, 0, false);
        keys(c, Emu.UP, Emu.FIRE);
        assertNull(c.battle);
        assertNotNull(c.dialog);
        assertEquals(0, c.player.chapter);
        assertEquals(3, c.player.scene);
    }

    @Test
    public void deathAtZeroHpShowsDefeatThenConfirmLeaves() throws Exception {
        // Roll 1 at stage 0 brings two enemies, and with hp at 3 the guard turn lets their blows
        // end the fight.
        GameCanvas c = fight(0, 0, 1, false);
        BattleScreen b = c.battle;
        c.player.hp = 3;
        keys(c, Emu.DOWN, Emu.FIRE);
        until(c, () -> b.state == 8);
        // hp reads exactly 0, and activeUnit 1 shows that enemy 0 was acting when the defeat state
        // came; track 5 plays on defeat.
        assertEquals(0, c.player.hp);
        assertEquals(1, b.activeUnit);
        assertEquals(13, b.pose);
        assertTrue(c.sound.isPlaying((byte) 5));
        confirmLeaves(c);
    }

    @Test
    public void victoryShowsResultsThenAppliesOneLevelKeepingSurplus() throws Exception {
        GameCanvas c = fight(0, 0, 0, false);
        BattleScreen b = c.battle;
        PlayerState p = c.player;
        // With exp at 29, the 2 points from this one-hp enemy reach 31, which the log reports as a
        // level-up to 2.
        p.exp = 29;
        b.enemies[0].hp = 1;
        keys(c, Emu.FIRE);
        strike(c);
        until(c, () -> b.action == 7 && b.pose > 0);
        assertTrue(c.sound.isPlaying((byte) 4));
        // Victory first plays the pose with track 4, then state 9 lists the results.
        until(c, () -> b.state == 9);
        assertEquals("获得2点经验值", b.logLines.elementAt(0));
        assertEquals("等级上升,现在为2级", b.logLines.elementAt(1));
        // The first confirm only scrolls the log by 12 and applies nothing yet, so exp still reads
        // 29.
        keys(c, Emu.FIRE);
        assertEquals(12, b.logScrollPos);
        assertEquals(29, p.exp);
        // The second confirm applies one level and keeps the surplus: 29 + 2 = 31 minus
        // expForLevel(1), with the level-2 stats taken from Util.
        keys(c, Emu.FIRE);
        assertEquals(2, p.level);
        assertEquals(31 - Util.expForLevel(1), p.exp);
        assertEquals(Util.maxHpForLevel(2), p.maxHp);
        assertEquals(Util.attackForLevel(2), p.attack);
        assertEquals(Util.defenseForLevel(2), p.defense);
        assertNull(c.battle);
        assertNotNull(c.scene);
    }

    @Test
    public void bossVictoryMarksBossBeatenAndPlaysChapterFour() throws Exception {
        GameCanvas c = fight(3, 3, 0, false);
        BattleScreen b = c.battle;
        // Enemies 0 and 2 die first, so striking enemy 1, type 3, ends the fight.
        kill(b.enemies[0]);
        kill(b.enemies[2]);
        b.enemies[1].hp = 1;
        keys(c, Emu.FIRE);
        strike(c);
        until(c, () -> b.state == 9);
        assertEquals(2 * (3 + 1), b.expGained);
        // Only the experience line appears; there is no level-up line.
        assertEquals(1, b.logLines.size());
        // The first FIRE finishes the log and the second leaves; beating the stage-3 enemies sets
        // bossDefeated and plays chapter 4.
        keys(c, Emu.FIRE, Emu.FIRE);
        assertTrue(c.player.bossDefeated);
        assertNull(c.battle);
        assertNotNull(c.dialog);
        assertEquals(4, c.player.chapter);
    }

    @Test
    public void endingVictoryScrollsWholeTextThenCongratulatesAndConfirmLeaves() throws Exception {
        GameCanvas c = fight(-1, 6, 0, false);
        BattleScreen b = c.battle;
        // Stage 6 from the story is the last fight; winning it leads to the ending text.
        b.enemies[0].hp = 1;
        keys(c, Emu.FIRE);
        strike(c);
        until(c, () -> b.state == 9);
        // The two confirms after the results open the ending scroll, state 10, instead of leaving.
        keys(c, Emu.FIRE, Emu.FIRE);
        assertEquals(10, b.state);
        // The text is wrapped at 120 pixels; scrollSteps must equal its line count, and more than
        // four lines make the scroll actually move.
        int lines = Util.wrapText(b.storyText, GameConfig.font, 120, "").size();
        assertEquals(lines, BattleScreen.scrollSteps);
        assertTrue(lines > 4);
        long start = c.frameCount;
        until(c, () -> b.scrollDone);
        // Scrolling takes at least lineHeight frames per line, so the text moves no more than one
        // pixel a frame.
        assertTrue(c.frameCount - start >= lines * GameConfig.lineHeight);
        confirmLeaves(c);
    }
}
