/*
 * Runs one turn-based fight between the player and one to three enemies. The caller calls run()
 * each frame: it keeps the background music going, paints, and (unless a fade is running) calls
 * update(), whose byte result says whether to stay (1) or hand over (2, 3 or 7). A numeric state
 * picks the input handling and the overlay drawn: command menu, item list, target pick, retreat,
 * attack, enemy round, defeat, experience log or ending scroll. Separately, an action row from
 * ACTION_FRAMES steps the player's pose every three updates. updatePlayerAttack drives the
 * player's attack, BattleUnit drives the enemies, and nextActor passes the turn between them.
 */
package game.rpg;

import java.util.Vector;

import javax.microedition.lcdui.Image;

// ============================================================
// BattleScreen —— 回合制战斗界面
// ============================================================
public class BattleScreen {

    /** 我方动作枚举（ACTION_FRAMES 的下标） */
    static final byte STATE_IDLE_POSE = 0;
    /**
     * Action codes pick a row of ACTION_FRAMES. In the code below, 0 holds pose 4 while the player
     * approaches, 2 is the strike, 3 and 4 recoil and walk back, 6 is death and 7 is victory.
     */
    static final byte POSE_STEP = 1;
    static final byte POSE_ATTACK = 2;
    static final byte POSE_HURT = 3;
    static final byte POSE_GUARD = 4;
    static final byte POSE_SKILL = 5;
    static final byte POSE_DEAD = 6;
    static final byte POSE_VICTORY = 7;

    /** 我方尺寸 */
    static final byte PLAYER_SIZE[] = {55, 52};
    /**
     * Death frames are smaller than normal poses, so drawPlayer uses this size both for the source
     * strip step and for the bottom-centre anchor offset.
     */
    static final byte DEATH_SIZE[] = {37, 33};
    /** 每个动作依次播放的姿态帧（-1 表示动作结束） */
    static final byte[][] ACTION_FRAMES = {
        {4},
        {4, 5, 6, 7, 0},
        {4, 5, 6, 7, 0},
        {0, 3, 2, 1, -1},
        {-1, 1, 2, 3, 0},
        {9, 10},
        {11, 11, 12, 12, 13, 13, 13, 13, -1},
        {0, 14, 15, 16, 17, 18}
    };
    static final byte EFFECT_FRAME_COUNT = 3;
    /**
     * Screen position used when an enemy stands alone or in the centre of a trio.
     */
    static final int ENEMY_HOME[] = {103, 111};
    /**
     * Two x,y pairs for the flanking enemies when there are two or three of them.
     */
    static final int ENEMY_PAIR_HOMES[] = {99,  89, 140, 114};
    /**
     * One frame of the sword_flash strip; paint steps across the strip in units of FLASH_WIDTH.
     */
    static final byte FLASH_HEIGHT = 25;
    static final byte FLASH_WIDTH = 37;

    /**
     * Each command menu entry sits this many pixels right of and below the previous one, giving
     * the diagonal stack drawn in paint.
     */
    static final int MENU_STEP_X = 7;
    static final int MENU_STEP_Y = 15;
    static final int LIST_ROW_HEIGHT = 23;

    static final String MENU_LABELS[] = {"攻击", "防御", "道具", "撤退"};

    static final int PANEL_X = 62;
    static final int MENU_X = 66;
    static final int MENU_Y = 54;
    /** 我方原点 */
    static final int PLAYER_HOME[] = {
        41, 180
    };

    /** 战斗状态枚举 */
    static final byte STATE_DOWN = 5;
    static final byte STATE_ESCAPE = 7;
    static final byte STATE_ENEMY_TURN = 6;
    static final byte STATE_LOSE = 8;
    static final byte STATE_ROUND_OVER = 10;
    static final byte STATE_IDLE = 0;
    static final byte STATE_ITEM_MENU = 4;
    static final byte STATE_COMMAND = 1;
    static final byte STATE_TARGET = 3;
    static final byte STATE_SELECT = 2;
    static final byte STATE_EXP = 9;

    String storyText;
    /** 当前动作 */
    byte action;
    /** 当前动作播放到的帧序号 */
    byte actionFrame;
    /**
     * Index into enemies chosen on the target list; updatePlayerAttack runs toward, strikes and
     * damages this unit.
     */
    int targetEnemy;
    byte[] turnOrder;
    /** 当前姿态帧 */
    byte pose;
    /** 主动出击单位（0=我方  1..N=敌方N） */
    byte activeUnit;
    /** 姿态持续计时 */
    byte poseTimer;
    /**
     * Built by createEnemies and never shrunk. Dead units stay in place and are skipped when
     * drawing, updating and targeting, and nextActor skips units whose hp is zero or below.
     */
    BattleUnit[] enemies;
    /** 剑光特效计时（>0 时绘制） */
    byte effectTimer;
    /** 剑光特效坐标 */
    int effectX, effectY;
    /**
     * Counts paints during the ending scroll; the text moves only on even counts.
     */
    int scrollTick;
    /** 本场获得的经验值 */
    int expGained;
    /** 战利品道具（-1=无） */
    int rewardItem;
    int goldGained;
    /**
     * Signed amount last passed to changeHp; drawPlayer shows it with a plus or minus sign and
     * picks its colour from the sign.
     */
    int damageNumber;
    /** 我方血量变化数字的显示计时 */
    byte popupTimer;

    // ── 图像资源 ──
    Image[] playerSprites;
    Image[] effectFrames = new Image[EFFECT_FRAME_COUNT];
    Image selArrow;
    Image battleBackground;
    Image optionFrame;
    Image optionFrameGray;
    Image phyFrame;
    Image swordFlash;

    /** 敌方回合进行中 */
    boolean enemyRoundActive;
    /**
     * Set once the ending text has scrolled past its window; paint then shows the closing panel
     * instead.
     */
    boolean scrollDone;
    /** 道具菜单可用道具快照 */
    int[] availableItems;
    /** 通关文字的行数 */
    static int scrollSteps;
    String pendingTitle;
    /** 通关文字的当前 Y 坐标 */
    int scrollY;
    /**
     * Shared game object that owns the player, input, sound, graphics and mode switching; this
     * screen reads and writes its fields directly.
     */
    GameCanvas game;
    /**
     * Resting spot the player is put back on after an attack's recoil ends.
     */
    int homeX;
    int homeY;
    /** 结算浮窗的文字行 */
    Vector logLines;
    /** 结算浮窗已显示的进度（每行 6 帧） */
    int logScrollPos;
    int selection = 0;
    byte reserved;
    /**
     * Current battle state as a bare number. Only setState assigns it, and setState also loads
     * sprites, builds the item list, starts the enemy round or fills the log, so new states should
     * go through it.
     */
    int state;
    /**
     * Bottom-centre anchor of the player sprite; updatePlayerAttack and the retreat slide move it,
     * and the damage popup follows it.
     */
    int actorX;
    int actorY;

    /**
     * Images load before enemies are created, and the command menu opens last. scrollY starts with
     * the first line centred in the 80-pixel ending panel. The static scrollSteps holds the
     * story's wrapped line count at width 120, which paint uses to tell when the scroll has passed
     * all lines.
     */
    public BattleScreen(GameCanvas game) {
        rewardItem = -1;
        logLines = new Vector<>();
        scrollTick = 0;
        scrollY = (GameConfig.screenHeight - 80 >> 1) + (80 - GameConfig.lineHeight) / 2;
        scrollDone = false;
        this.game = game;
        loadImages();
        createEnemies();
        homeX = actorX = PLAYER_HOME[0];
        homeY = actorY = PLAYER_HOME[1];
        pose = 0;
        setState((byte) 1);
        storyText = "\u5175\u5668\u4ea4\u63a5\u58f0\u4e0d\u7edd\u4e8e\u8033\uff0c\u573a\u4e2d\u53ea\u6709\u4e8c\u56e2\u8eab\u5f71\u4e92\u76f8\u4ea4\u9519\u7740\uff0c\u65f6\u800c\u5206\u5f00\u3001\u65f6\u800c\u80f6\u7740\u3002\u5c31\u5728\u5feb\u8981\u5206\u4e0d\u6e05\u53cc\u65b9\u7684\u65f6\u5019\uff0c\u4e24\u4e2a\u8eab\u5f71\u500f\u7136\u5206\u5f00\u4e86\uff0c\u4e24\u4eba\u90fd\u9762\u65e0\u8868\u60c5\u7684\u770b\u7740\u5bf9\u65b9\uff0c\u4e00\u5207\u4eff\u4f5b\u90fd\u9759\u6b62\u4e86\u3002\u6c88\u6d6a\u7684\u8138\u4e0a\u548c\u8eab\u4e0a\u591a\u4e86\u51e0\u5904\u4f24\u75d5\uff0c\u800c\u90a3\u65e5\u672c\u6d6a\u4eba\u8138\u4e0a\u6e10\u6e10\u9732\u51fa\u4e86\u72de\u7b11\uff0c\u4ed6\u521a\u5f85\u5f00\u53e3\uff0c\u7a81\u7136\u4e00\u9635\u6df1\u5165\u5fc3\u9aa8\u7684\u75bc\u75db\u4ee4\u4ed6\u6b64\u523b\u7684\u8868\u60c5\u5145\u6ee1\u4e86\u8be1\u5f02\u7684\u611f\u89c9\uff0c\u4ed6\u5c31\u8fd9\u6837\u5012\u4e0b\u4e86\uff0c\u5e26\u7740\u50f5\u786c\u7684\u7b11\u5bb9\u548c\u5145\u6ee1\u4e86\u6050\u60e7\u7684\u773c\u795e\u5012\u4e0b\u4e86\uff0c\u4ed6\u5df2\u7ecf\u65e0\u6cd5\u518d\u5938\u8000\u81ea\u5df1\u7684\u529f\u592b\u4e86\uff0c\u7559\u7ed9\u4ed6\u7684\u53ea\u6709\u65e0\u5c3d\u7684\u6094\u6068\u548c\u5931\u8d25\u3002\u65e5\u672c\u6d6a\u4eba\u7684\u5012\u4e0b\uff0c\u4e3a\u8fd9\u573a\u51b3\u6597\u5212\u4e0a\u4e86\u4f11\u6b62\u7b26\u3002\u6c88\u6d6a\u4e0d\u4ec5\u8bc1\u660e\u4e86\u81ea\u5df1\u7684\u5b9e\u529b\uff0c\u540c\u65f6\u4e5f\u544a\u8bc9\u4e86\u6240\u6709\u8f7b\u89c6\u4e2d\u56fd\u7684\u4eba\uff0c\u5982\u679c\u4ed6\u4eec\u4ecd\u7136\u4e00\u610f\u5b64\u884c\u7684\u8bdd\uff0c\u8fd9\u4e2a\u65e5\u672c\u6d6a\u4eba\u7684\u6b7b\u5c31\u662f\u4ed6\u4eec\u7684\u4e0b\u573a\u3002";
        scrollSteps = Util.wrapText(storyText, GameConfig.font, 120, "").size();
    }

    public void setAction(byte newAction) {
        // The victory and death sheets are loaded before their first frame shows. The timer starts
        // at 3 so the next update shows the row's first entry.
        if (newAction == 7) {
            loadPlayerSprite(4);
        } else if (newAction == 6) {
            loadPlayerSprite(3);
        }
        action = newAction;
        poseTimer = 3;
        actionFrame = 0;
    }

    public void setPose(byte newPose) {
        pose = newPose;
    }

    /** 我方血量变化，限制在 0..上限 并显示数字 */
    public void changeHp(int amount) {
        game.player.hp += amount;
        if (game.player.hp <= 0) {
            game.player.hp = 0;
        } else if (game.player.hp > game.player.maxHp) {
            game.player.hp = game.player.maxHp;
        }
        // A popupTimer of 1 starts the number popup. update counts it up to 9, so the number rises
        // for eight updates, and only then is death or the return from the item menu decided.
        popupTimer = 1;
        this.damageNumber = amount;
    }

    /** 轮到下一个存活的单位行动，一轮结束后回到我方 */
    public void nextActor() {
        // Scans forward from the current unit, wrapping past the last enemy to 0 (the player) and
        // ending the enemy round on the wrap. Units with hp zero or below are skipped. Example
        // with three enemies, active 1 and enemy 2 dead: next goes 2 (skipped), then 3, which is
        // chosen.
        byte next = activeUnit;
        do {
            next++;
            if (next > enemies.length) {
                next = 0;
                enemyRoundActive = false;
            }
        } while (next > 0 && enemies[next - 1].hp <= 0);
        // Nothing changes if the scan lands on the same unit or the player is dead, so a defeat in
        // progress isn't replaced by a new turn.
        if (activeUnit != next && game.player.hp > 0) {
            activeUnit = next;
            if (next == 0) {
                setState((byte) 1);
            } else {
                enemies[next - 1].setState((byte) 5);
            }
        }
    }

    public void setState(byte newState) {
        // Every state change resets the cursor, so menus and lists always open on their first
        // entry.
        selection = 0;
        state = newState;
        // State 6 loads sheet 2, used by drawPlayer's shaking draw. If no enemy round is running,
        // the state drops to 0 at once, the round flag is raised, and nextActor hands the turn to
        // the first living enemy.
        if (state == 6) {
            loadPlayerSprite(2);
            if (!enemyRoundActive) {
                state = 0;
                enemyRoundActive = true;
                nextActor();
            }
        } else {
            if (state == 3) {
                // 跳过已死亡的敌人
                while (enemies[selection].dead) {
                    selection = (selection + 1) % enemies.length;
                }
                return;
            }
            if (state == 2) {
                // Snapshots the indices of the 16 item slots that hold a non-zero count. Example:
                // counts only in slots 0 and 5 give availableItems {0, 5}. The list is not rebuilt
                // while the menu stays open.
                int count = 0;
                for (int i = 0; i < 16; i++) {
                    if (game.player.items[i] != 0) {
                        count++;
                    }
                }
                availableItems = new int[count];
                int index = 0;
                for (int i = 0; i < 16; i++) {
                    if (game.player.items[i] != 0) {
                        availableItems[index] = i;
                        index++;
                    }
                }
                return;
            }
            if (state == 9) {
                // At level 99 the experience shown and later applied is zero. The level-up line is
                // added only when the current plus gained experience reaches the requirement for
                // the current level.
                if (game.player.level == 99) {
                    expGained = 0;
                }
                logLines.addElement(new StringBuffer().append("\u83b7\u5f97").append(expGained).append("\u70b9\u7ecf\u9a8c\u503c")
                        .toString());
                if (game.player.exp + expGained >= Util.expForLevel(game.player.level)) {
                    logLines.addElement(new StringBuffer().append("\u7b49\u7ea7\u4e0a\u5347,\u73b0\u5728\u4e3a")
                            .append(game.player.level + 1).append("\u7ea7").toString());
                }
                for (int i = 0; i < enemies.length; i++) {
                    goldGained += 0;
                }
                if (game.random.nextInt() % 2 == 0) {
                    rewardItem = -1;
                }
                return;
            }
            // Attack poses 4 to 8 live on sheet 1; states 7 and 8 need the death sheet in slot 3.
            if (state == 5) {
                loadPlayerSprite(1);
            } else if (state == 7 || state == 8) {
                loadPlayerSprite(3);
            }
        }
    }

    /** 释放除基础姿态外的我方图像 */
    private void releaseExtraSprites() {
        // Slot 0 holds the base poses and is never cleared here; slots 1 to 4 are dropped so
        // loadPlayerSprite can keep only one extra sheet in memory.
        if (playerSprites != null) {
            for (int i = 1; i < playerSprites.length; i++) {
                playerSprites[i] = null;
            }
        }
        System.gc();
    }

    /**
     * Drops the shared images, the player sheets and the effect frames, then has each enemy
     * release its own resources before clearing the array.
     */
    public void release() {
        selArrow = null;
        optionFrame = null;
        optionFrameGray = null;
        phyFrame = null;
        battleBackground = null;
        if (playerSprites != null) {
            for (int i = 0; i < playerSprites.length; i++) {
                playerSprites[i] = null;
            }
        }
        if (effectFrames != null) {
            for (int i = 0; i < effectFrames.length; i++) {
                effectFrames[i] = null;
            }
        }
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                enemies[i].release();
                enemies[i] = null;
            }
        }
        System.gc();
    }

    /** 每帧逻辑：1=继续战斗  2/3/7=交由调用方切换画面 */
    public byte update() {
        // While a game message is up, the fight is frozen; one of the confirm masks (131072, 4096
        // or 32) clears the soft key labels and closes the message.
        if (game.messageShown) {
            if (game.pressed(131072, true) || game.pressed(4096, true) || game.pressed(32, true)) {
                game.setSoftKeys("", "");
                game.messageShown = false;
            }
            return 1;
        }
        // Plays sound 4 on every update while the victory action shows its first entry, pose 0.
        if (action == 7 && pose == 0) {
            game.sound.play((byte) 4);
        }
        // Once the popup finishes, a surviving player leaves the item menu for the command menu. A
        // player at zero hp starts the death action, freezes the state at 0 and plays sound 5.
        if (popupTimer > 0) {
            popupTimer++;
            if (popupTimer == 9) {
                popupTimer = 0;
                if (game.player.hp > 0) {
                    if (state == 2) {
                        setState((byte) 1);
                    }
                } else {
                    setAction((byte) 6);
                    setState((byte) 0);
                    game.sound.play((byte) 5);
                }
            }
        }
        // Each entry of the current row shows for three updates. Example: action 2's row {4, 5, 6,
        // 7, 0} shows pose 4 on the tick poseTimer is 3, moves to the next entry when the timer
        // hits 0, and stops on pose 0 after 15 ticks. The last entry stays set because the timer
        // is not reset there.
        if (poseTimer > 0) {
            if (poseTimer == 3) {
                setPose(ACTION_FRAMES[action][actionFrame]);
            }
            poseTimer--;
            if (poseTimer == 0 && actionFrame < ACTION_FRAMES[action].length - 1) {
                actionFrame++;
                poseTimer = 3;
            }
        }
        // The death row ends on -1; that is swapped for the last death frame 13, which stays on
        // screen while the defeat state takes over.
        if (action == 6 && pose == -1) {
            pose = 13;
            setState((byte) 8);
        }
        switch (state) {
            case 1:
                // Command menu: masks 1024 or 4 move the cursor back, masks 16384 or 256 move it
                // forward, and both wrap over the four entries. Confirm picks an entry.
                if (!game.pressed(1024, true) && !game.pressed(4, true)) {
                    if (!game.pressed(16384, true) && !game.pressed(256, true)) {
                        if (!game.pressed(131072, true) && !game.pressed(4096, true) && !game.pressed(32, true)) {
                            break;
                        }
                        // Entry 0 opens the target list, 1 guards (state 6, handing the turn to
                        // the enemies), 2 opens the items, and 3 retreats.
                        if (selection == 0) {
                            setState((byte) 3);
                            break;
                        }
                        if (selection == 1) {
                            setState((byte) 6);
                            break;
                        }
                        if (selection == 2) {
                            setState((byte) 2);
                            break;
                        }
                        if (selection == 3) {
                            // On stage 3 retreat is refused with a message box and the menu stays
                            // open.
                            if (game.stage == 3) {
                                game.messageShown = true;
                                game.message = "\u4e0d\u80fd\u9003\u8d70";
                                game.setSoftKeys("\u786e\u5b9a", "");
                                return 1;
                            }
                            // State 4 makes drawPlayer slide the player away to the left. Stage 6
                            // hands over with nextMode 4 and warpTarget 3; other stages return
                            // 7.
                            setState((byte) 4);
                            if (game.stage == 6) {
                                game.nextMode = 4;
                                game.warpTarget = 3;
                                return 3;
                            }
                            return 7;
                        }
                        break;
                    }
                    selection = (selection + 1) % MENU_LABELS.length;
                    break;
                }
                selection = (selection - 1 + MENU_LABELS.length) % MENU_LABELS.length;
                break;
            case 2:
                // Item list: the same up and down masks move the cursor with wrap, and mask 262144
                // goes back to the command menu. The length checks keep the modulo from dividing
                // by zero when nothing is held.
                if (!game.pressed(1024, true) && !game.pressed(4, true)) {
                    if (!game.pressed(16384, true) && !game.pressed(256, true)) {
                        if (!game.pressed(131072, true) && !game.pressed(4096, true) && !game.pressed(32, true)) {
                            if (game.pressed(262144, true)) {
                                setState((byte) 1);
                            }
                            break;
                        }
                        // 只有前三种道具可在战斗中使用
                        // One item a visit: confirms wait until the number has shown and the menu closed.
                        if (popupTimer == 0 && availableItems.length > 0 && availableItems[selection] >= 0 && availableItems[selection] <= 2) {
                            game.player.items[availableItems[selection]] = game.player.items[availableItems[selection]] - 1;
                            changeHp(GameConfig.itemEffects[availableItems[selection]][1]);
                        }
                        break;
                    }
                    if (availableItems.length > 0) {
                        selection = (selection + 1) % availableItems.length;
                    }
                    break;
                }
                if (availableItems.length > 0) {
                    selection = (selection - 1 + availableItems.length) % availableItems.length;
                }
                break;
            case 3:
                // Target list: the up and left masks move back and the down and right masks move
                // forward, both wrapping and skipping dead enemies.
                if (!game.pressed(1024, true) && !game.pressed(4, true) && !game.pressed(2048, true) && !game.pressed(16, true)) {
                    if (!game.pressed(16384, true) && !game.pressed(256, true) && !game.pressed(8192, true) && !game.pressed(64, true)) {
                        if (!game.pressed(131072, true) && !game.pressed(4096, true) && !game.pressed(32, true)) {
                            if (game.pressed(262144, true)) {
                                setState((byte) 1);
                            }
                            break;
                        }
                        // Confirm records the target, holds pose 4 through action 0 and enters
                        // state 5, where updatePlayerAttack runs the approach.
                        setAction((byte) 0);
                        targetEnemy = selection;
                        setState((byte) 5);
                        break;
                    }
                    do {
                        selection = (selection + 1) % enemies.length;
                    } while (enemies[selection].dead);
                    break;
                }
                do {
                    selection = (selection - 1 + enemies.length) % enemies.length;
                } while (enemies[selection].dead);
                break;
            case 8:
                // On defeat, confirm clears the game's scene and returns 2 to the caller.
                if (!game.pressed(131072, true) && !game.pressed(4096, true) && !game.pressed(32, true)) {
                    break;
                }
                game.scene = null;
                return 2;
            case 9:
                if (!game.pressed(131072, true) && !game.pressed(4096, true) && !game.pressed(32, true)) {
                    break;
                }
                // While the log is still revealing lines, confirm only jumps to the full text. A
                // confirm after that applies the rewards. Example: level 5 with exp 40, gained 15
                // and a requirement of 50 gives exp 5 and level 6, with max hp, attack and defense
                // recomputed for level 6.
                if (logScrollPos >= logLines.size() * 6) {
                    game.player.exp += expGained;
                    // An if, not a loop, so at most one level is gained per battle and any surplus
                    // stays as exp.
                    if (game.player.exp >= Util.expForLevel(game.player.level)) {
                        game.player.exp -= Util.expForLevel(game.player.level);
                        game.player.level++;
                        game.player.maxHp = Util.maxHpForLevel(game.player.level);
                        game.player.attack = Util.attackForLevel(game.player.level);
                        game.player.defense = Util.defenseForLevel(game.player.level);
                    }
                    game.player.gold += goldGained;
                    if (rewardItem != -1) {
                        game.player.items[rewardItem] = game.player.items[rewardItem] + 1;
                    }
                    // Stage 3 marks the boss beaten and hands over with nextMode 5 and warpTarget
                    // 4. Stage 6 moves on to the ending scroll. Other stages return 7.
                    if (game.stage == 3) {
                        game.player.bossDefeated = true;
                        game.nextMode = 5;
                        game.warpTarget = 4;
                        game.scene = null;
                        System.gc();
                        return 3;
                    }
                    if (game.stage == 6) {
                        setState((byte) 10);
                        return 1;
                    }
                    return 7;
                }
                // 按键时直接显示全部文字
                logScrollPos = logLines.size() * 6;
                break;
            case 10:
                // Confirm is taken at any time during the ending, even mid-scroll; the clip is
                // reset to the full screen before handing back with 2.
                if (!game.pressed(131072, true) && !game.pressed(4096, true) && !game.pressed(32, true)) {
                    break;
                }
                game.scene = null;
                game.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                return 2;
            default:
                break;
        }
        // Living enemies animate every update whatever the state. Then the active unit acts: the
        // player only while attacking in state 5, or the active enemy if it is alive.
        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].dead) {
                enemies[i].update();
            }
        }
        if (activeUnit == 0) {
            if (state == 5) {
                updatePlayerAttack();
            }
        } else if (!enemies[activeUnit - 1].dead) {
            enemies[activeUnit - 1].act();
        }
        return 1;
    }

    /** 我方攻击：冲向目标、出刀、结算伤害、返回原点 */
    private void updatePlayerAttack() {
        // Approach: the point 13 px left of and 7 px below the target is found, and the Manhattan
        // distance to it is split across the axes at 14 px per update. Example: from (41,180)
        // toward (103,111), the point is (90,118) and the distance is 111, so x gains 14*49/111 =
        // 6 and y changes by 14*-62/111 = -7. Steps happen only rightward and upward, and are
        // clamped so they don't overshoot. The strike starts when the distance reaches 0.
        if (action == 0 && pose == 4) {
            int targetX = enemies[targetEnemy].x - 13;
            int targetY = enemies[targetEnemy].y + 7;
            int distance = Math.abs(targetY - actorY) + Math.abs(targetX - actorX);
            if (distance == 0) {
                setAction((byte) 2);
            } else {
                int speed = 14;
                if (targetX > actorX) {
                    actorX += speed * (targetX - actorX) / distance;
                    if (targetX < actorX) {
                        actorX = targetX;
                    }
                }
                if (targetY < actorY) {
                    actorY += speed * (targetY - actorY) / distance;
                    if (targetY > actorY) {
                        actorY = targetY;
                    }
                }
            }
        } else if (action != 1 && action != 2) {
            // The recoil row ends on -1. The player then jumps home and plays the return row.
            if (action == 3 && pose == -1) {
                setAction((byte) 4);
                actorX = homeX;
                actorY = homeY;
            } else {
                // The return row ends on pose 0. If every enemy is dead, victory starts; otherwise
                // the turn passes on through nextActor.
                if (action == 4 && pose == 0) {
                    pose = 0;
                    boolean allDead = true;
                    for (int i = 0; i < enemies.length; i++) {
                        if (!enemies[i].dead) {
                            allDead = false;
                            break;
                        }
                    }
                    if (allDead) {
                        setAction((byte) 7);
                        return;
                    }
                    nextActor();
                    return;
                }
                // Pose 18 is the last victory entry, so the experience log opens once it shows.
                if (action == 7 && pose == 18) {
                    setState((byte) 9);
                }
            }
        } else if (poseTimer == 2 && pose == 5) {
            enemies[targetEnemy].setState((byte) 7);
        } else if (pose == 0) {
            // Damage is attack minus one fifth of the enemy type's second stat, never below 1.
            // Example: attack 20 against a stat of 50 deals 20 - 10 = 10. A surviving target goes
            // back to its state 0.
            enemies[targetEnemy].changeHp(-Math.max(1, game.player.attack - GameConfig.ENEMY_STATS[enemies[targetEnemy].type][1] / 5));
            if (enemies[targetEnemy].hp > 0) {
                enemies[targetEnemy].setState((byte) 0);
            }
            // Each landed hit adds 2*(type+1) experience, so a type 2 enemy adds 6 per hit whether
            // or not it dies.
            expGained += 2 * (enemies[targetEnemy].type + 1);
            setAction((byte) 3);
        }
    }

    /** 按关卡生成敌人及行动顺序 */
    public void createEnemies() {
        // Below stage 2, roll is 1 to 2 on stage 0 and 1 to 5 on stage 1. A roll of 1 gives one
        // enemy in the centre, a roll of 5 after the boss is beaten gives three, and anything else
        // gives two. Each enemy type is the stage minus a random 0..stage, so it ranges from 0 up
        // to the stage number.
        if (game.stage < 2) {
            int roll = Math.abs(game.random.nextInt()) % (2 + game.stage * 3) + 1;
            if (roll == 1) {
                turnOrder = new byte[]{0, 1};
                enemies = new BattleUnit[1];
                enemies[0] = new BattleUnit(this, game.stage - Math.abs(game.random.nextInt()) % (game.stage + 1), ENEMY_HOME[0], ENEMY_HOME[1]);
            } else if (roll == 5 && game.player.bossDefeated) {
                // In a trio, index 1 takes the centre and indices 0 and 2 take the flanking spots.
                enemies = new BattleUnit[3];
                turnOrder = new byte[]{0, 2, 1, 3};
                enemies[1] = new BattleUnit(this, game.stage - Math.abs(game.random.nextInt()) % (game.stage + 1), ENEMY_HOME[0], ENEMY_HOME[1]);
                enemies[0] = new BattleUnit(this, game.stage - Math.abs(game.random.nextInt()) % (game.stage + 1), ENEMY_PAIR_HOMES[0], ENEMY_PAIR_HOMES[1]);
                enemies[2] = new BattleUnit(this, game.stage - Math.abs(game.random.nextInt()) % (game.stage + 1), ENEMY_PAIR_HOMES[2], ENEMY_PAIR_HOMES[3]);
            } else {
                turnOrder = new byte[]{0, 1, 2};
                enemies = new BattleUnit[2];
                enemies[0] = new BattleUnit(this, game.stage - Math.abs(game.random.nextInt()) % (game.stage + 1), ENEMY_PAIR_HOMES[0], ENEMY_PAIR_HOMES[1]);
                enemies[1] = new BattleUnit(this, game.stage - Math.abs(game.random.nextInt()) % (game.stage + 1), ENEMY_PAIR_HOMES[2], ENEMY_PAIR_HOMES[3]);
            }
        } else if (game.stage == 3) {
            // Stage 3 always fields types 1, 3 and 2 in array order, with type 3 in the centre.
            enemies = new BattleUnit[3];
            turnOrder = new byte[]{0, 2, 1, 3};
            enemies[1] = new BattleUnit(this, 3, ENEMY_HOME[0], ENEMY_HOME[1]);
            enemies[0] = new BattleUnit(this, 1, ENEMY_PAIR_HOMES[0], ENEMY_PAIR_HOMES[1]);
            enemies[2] = new BattleUnit(this, 2, ENEMY_PAIR_HOMES[2], ENEMY_PAIR_HOMES[3]);
        } else if (game.stage == 6) {
            turnOrder = new byte[]{0, 1};
            enemies = new BattleUnit[1];
            enemies[0] = new BattleUnit(this, game.stage, ENEMY_HOME[0], ENEMY_HOME[1]);
        }
    }

    /** 按需加载我方姿态图，同时只保留一张额外姿态 */
    private void loadPlayerSprite(int index) {
        // Returns at once if the sheet is already loaded. Otherwise every other extra sheet is
        // dropped first, so at most one of slots 1 to 4 is held. A failed load is printed and
        // leaves the slot null.
        if (playerSprites[index] != null) {
            return;
        }
        releaseExtraSprites();
        try {
            if (index == 1) {
                playerSprites[1] = Image.createImage("/res/playerAct2.png");
            } else if (index == 2) {
                playerSprites[2] = Image.createImage("/res/playerRec.png");
            } else if (index == 3) {
                playerSprites[3] = Image.createImage("/res/playerDie.png");
            } else if (index == 4) {
                playerSprites[4] = Image.createImage("/res/playerVictory.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadImages() {
        try {
            // Stage 6 takes the third background. Level indices 0 to 2 take the first, 3 or 4 take
            // the second, and any other index leaves the background null.
            if (game.stage == 6) {
                battleBackground = Image.createImage("/res/battlebg3.png");
            } else if (game.scene.levelIndex != 0 && game.scene.levelIndex != 1 && game.scene.levelIndex != 2) {
                if (game.scene.levelIndex == 3 || game.scene.levelIndex == 4) {
                    battleBackground = Image.createImage("/res/battlebg2.png");
                }
            } else {
                battleBackground = Image.createImage("/res/battlebg1.png");
            }
            optionFrame = Image.createImage("/res/optionFrame.png");
            optionFrameGray = Image.createImage("/res/optionFrameGray.png");
            phyFrame = Image.createImage("/res/phyFrame.png");
            selArrow = Image.createImage("/res/selArrow.png");
            swordFlash = Image.createImage("/res/sword_flash.png");
            // Five slots: 0 is the base sheet loaded here, and 1 to 4 are filled by
            // loadPlayerSprite as states and actions need them.
            playerSprites = new Image[5];
            playerSprites[0] = Image.createImage("/res/playerAct1.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void paint() {
        // The background is drawn first. Every living enemy except the active one is drawn before
        // the player, so they are covered by both.
        game.graphics.drawImage(battleBackground, 0, 0, 20);
        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].dead && i != activeUnit - 1) {
                enemies[i].draw();
            }
        }
        drawPlayer();
        // 行动中的敌人最后绘制，显示在最上层
        if (activeUnit != 0) {
            enemies[activeUnit - 1].draw();
        }
        // Once effectTimer is set positive, it counts 1 to 9 over paints and then returns to 0.
        // (effectTimer-1)/3 picks strip frames 0, 1 and 2 for three paints each.
        if (effectTimer > 0) {
            Util.drawClip(game.graphics, swordFlash, (effectTimer - 1) / 3 * FLASH_WIDTH, 0, effectX, effectY, FLASH_WIDTH, FLASH_HEIGHT);
            effectTimer++;
            if (effectTimer == 10) {
                effectTimer = 0;
            }
        }
        drawHpBar();
        switch (state) {
            case 1:
                game.graphics.setColor(2236962);
                // The unselected entries are drawn from last to first in grey frames. The selected
                // entry is drawn last, so it sits on top in the coloured frame.
                for (int i = MENU_LABELS.length - 1; i >= 0; i--) {
                    if (i != selection) {
                        game.graphics.drawImage(optionFrameGray, MENU_X + i * MENU_STEP_X - 31, MENU_Y + i * MENU_STEP_Y - 11, 20);
                        game.graphics.drawString(MENU_LABELS[i], MENU_X + i * MENU_STEP_X, MENU_Y + i * MENU_STEP_Y - GameConfig.lineHeight / 2, 17);
                    }
                }
                game.graphics.drawImage(optionFrame, MENU_X + selection * MENU_STEP_X - 31, MENU_Y + selection * MENU_STEP_Y - 11, 20);
                game.graphics.drawString(MENU_LABELS[selection], MENU_X + selection * MENU_STEP_X, MENU_Y + selection * MENU_STEP_Y - GameConfig.lineHeight / 2, 17);
                // (frameCount/3)%2*2 shifts the arrow left by 0 or 2 px, switching every three
                // frames so it bobs beside the selected entry.
                game.graphics.drawImage(game.arrowImage, MENU_X + selection * MENU_STEP_X - 31 - game.arrowImage.getWidth() - (int) (game.frameCount / 3L) % 2 * 2,
                        MENU_Y + selection * MENU_STEP_Y - game.arrowImage.getHeight() / 2, 20);
                break;
            case 2:
                // The item panel is hidden while an hp number pops up, so the result of using an
                // item can be seen.
                if (popupTimer == 0) {
                    int panelWidth = 142;
                    game.drawPanel(game.graphics, (GameConfig.screenWidth - panelWidth) / 2, 9, panelWidth, 136, (byte) 0);
                    game.graphics.setColor(2236962);
                    int[] columns = {24, 37, 54, 129};
                    int rowY = 25;
                    int rowHeight = 24;
                    game.graphics.drawString("\u9053\u5177", (GameConfig.screenWidth - GameConfig.font.stringWidth("\u9053\u5177")) / 2, rowY - GameConfig.lineHeight / 2, 20);
                    // Rows start one rowHeight below the title at y 25, so the cursor for
                    // selection s sits at 25 + (s+1)*24, matching the row loop below.
                    game.graphics.drawImage(game.cursorImage, columns[0] - (int) (game.frameCount / 3L) % 2 * 2, rowY + (selection + 1) * rowHeight - game.cursorImage.getHeight() / 2,
                            20);
                    if (availableItems.length > 0) {
                        for (int i = 0; i < availableItems.length; i++) {
                            rowY += rowHeight;
                            game.drawItemIcon(availableItems[i], columns[1], rowY - 8);
                            game.graphics.drawString(GameConfig.itemTexts[availableItems[i]][0], columns[2], rowY - GameConfig.lineHeight / 2, 20);
                            game.graphics.drawString(new StringBuffer().append("X").append(game.player.items[availableItems[i]]).toString(), columns[3],
                                    rowY - GameConfig.lineHeight / 2, 20);
                        }
                        Util.drawBorderedString(game.graphics, 16777215, 0, "\u8fd4\u56de", 27, 136, 36);
                        Util.drawBorderedString(game.graphics, 16777215, 0, "\u4f7f\u7528", 152, 136, 40);
                        game.graphics.drawImage(game.footerImage, 0, GameConfig.screenHeight, 36);
                        game.graphics.setColor(2236962);
                        game.graphics.drawString(new StringBuffer().append(GameConfig.itemTexts[availableItems[selection]][0]).append(": ")
                                .append(GameConfig.itemTexts[availableItems[selection]][1]).toString(), 16, GameConfig.screenHeight - (44 + GameConfig.lineHeight) / 2, 20);
                    }
                }
                break;
            case 3:
                // Only the enemy under the target cursor is marked.
                enemies[selection].drawCursor();
                break;
            case 8:
                game.graphics.setColor(0);
                game.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                game.graphics.setColor(16777215);
                game.graphics.drawString("\u6e38 \u620f \u5931 \u8d25", GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 17);
                break;
            case 9:
                {
                    // The frame grows with the number of log lines. Its top sits a quarter of the
                    // leftover height down the screen, not half.
                    int frameWidth = GameConfig.screenWidth - 20;
                    int frameHeight = GameConfig.panelPadding[0] + GameConfig.panelPadding[1] + logLines.size() * (GameConfig.lineHeight + 4);
                    int frameY = GameConfig.screenHeight - frameHeight >> 2;
                    game.fillPanel(game.graphics, GameConfig.screenWidth - frameWidth >> 1, frameY, frameWidth, frameHeight, GameConfig.panelColors[0]);
                    // Painting advances the reveal, so one more line appears every six frames,
                    // capped at the full count. Example: two lines are fully shown after 12
                    // paints.
                    logScrollPos++;
                    if (logScrollPos > logLines.size() * 6) {
                        logScrollPos = logLines.size() * 6;
                    }
                    game.graphics.setColor(2236962);
                    for (int i = 0; i < logScrollPos / 6; i++) {
                        game.graphics.drawString((String) logLines.elementAt(i), GameConfig.screenWidth >> 1, frameY + GameConfig.panelPadding[0] + 2 + i * (GameConfig.lineHeight + 4), 17);
                    }
                    break;
                }
            case 10:
                game.graphics.setColor(0);
                game.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                game.graphics.setColor(16777215);
                if (!scrollDone) {
                    // 通关文字每两帧上移 2 像素，滚完后显示通关提示
                    scrollTick++;
                    if (scrollTick % 2 == 0) {
                        scrollY -= 2;
                    }
                    game.fillPanel(game.graphics, 18, GameConfig.screenHeight - 80 >> 1, 140, 80, 16777215);
                    // Clips drawing to a four-line window centred in the 80-pixel panel, so the
                    // scrolling text shows only inside it.
                    game.graphics.setClip(18, (GameConfig.screenHeight - 80 >> 1) + (80 - GameConfig.lineHeight * 4) / 2, 140, GameConfig.lineHeight * 4);
                    Util.drawWrappedString(game.graphics, storyText, GameConfig.screenWidth >> 1, scrollY, 120, 17, 16711680);
                    // The scroll ends once the text has risen scrollSteps line heights above its
                    // start. Example: 10 lines at a height of 16 need over 160 px, about 160
                    // paints at 2 px every second paint. The clip is then restored and the
                    // counters are cleared.
                    if (scrollY < (GameConfig.screenHeight - 80 >> 1) + (80 - GameConfig.lineHeight) / 2 - scrollSteps * GameConfig.lineHeight) {
                        game.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        scrollDone = true;
                        scrollY = 0;
                        scrollTick = 0;
                    }
                    break;
                }
                // After the scroll, a small centred panel shows a fixed closing message until
                // confirm in update ends the battle.
                game.fillPanel(game.graphics, 18, GameConfig.screenHeight - 24 >> 1, 140, 24, 16777215);
                game.graphics.drawString("\u606d\u559c\u901a\u5173", GameConfig.screenWidth / 2, (GameConfig.screenHeight - 24 >> 1) + (24 - GameConfig.lineHeight) / 2, 17);
                game.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                break;
            default:
                break;
        }
    }

    /** 我方血条及 当前/上限 数值 */
    public void drawHpBar() {
        game.graphics.drawImage(phyFrame, 83, 173, 20);
        game.graphics.setColor(0);
        // The empty part of the 56-px bar is painted black from its right end at x 170. Example:
        // hp 30 of 120 gives 56*90/120 = 42 px, drawn from x 128.
        int lostWidth = 56 * (game.player.maxHp - game.player.hp) / game.player.maxHp;
        game.graphics.fillRect(170 - lostWidth, 189, lostWidth, 2);
        int textX = 115;
        int textY = 183;
        game.drawStat(textX, textY, game.player.hp, 3);
        game.drawSymbol(textX + 24, textY, 10);
        game.drawStat(textX + 32, textY, game.player.maxHp, 3);
    }

    public void drawPlayer() {
        // During a retreat, each paint moves the player 3 px left and 1 px down.
        if (state == 4) {
            this.actorX -= 3;
            actorY++;
        }
        int drawX = this.actorX;
        // State 7 alternates the first two death frames every four frames; state 6 draws the guard
        // sheet with a 1-px horizontal shake.
        if (state == 7) {
            Util.drawClip(game.graphics, playerSprites[3], (int) Math.abs(game.frameCount / 4L) % 2 * DEATH_SIZE[0], 0, drawX - DEATH_SIZE[0] / 2, actorY - DEATH_SIZE[1], DEATH_SIZE[0], DEATH_SIZE[1]);
        } else if (state == 6) {
            int shakeX = drawX + (int) (Math.abs(game.frameCount / 4L) % 2L);
            Util.drawClip(game.graphics, playerSprites[2], 0, 0, shakeX - PLAYER_SIZE[0] / 2, actorY - PLAYER_SIZE[1], PLAYER_SIZE[0], PLAYER_SIZE[1]);
        } else if (pose <= 3) {
            Util.drawClip(game.graphics, playerSprites[0], pose * PLAYER_SIZE[0], 0, drawX - PLAYER_SIZE[0] / 2, actorY - PLAYER_SIZE[1], PLAYER_SIZE[0], PLAYER_SIZE[1]);
        } else if (pose <= 8) {
            Util.drawClip(game.graphics, playerSprites[1], (pose - 4) * PLAYER_SIZE[0], 0, drawX - PLAYER_SIZE[0] / 2, actorY - PLAYER_SIZE[1], PLAYER_SIZE[0], PLAYER_SIZE[1]);
        } else if (pose == 9) {
            Util.drawClip(game.graphics, playerSprites[2], (pose - 9) * PLAYER_SIZE[0], 0, drawX - PLAYER_SIZE[0] / 2, actorY - PLAYER_SIZE[1], PLAYER_SIZE[0], PLAYER_SIZE[1]);
        } else if (pose <= 13) {
            Util.drawClip(game.graphics, playerSprites[3], (pose - 10) * DEATH_SIZE[0], 0, drawX - DEATH_SIZE[0] / 2, actorY - DEATH_SIZE[1], DEATH_SIZE[0], DEATH_SIZE[1]);
        } else if (pose <= 18) {
            Util.drawClip(game.graphics, playerSprites[4], (pose - 14) * PLAYER_SIZE[0], 0, drawX - PLAYER_SIZE[0] / 2, actorY - PLAYER_SIZE[1], PLAYER_SIZE[0], PLAYER_SIZE[1]);
        }
        // Zero uses colour set 0, a gain shows "+n" in set 2 and a loss shows "-n" in set 1. The
        // number rises 1 px per update as popupTimer grows.
        if (popupTimer > 0) {
            String prefix = "";
            int colorIndex = 0;
            String text;
            if (damageNumber == 0) {
                text = "0";
            } else if (damageNumber > 0) {
                text = new StringBuffer().append("+").append(damageNumber).toString();
                colorIndex = 2;
            } else {
                text = new StringBuffer().append("-").append(Math.abs(damageNumber)).toString();
                colorIndex = 1;
            }
            Util.drawBorderedString(game.graphics, GameConfig.NUMBER_COLORS[colorIndex][0], GameConfig.NUMBER_COLORS[colorIndex][1], text, this.actorX - 8, actorY - PLAYER_SIZE[1] - 5 - popupTimer, 20);
        }
    }

    public void setActive(boolean active) {}

    /** 每帧入口：背景音乐、绘制、逻辑 */
    public byte run() {
        // Music 7 is restarted whenever it has stopped, but not during defeat, death, victory, the
        // experience log or the ending.
        if (game.player.soundOn && state != 8 && action != 6 && action != 7 && state != 9 && state != 10 && !game.sound.isPlaying((byte) 7)) {
            game.sound.play((byte) 7);
        }
        paint();
        // While a fade runs the scene is still painted, but input and logic wait, and the screen
        // reports that it stays.
        if (game.fadeTimer > 0) {
            return 1;
        }
        return update();
    }
}
