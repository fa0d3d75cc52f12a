/*
 * Runs one walkable map scene: update() is called each frame, applies any pending warp, draws the
 * scene through render(), then either advances the black-bar transition or reads keys through
 * handleInput(), whose byte result goes back to the caller. Level content comes from GameData
 * tables indexed by levelIndex: loadLevel() builds the tile images and HitZone objects, and
 * placeAtSpawn() positions playerBox from a warp-zone row. handleInput() is a priority chain
 * (message box, opening the menu, status panel, inventory, walking, then menu and settings), and
 * only one branch runs per frame. Menu sliding and closing finish inside render(), and a type-0
 * warp finishes in update() once loadPhase reaches 2.
 */
package game.rpg;

import javax.microedition.lcdui.Image;

public class GameScreen implements Scene {
    /**
     * Stays -1 until the constructor's loadLevel call sets it; every GameData lookup is indexed by
     * it.
     */
    int levelIndex = -1;
    /**
     * menuSlide is the per-frame shift render() subtracts from menuX: 10 slides the menu in, -10
     * slides it out, and 0 means it is at rest.
     */
    int transitionFrame = 0, menuSlide;
    /**
     * loadPhase 0 means no transition, 1 means the bars are closing and 2 means they are opening;
     * update() loads the pending level at the first frame of phase 2.
     */
    byte loadPhase, facing = 1;
    /**
     * Static, so every instance shares it; it counts up in phase 1 and down in phase 2 of
     * updateTransition().
     */
    static int transition = 0;                   // 过渡动画进度
    /**
     * Left x of the menu panel; it starts past the right screen edge and render() moves it by
     * menuSlide.
     */
    int menuX;
    Image expImage;
    String[] menuLabels = new String[]{"继续", "状态", "设置", "道具", "存档", "退出"};
    /**
     * Set by handleInput() when the player enters a type-0 warp zone; update() clears it after
     * loading the target level.
     */
    boolean pendingWarp;
    Rect cameraBox;
    /**
     * 0 means no action; otherwise an index into GameConfig.frameDelays, advanced once per walking
     * frame and wrapped back to 0, which also lifts the sprite by that table's value.
     */
    byte animPhase;
    /**
     * Indexes into game.player.items with a non-zero count, in ascending order, rebuilt by
     * refreshItemList().
     */
    int[] itemIndexes;
    boolean statusOpen;                    // 状态面板是否打开
    boolean inventoryOpen;                 // 道具面板是否打开
    int selectedItem;                      // 道具列表光标
    HitZone[] zones;                       // 当前地图的区域对象

    /* ======== 玩家移动与碰撞 ======== */
    static final int[] playerSize = {17, 32};        // 玩家精灵单帧尺寸
    static final int[] shadeSize = {21, 6};          // 阴影尺寸
    /**
     * A footprint rectangle, 17 wide (sprite width) and 6 high (shadow height); the sprite is
     * drawn upward from its bottom edge.
     */
    Rect playerBox = new Rect(14, 32, playerSize[0], shadeSize[1]);
    int cameraX;                                // 镜头横向偏移
    byte moveState;                             // 方向旗标 (0=无,2=上,4=下,8=左,0x10=右)
    /* 方向旗标与状态常量 */
    static final byte FLAG_RIGHT = 16;
    static final byte FLAG_LEFT  = 8;
    static final byte FLAG_UP    = 2;
    static final byte FLAG_DOWN  = 4;
    static final byte STATE_IDLE = 0;          // 静止
    static final int STATE_BUSY = 2;
    /**
     * Walking frames advance once every 4 game frames, or every 2 while dashing.
     */
    static final int FRAME_DELAY = 4;
    static final int SPRITE_ROWS = 2;
    static final int FACING_LEFT = 0;
    /**
     * Vertical step per frame; horizontal steps use a fixed 4, and both are multiplied by
     * 1+dashLevel.
     */
    static final int STEP_Y = 2;

    /* ====================== 资源 ====================== */
    Image walkImage, shadeImage, frameImage;      // 角色行走精灵/阴影/头像框
    Image[] tileImages;                           // 当前地图瓦片
    int loadStep = 0;

    GameCanvas game;                        // 宿主 Canvas

    /* ====================== 场景切换传送 / 菜单 ====================== */
    int warpTarget;                               // 触发传送后预写的目标场景号
    int warpSpawn;                               // 目标场景出生点索引
    /**
     * setMoveState() sets it to 3 and the walking branch counts it down. Example: releasing left
     * in frame F gives prevMoveState=LEFT; in F+1 and F+2 it is still LEFT, so pressing left again
     * starts a dash; in F+3 it reaches 0 and prevMoveState becomes IDLE.
     */
    int stateTimer = 0;                         // 方向切换后的计时, 用于判定连按冲刺
    boolean menuOpen;                            // 菜单面板打开中
    boolean settingsOpen = false;                // 设置子面板打开,优先于菜单分支
    /**
     * Six label rows times lineHeight plus top and bottom padding; the width uses one
     * two-character label plus left and right padding.
     */
    int menuHeight;                              // 菜单面板高度 (行数已固定,预先算好)
    int menuWidth;

    byte baseLunge;

    static final int MENU_NONE = 0;
    static final int MENU_ONE      = 1;

    /* ====================== 朝向状态机 ====================== */
    byte prevMoveState;                          // 上一次实际移动状态
    /**
     * Used as 1+dashLevel, so a dash doubles the steps: 4 to 8 px horizontally and 2 to 4 px
     * vertically.
     */
    byte dashLevel;                              // 冲刺等级 (0=普通, 1=冲刺)
    static final int BASE_GAP =  2;

    /* ======================= 构造与加载 ======================= */
    public GameScreen(GameCanvas canvas, int startLevel, int spawnIndex) {
        // 加载角色精灵/阴影/头像框/经验条, 地图瓦片在 loadLevel 中读取
        try {
            // An exception here skips the remaining loads in this block, leaving those images
            // null.
            walkImage   = Image.createImage("/res/playerWalk.png");
            shadeImage  = Image.createImage("/res/playerShade.png");
            frameImage  = Image.createImage("/res/charFrame.png");
            expImage    = Image.createImage("/res/exp.png");
        } catch (Exception e) {
            // 资源丢失时忽略
        }

        /* 菜单面板尺寸一次性算好; 初始位置在屏幕外 */
        menuWidth = GameConfig.font.stringWidth("状态")
                + GameConfig.panelPadding[2] + GameConfig.panelPadding[3];
        menuHeight = menuLabels.length *GameConfig.lineHeight
                + GameConfig.panelPadding[0] + GameConfig.panelPadding[1];
        // Starting at screenWidth keeps the panel off screen until openMenu() slides it in.
        menuX = GameConfig.screenWidth;

        // loadLevel must run before placeAtSpawn, which reads warp rows and limits for levelIndex.
        loadLevel(startLevel);
        placeAtSpawn(spawnIndex);
        this.game = canvas;
    }

    private void unloadTiles() {
        if (tileImages != null) {
            // 释放瓦片图片, 回收内存
            for (int i = 0; i < tileImages.length; ++i) tileImages[i] = null;
            // Both the entries and the array are dropped before asking the VM to collect.
            tileImages = null; System.gc();
        }
    }

    /** 镜头跟随玩家, 并限制在地图范围内 */
    public void clampCamera() {
        // Centres the player 5 px right of mid-screen. Example with screenWidth 176 and x 300:
        // 300-88+5 = 217; with a level 400 wide, 217+176 = 393 stays within bounds.
        cameraX = playerBox.x - GameConfig.screenWidth / 2 + 5;
        if (cameraX < 0) cameraX = 0;
        // The right-edge clamp runs last, so it decides the value when a level is narrower than
        // the screen.
        if (cameraX + GameConfig.screenWidth > GameData.levelWidths[levelIndex])
            cameraX = GameData.levelWidths[levelIndex] - GameConfig.screenWidth;
    }

    /** 加载指定号地图资源, 并把物块矩形转换成可交互区对象 */
    public void loadLevel(int id) {
        levelIndex = id;
        unloadTiles();
        loadTileImages();
        // The previous zones array is replaced outright; each zoneRects row is read as x, y,
        // width, height, with 0 as the second constructor argument.
        zones = new HitZone[GameData.zoneRects[levelIndex].length];
        for (int i = 0; i < zones.length; ++i) {
            zones[i] = new HitZone(this, 0, GameData.zoneRects[levelIndex][i][0],
                    GameData.zoneRects[levelIndex][i][1], GameData.zoneRects[levelIndex][i][2],
                    GameData.zoneRects[levelIndex][i][3]);
        }
    }

    /** 切换移动方向, 记录上一状态并更新朝向 */
    public void setMoveState(byte raw) {
        // The old state is kept so handleInput can spot a quick same-direction re-press and start
        // a dash.
        prevMoveState = moveState; moveState = raw;
        stateTimer = 3;
        // Returning to idle always ends a dash; facing is left unchanged.
        if (moveState == STATE_IDLE) { dashLevel = 0; return; }
        // Left is tested first, so left wins when both bits are set; a purely vertical state keeps
        // the current facing.
        if ((moveState & FLAG_LEFT) == FLAG_LEFT)          facingDir = FACING_LEFT;
        else if ((moveState & FLAG_RIGHT) == FLAG_RIGHT)  facingDir = 1;
    }

    /** 释放地图瓦片/角色图片/敌人图片引用, 方便 GC */
    public void release() {
        unloadTiles(); shadeImage = null; frameImage = null; expImage = null; walkImage = null;
        // Only the slots are cleared and the array itself is kept, so loadEnemyImage can fill it
        // again.
        if (enemyImages != null) {
            for (int i = 0; i < enemyImages.length; ++i) enemyImages[i] = null;
            System.gc();
        }
    }

    /** 处理按键: 提示框/菜单/道具面板/移动与传送; 返回值交给上层切换状态 */
    public byte handleInput() {
        // 提示框打开时只处理提示框按键
        if (game.messageShown) {
            // 菜单停在"退出"项时, 提示框询问是否存档
            if (menuOpen && menuCursor == menuLabels.length - 1) {
                // Reached while the exit prompt is up: any of codes 131072, 4096 or 32 saves and
                // returns 2, and code 262144 returns 2 without saving.
                if (game.pressed(131072, true)
                        || game.pressed(4096, true)
                        || game.pressed(32, true)) {
                    game.player.save();
                    game.messageShown = false; game.setSoftKeys("", ""); return 2;
                } else if (game.pressed(262144, true)) {
                    game.messageShown = false; game.setSoftKeys("", ""); return 2;
                }
            } else if (game.pressed(131072, true)
                    || game.pressed(4096, true)
                    || game.pressed(32, true)) {
                // When the message was raised from the open menu, the menu soft keys come back;
                // inventory and walking messages clear them.
                if (menuOpen && !inventoryOpen) game.setSoftKeys("确认", "返回"); else game.setSoftKeys("", "");
                game.messageShown = false;
            }
            // Every other key is swallowed while a message is shown.
            return 1;
        }

        // -- 菜单按键 --
        if(!menuOpen && game.pressed(262144, true)) openMenu(false);
        // 状态面板: 确认键关闭
        else if (statusOpen) {
            if (game.pressed(131072, true) || game.pressed(4096, true)
                    || game.pressed(32, true)) {
                statusOpen = false;
                game.setSoftKeys("确认", "返回");
                System.gc();
            }
        }
        // 道具面板按键: 上下选择, 确认使用, 返回关闭
        else if (inventoryOpen) {
            if (game.pressed(1024, true) || game.pressed(4, true)) {
                // Wraps around; for example, with 3 items, moving up from 0 gives (0-1+3)%3 = 2.
                if (itemIndexes.length > 0)
                    selectedItem = (selectedItem - 1 + itemIndexes.length) % itemIndexes.length;
            }
            else if (game.pressed(16384, true) || game.pressed(256, true)) {
                if (itemIndexes.length > 0)
                    selectedItem = (selectedItem + 1) % itemIndexes.length;
            }
            else if (game.pressed(131072, true) || game.pressed(4096, true)
                    || game.pressed(32, true)) {
                // Only item slots 0 to 2 are usable here, each adding itemEffects[slot][1] HP;
                // other slots do nothing when chosen.
                if (itemIndexes.length > 0
                        && itemIndexes[selectedItem]>=0 && itemIndexes[selectedItem] <=2) {
                    // At full HP a message is shown and the item is not used up.
                    if (game.player.hp==game.player.maxHp) {
                        game.messageShown=true;
                        game.message="体力已满,不需要再加了";
                        game.setSoftKeys("确定","");
                    }else {
                        --game.player.items[itemIndexes[selectedItem]];
                        game.player.hp += GameConfig.itemEffects[itemIndexes[selectedItem]][1];
                        if (game.player.hp > game.player.maxHp ) game.player.hp=game.player.maxHp;
                        // Rebuilding drops a slot whose count reached 0, and the cursor goes back
                        // to 0.
                        refreshItemList();
                    }
                }
            }
            else if (game.pressed(262144, true)) {
                inventoryOpen = false; game.setSoftKeys("确认", "返回");
            }
        }
        // 地图行走
        else if(!menuOpen) {

            // Once the dash window from setMoveState() runs out, the previous state catches up and
            // no dash can start.
            if (stateTimer > 0 && --stateTimer == 0) prevMoveState = moveState;

            for(int i = 0; i < zones.length; ++i) {
                // This test uses last frame's position. It fires on a live zone (cooldown > 0)
                // when the player's foot line, 4 px above the bottom and raised by the action
                // lift, is below the zone bottom minus HitZone.EDGE[0][1]; the zone then gets
                // cooldown 0, so it stops triggering and drawing.
                if(zones[i].cooldown > 0
                        && Util.intersects(playerBox, zones[i].box)
                        && (playerBox.y + playerBox.height - 4 - GameConfig.frameDelays[animPhase])
                             >  zones[i].box.y + zones[i].box.height - HitZone.EDGE[0][1]) {
                    game.enterMode(zones[i].target);
                    zones[i].cooldown = 0;
                    return 8;
                }
            }
            // An action runs through every frameDelays entry once and then returns to 0.
            if (animPhase > 0) {
                ++animPhase;
                if (animPhase == GameConfig.frameDelays.length) animPhase = 0;
            }

            int moveX = 0;
            int moveY = 0;
            byte moveSub = 0;
            /*上下移动*/
            if(game.pressed(1024, false) || game.pressed(4, false)) {
                // Warp rows are read as x, height above screen bottom, width, height, entry kind
                // [4], action [5], target [6], spawn index [7] and required level [8]; here only
                // rows with [4]==3 are checked.
                for(int wz = 0; wz < GameData.warpZones[levelIndex].length; ++wz)
                {
                    //按上键进入的传送区
                    if(GameData.warpZones[levelIndex][wz][4] == 3
                            && Util.intersects(
                            new Rect(playerBox.x,playerBox.y-2-  2,playerBox.width,  playerBox.height),
                            new Rect(GameData.warpZones[levelIndex][wz][0],
                                    GameConfig.screenHeight - GameData.warpZones[levelIndex][wz][1],
                                    GameData.warpZones[levelIndex][wz][2],
                                    GameData.warpZones[levelIndex][wz][3]))) {
                        // Below the required level the player stays put and gets a message; [8] is
                        // shown as the level needed.
                        if(GameData.warpZones[levelIndex][wz][8] > game.player.level) {
                            game.messageShown = true;
                            game.message = "需要"
                                    + GameData.warpZones[levelIndex][wz][8]
                                    +"级才能过去，对你现在等级来说太危险了";
                            game.setSoftKeys("确认", "");
                            return 1;
                        }
                        // Action 0 is a warp inside this scene, done later by update(); actions 1
                        // and 2 hand game.nextMode 4 or 5 and the target to the caller by
                        // returning 3.
                        if(GameData.warpZones[levelIndex][wz][5] == 0) {
                            warpTarget = GameData.warpZones[levelIndex][wz][6];
                            warpSpawn = GameData.warpZones[levelIndex][wz][7];
                            pendingWarp = true;
                            return 1;
                        } else if(GameData.warpZones[levelIndex][wz][5] == 1) {
                            game.nextMode = 4;
                            game.warpTarget = GameData.warpZones[levelIndex][wz][6];
                            return 3;
                        }else if(GameData.warpZones[levelIndex][wz][5]==2){
                            game.nextMode = 5;
                            game.warpTarget = GameData.warpZones[levelIndex][wz][6];
                            return 3;
                        }
                    }
                }
                // Up takes priority over down, and below left takes priority over right, since
                // each pair is an if/else.
                moveY = -STEP_Y*(1+dashLevel);
                moveSub |= FLAG_UP;
            } else if(game.pressed(16384, false) || game.pressed(256, false)){
                moveY = STEP_Y*(1+dashLevel);
                moveSub |= FLAG_DOWN;
            }
            /*左右移动, 同方向连按进入冲刺*/
            if(game.pressed(2048, false) || game.pressed(16, false)) {
                // A dash starts only from idle after that same direction was held within the
                // stateTimer window.
                if(moveState == STATE_IDLE && (prevMoveState & FLAG_LEFT) == FLAG_LEFT)
                    dashLevel = 1;
                moveX = -4*(1+dashLevel);
                moveSub |= FLAG_LEFT;
            } else if(game.pressed(8192, false) || game.pressed(64, false)) {
                if(moveState == STATE_IDLE
                        && (prevMoveState & FLAG_RIGHT) == FLAG_RIGHT)
                    dashLevel = 1;
                moveX = 4*(1+dashLevel);
                moveSub |= FLAG_RIGHT;
            }
            /*开始动作动画*/
            if((game.pressed(4096, true)
                    || game.pressed(32, true))&&animPhase==0){
                animPhase=1;
            }
            /*更新移动动画*/
            if (moveSub != moveState) {
                setMoveState(moveSub);
            }
            playerBox.x += moveX;
            if(playerBox.x < 0) playerBox.x = 0;
            if(playerBox.x > GameData.levelWidths[levelIndex] - playerBox.width) playerBox.x = GameData.levelWidths[levelIndex] - playerBox.width;

            playerBox.y += moveY;
            // Y stays between screenHeight-cameraLimits[0] and
            // screenHeight-cameraLimits[1]-height; for example, with height 208, limits {80, 20}
            // and box height 6, y lies in 128..182.
            if(playerBox.y < GameConfig.screenHeight - GameData.cameraLimits[levelIndex][0])
                playerBox.y = GameConfig.screenHeight - GameData.cameraLimits[levelIndex][0];
            if(playerBox.y > GameConfig.screenHeight - GameData.cameraLimits[levelIndex][1] - playerBox.height)
                playerBox.y = GameConfig.screenHeight - GameData.cameraLimits[levelIndex][1] - playerBox.height;
            // 检查是否走进传送区
            for(int wz = 0; wz < GameData.warpZones[levelIndex].length; ++wz)
            {
                // Unlike the up-key check, this test runs after moving and takes any warp row,
                // whatever its [4] value.
                if(Util.intersects(playerBox,
                        new Rect(GameData.warpZones[levelIndex][wz][0],
                                GameConfig.screenHeight - GameData.warpZones[levelIndex][wz][1],
                                GameData.warpZones[levelIndex][wz][2],
                                GameData.warpZones[levelIndex][wz][3]))) {
                    if(GameData.warpZones[levelIndex][wz][8]> game.player.level) {
                        // This frame's move is undone, so the player stays outside the zone they
                        // are not allowed into.
                        playerBox.x -= moveX;playerBox.y -= moveY;
                        game.messageShown = true;
                        game.message = "需要"+ GameData.warpZones[levelIndex][wz][8]+"级才能过去，对你现在等级来说太危险了";
                        game.setSoftKeys("确认", "");
                        return 1;
                    }
                    if(GameData.warpZones[levelIndex][wz][5] == 0) {
                        warpTarget = GameData.warpZones[levelIndex][wz][6];
                        warpSpawn = GameData.warpZones[levelIndex][wz][7];
                        pendingWarp = true;
                        return 1;
                    } else if(GameData.warpZones[levelIndex][wz][5] == 1) {
                        game.nextMode = 4;
                        game.warpTarget = GameData.warpZones[levelIndex][wz][6];
                        return 3;
                    } else if(GameData.warpZones[levelIndex][wz][5] == 2) {
                        game.nextMode = 5;
                        game.warpTarget = GameData.warpZones[levelIndex][wz][6];
                        return 3;
                    }
                }
            }
            /*更新区域对象*/
            for(int i = 0; i < zones.length; ++i) {
                zones[i].tick();
            }
            clampCamera();
            return 1;
        } else {
            //打开菜单状态
            if(settingsOpen) {
                if(game.pressed(262144, true)) {
                    //关闭设置状态
                    settingsOpen = false;
                    menuCursor = 2;
                } else if (!game.pressed(2048, true) && !game.pressed(16, true)
                        && !game.pressed(8192, true) && !game.pressed(64, true)) {
                    if (game.pressed(16384, true)
                            || game.pressed(256, true)
                            || game.pressed(1024, true)
                            || game.pressed(4, true)) {
                        // The settings panel has only two rows, so up or down swaps between 0 and
                        // 1.
                        menuCursor = (byte) (1 - menuCursor);
                    }
                } else if( menuCursor==0) {
                    game.player.soundOn = !game.player.soundOn;
                    // Turning sound back on restarts track 1 right away; turning it off stops
                    // playback.
                    if( game.player.soundOn ) game.sound.play( (byte )1);
                    else game.sound.stop();
                } else {
                    game.player.vibrateOn = !game.player.vibrateOn;
                }
            }
            if (game.pressed(131072, true)
                    || game.pressed(4096, true)
                    || game.pressed(32, true)){
                if (game.messageShown) {
                    game.messageShown = false;
                    if (inventoryOpen) game.setSoftKeys("", ""); else game.setSoftKeys("确认", "返回");
                } else if (settingsOpen){
                    settingsOpen=false;
                    menuCursor=2;
                } else {
                    switch (menuCursor) {
                        // Row 0 closes the menu with a slide-out; the other rows open a panel or
                        // act directly.
                        case 0:openMenu(false);break;
                        case 1:statusOpen=true;game.setSoftKeys("确认","");break;
                        case 2:
                            // The settings panel reuses menuCursor as its row index, so it starts
                            // at 0, and closing it puts the cursor back on row 2.
                            settingsOpen=true;menuCursor=0;
                            break;
                        case 3:
                            inventoryOpen=true;refreshItemList();game.setSoftKeys("","");
                            break;
                        case 4:// 存档
                            game.player.save();
                            game.message = "存档完毕";
                            game.messageShown = true;
                            game.setSoftKeys("确认", "");
                            break;
                        case 5:
                            // The answer is handled at the top of handleInput next time, because
                            // the cursor is still on the last row.
                            game.messageShown=true;game.message="退出前是否存档?";
                            game.setSoftKeys("是", "否");
                            break;
                        default:
                            break;
                    }
                }
            } else if(game.pressed(16384, true)
                    || game.pressed(256, true)) {
                // 右侧菜单光标下移
                menuCursor = (byte)((menuCursor + 1) % menuLabels.length);
                if (menuCursor!=2) settingsOpen=false;
            } else if(game.pressed(1024, true)
                    || game.pressed(4, true)) {
                // 右侧菜单光标上移
                menuCursor = (byte)((menuLabels.length + menuCursor - 1) % menuLabels.length);
                if (menuCursor!=2) settingsOpen=false;
            }
            else if(game.pressed(262144, true)){
                openMenu(false);
            }
        }
        return 1;
    }

    /* ====================== HUD ====================== */
    private void drawHud() {
        // 玩家头像框
        game.graphics.drawImage(frameImage, 0, 0, 20);
        // The HP bar is clipped to width*hp/maxHp; for example, a 60 px bar at 30/80 HP shows 22
        // px, with integer division.
        Util.drawClip(game.graphics, game.hpBar, 0, 0, 46, 16, game.hpBar.getWidth()*game.player.hp/game.player.maxHp, game.hpBar.getHeight());
        Util.drawClip(game.graphics,expImage,0,0,65,40,expImage.getWidth(), expImage.getHeight());
        int xx = 46, yy = 10;
        game.drawStat(xx,yy,game.player.hp,3);
        game.drawSymbol(xx+24,yy,10);
        game.drawStat(xx+32,yy,game.player.maxHp,3);
        game.drawStat(46,26,game.player.gold,3);
        game.drawStat(111,26,game.player.ticket,3);
        // 等级数字
        Util.drawBorderedString(game.graphics, 0xf04800, 0,(game.player.level)+"",139,15-GameConfig.lineHeight/2,20);
        xx=67;yy=42;
        game.graphics.setColor(0xffffff);
        // i is the earned part of the 61 px experience bar; the white rectangle covers the rest.
        // Example: 50 of 200 gives i = 15, so white fills 46 px from x 82.
        int i = game.player.exp*61/Util.expForLevel(game.player.level);
        game.graphics.fillRect(xx + i, yy, 61 - i, 5);
    }

    /** 按镜头偏移平铺绘制一层地图物体 */
    private void drawTileRow(int cam, int[][] layers) {
        // Each layer row is read as image index, first x, height above screen bottom and repeat
        // spacing; cam comes in already scaled for parallax.
        for(int l = 0; l < layers.length; ++l) {
            for(int i = 0; layers[l][1] + i*layers[l][3] < cam + GameConfig.screenWidth; ++i) {
                // Copies whose right edge does not pass cam are skipped. Example with first x 10,
                // spacing 100, width 40, cam 150 and screen 176: copies at 210 and 310 are drawn
                // at 60 and 160, and the loop stops at 410.
                if(layers[l][1] + i*layers[l][3] + tileImages[layers[l][0]].getWidth() > cam)
                    game.graphics.drawImage(tileImages[layers[l][0]], layers[l][1] + i*layers[l][3] - cam, GameConfig.screenHeight - layers[l][2], 36);
            }
        }
    }

    /** 绘制主角阴影和当前帧 */
    private void drawPlayer() {
        int csrc = 0, rsrc = 0;
        // Sprite row 0 holds right-facing frames and row 1 (y 32) left-facing ones.
        if(facingDir == FACING_LEFT) {
            rsrc = playerSize[1];
        }
        // Columns 3 and 4 are the action frames, switching at half of frameDelays. Walking maps
        // frameCount/4 mod 4 to columns 0, 1, 0, 2, and dashing doubles the rate.
        if(animPhase > 0) {
            if(animPhase > GameConfig.frameDelays.length/2) {
                csrc = 4*playerSize[0];
            } else {
                csrc = 3*playerSize[0];
            }
        } else {
            if (moveState != STATE_IDLE)
                switch ((int)(game.frameCount * (1+dashLevel) / FRAME_DELAY % 4L)) {
                    case 1: csrc = playerSize[0]; break;
                    case 3: csrc = 2*playerSize[0]; break;
                    default: break;
                }
        }
        // The shadow is centred under the 17 px sprite, since (17-21)/2 = -2, and sits 1 px below
        // the box top.
        game.graphics.drawImage(shadeImage, playerBox.x - cameraX
                + (playerSize[0] - shadeSize[0])/2, playerBox.y + 1, 20);
        // The sprite bottom lines up with the box bottom and is raised by frameDelays[animPhase]
        // while an action plays.
        Util.drawClip(game.graphics, walkImage, csrc, rsrc,
                playerBox.x - cameraX, playerBox.y + playerBox.height-playerSize[1]-GameConfig.frameDelays[animPhase], playerSize[0], playerSize[1]);
    }

    /**
     * Four slots, so loadEnemyImage only accepts indexes 0 to 3; a failed load leaves the slot
     * unchanged.
     */
    Image[] enemyImages = new Image[4];
    int facingDir;                     // 0=左朝向,1右朝向
    byte menuCursor;


    public void loadEnemyImage(int i) {
        try{
            enemyImages[i]=Image.createImage("/res/enm"+i+".png");
        }catch(Exception e){}
    }

    /** 按 GameData.tileNames[levelIndex] 逐张读入 PNG */
    private void loadTileImages() {
        tileImages = new Image[GameData.tileNames[levelIndex].length];
        // One failed load ends the loop, and every later tile stays null.
        try { for(int t = 0; t < GameData.tileNames[levelIndex].length; ++t)
            tileImages[t] = Image.createImage("/res/" + GameData.tileNames[levelIndex][t] + ".png");
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    /** 场景切换的黑幕过渡动画: 阶段 1 合拢, 阶段 2 展开 */
    public void updateTransition() {
        // The screen is split into n = 8 vertical bars, each th/n wide.
        int x = 0,y = 0,t = 8,th = GameConfig.screenWidth,n = 0;
        game.graphics.setColor(0);
        if(loadPhase==1) {
            n = 8;
            for(int i = 0; i < n; ++i)
            {
                // Bars grow 2 px per frame, each starting one frame after the bar to its left.
                int w = (transition-i)*2;
                if(w < 0) w = 0;
                if(w > th/n)
                {
                    w = th/n;
                    // Adds 2 px when integer division leaves a gap; for example, th 180 gives 22*8
                    // = 176 < 180, so bars become 24 wide.
                    if(w*n < th) w += 2;
                }
                game.graphics.fillRect(i*th/n, y, w, GameConfig.screenHeight);
            }
            // With th 176 this ends once transition reaches 20; phase 2 then starts at 176/16 =
            // 11, so the first opening frame still shows full-width bars.
            if((transition - n)*2*n > th)
            {
                transition = th/(2*n);
                loadPhase  = 2;
                game.graphics.setColor(0xffffff);
                game.graphics.drawString("正在加载......",GameConfig.screenWidth/2,GameConfig.screenHeight/2,17);
            }
            ++transition;
        } else if(loadPhase==2) {
            n = 8;
            for(int i = 0; i < n; ++i)
            {
                // Here transition counts down, and each bar shrinks toward the right edge of its
                // slot.
                int w = (transition+i)*2;
                if(w < 0) w = 0;
                if(w > th/n)
                {
                    w = th/n;
                    if(w*n < th) w += 2;
                }
                game.graphics.fillRect(x+(i+1)*th/n - w, y, w, GameConfig.screenHeight);
            }
            // With n = 8, the transition ends once transition falls to -9 or lower.
            if(transition+n < 0)
            {
                transition = 0;
                loadPhase  = 0;
            }
            --transition;
        }
    }

    @Override
    public void render() {
        // 1) 背景色
        game.graphics.setColor(5271792);
        game.graphics.fillRect(0,0,GameConfig.screenWidth,GameConfig.screenHeight);
        /* 2) 分层物体: 远景 2/5, 中景 2/3, 近景 1 倍视差 */
        drawTileRow(cameraX*2/5, GameData.backLayer[levelIndex]);
        drawTileRow(cameraX*2/3, GameData.midLayer[levelIndex]);
        drawTileRow(cameraX,     GameData.frontLayer[levelIndex]);

        /* 3) 位于玩家后方的区域对象先画, 前方的在玩家之后画 */
        for(int zz = 0; zz < zones.length; zz++) {
            // Zones whose top is above the player's are drawn first so the player overlaps them;
            // zones with cooldown 0 are not drawn.
            if(zones[zz].cooldown>0 && zones[zz].box.y<playerBox.y) {
                zones[zz].draw();
            }
        }


        drawPlayer();
        for(int zz = 0; zz < zones.length; zz++) {
            if(zones[zz].cooldown>0 && zones[zz].box.y>=playerBox.y) {
                zones[zz].draw();
            }
        }

        drawHud();
        if(statusOpen) {
            // 状态面板
            game.drawStatus();
            return;
        } else if(inventoryOpen) {
            int width = 142;
            int left=(GameConfig.screenWidth-width)/2;
            game.drawPanel(game.graphics,left, 9, width, 136, (byte)0);
            game.graphics.setColor(0x222222);
            /*光标/ICON列/文字列/数字列*/
            int[] colXs = new int[]{24, 37, 54, 129};
            int titleY=25,lineStep=24, nameY = titleY;
            game.graphics.drawString("道具",(GameConfig.screenWidth-GameConfig.font.stringWidth("道具"))/2,titleY-GameConfig.lineHeight/2,20);
            // The x offset alternates between 0 and 2 px every 3 frames, so the cursor bobs; its
            // row is selectedItem+1 steps below the title.
            game.graphics.drawImage(game.cursorImage,
                    colXs[0]-(int) (game.frameCount /3)%2*2, nameY+(selectedItem+1)*lineStep-game.cursorImage.getHeight()/2, 20);

            // The footer and description need at least one item, because they index
            // itemIndexes[selectedItem].
            if(itemIndexes.length>0) {
                for(int i=0;i<itemIndexes.length;++i) {
                    nameY += lineStep;
                    game.drawItemIcon(itemIndexes[i], colXs[1], nameY - 8);
                    game.graphics.drawString(GameConfig.itemTexts[itemIndexes[i]][0], colXs[2], nameY - GameConfig.lineHeight / 2, 0x14);
                    game.graphics.drawString("X" + game.player.items[itemIndexes[i]], colXs[3], nameY-GameConfig.lineHeight / 2, 0x14);
                }
                // 底部按键提示与选中道具说明
                Util.drawBorderedString(game.graphics,0xffffff, 0, "返回", 27, 136, 36);
                Util.drawBorderedString(game.graphics,0xffffff, 0, "使用", 152, 136, 40);
                game.graphics.drawImage(game.footerImage, 0, GameConfig.screenHeight, 36);
                game.graphics.setColor(0x222222);
                game.graphics.drawString(GameConfig.itemTexts[itemIndexes[selectedItem]][0]+": "+GameConfig.itemTexts[itemIndexes[selectedItem]][1],
                        16,GameConfig.screenHeight-(44+GameConfig.lineHeight)/2,20);
            }
            return;
        } else if(menuOpen) {
            if(menuSlide == 0) {
                menuX = GameConfig.screenWidth - 2 - menuWidth;
            } else {
                // Example with screen 176 and menuWidth 50: the rest x is 124, so sliding in goes
                // 166, 156 ... 126, 116, and then snaps to 123.
                menuX -= menuSlide;
                // 滑入到位或滑出关闭
                if(menuX < GameConfig.screenWidth - 2 - menuWidth) {
                    menuX = GameConfig.screenWidth - 2 - menuWidth -1;
                    menuSlide = 0;
                } else if(menuX > GameConfig.screenWidth) {
                    menuSlide = 0;
                    menuCursor = 0;
                    menuOpen  = false;
                    game.setSoftKeys("", "");
                }
            }
            game.fillPanel(game.graphics, menuX, 2, menuWidth, menuHeight,  GameConfig.panelColors[0]);
            game.graphics.setColor(2236962);
            int rowY;
            for(int i = 0; i < menuLabels.length; i++) {
                rowY=2+GameConfig.panelPadding[0]+GameConfig.lineHeight*i;
                Util.drawBorderedString(game.graphics, 16777215, 0, menuLabels[i], menuX+menuWidth / 2, rowY, 17);
            }
            // The arrow points at the current row only while the panel is at rest and settings are
            // closed.
            if(menuSlide == 0 && menuOpen && !settingsOpen){
                game.graphics.drawImage(game.arrowImage,
                        menuX - game.arrowImage.getWidth() - (int)(game.frameCount /3)%2*2,  2+GameConfig.panelPadding[0]+ GameConfig.lineHeight*menuCursor, 20);
            }
            if(settingsOpen) {
                // The panel is sized to the wider arrowed string, so the text fits whichever row
                // is selected.
                int width =GameConfig.font.stringWidth("声音设置: < 关 > ") +  GameConfig.panelPadding[2] + GameConfig.panelPadding[3];
                int height  =  GameConfig.lineHeight*2+ GameConfig.panelPadding[0] + GameConfig.panelPadding[1];
                game.fillPanel(game.graphics,(GameConfig.screenWidth-width)>>1, (GameConfig.screenHeight-height)>>1, width, height, GameConfig.panelColors[0]);
                game.graphics.setColor(0x222222);
                // 当前选中的设置项两侧带箭头
                if(menuCursor==0) {
                    game.graphics.drawString("声音设置: < " +(game.player.soundOn ? "开" : "关") + " > ",
                            GameConfig.screenWidth>>1, (GameConfig.screenHeight- GameConfig.lineHeight*2)>>1, 17);
                    game.graphics.drawString("震动设置:   " +(game.player.vibrateOn ? "开" : "关") + "   " ,
                            GameConfig.screenWidth>>1, GameConfig.screenHeight>>1, 17);
                } else {
                    game.graphics.drawString("声音设置:   " +(game.player.soundOn ? "开" : "关") + "   " ,
                            GameConfig.screenWidth>>1, (GameConfig.screenHeight - GameConfig.lineHeight*2)>>1, 17);
                    game.graphics.drawString("震动设置: < " +(game.player.vibrateOn ? "开" : "关") + " > ",
                            GameConfig.screenWidth>>1, GameConfig.screenHeight>>1, 17);
                }
                game.graphics.drawImage(game.arrowImage, (GameConfig.screenWidth-width)/2
                        - game.arrowImage.getWidth() - (int)(game.frameCount/3)%2*2,
                        (GameConfig.screenHeight-height)/2+GameConfig.panelPadding[0] + GameConfig.lineHeight*menuCursor, 20);
            }
            return;
        }

    }

    public void openMenu(boolean immediate) {
        // immediate shows the menu at its rest position with no slide.
        if(immediate) {
            menuOpen = true;
            game.setSoftKeys("确认", "返回");
            menuX = GameConfig.screenWidth - 2 - menuWidth;
            menuSlide = 0;
            menuCursor= 0;
        } else if(menuOpen) {
            // 已打开时开始滑出关闭
            if(menuSlide == 0) menuSlide = -10;
        } else {
            menuOpen = true;
            game.setSoftKeys("确认", "返回");
            menuCursor= 0;
            // The slide starts from the current menuX, which is off screen at first and after each
            // slide-out.
            menuSlide = 10;
        }
    }
    private void refreshItemList() {
        selectedItem=0;
        int n=0;
        // Two passes over the 16 item slots: the first counts non-zero slots to size the array,
        // the second fills it in ascending order.
        for(int i=0;i<16;++i) if(game.player.items[i]!=0) ++n;
        itemIndexes=new int[n];
        n=0;
        for(int i=0;i<16;++i) if(game.player.items[i]!=0) {itemIndexes[n]=i;++n;}
    }

    public void reloadImages(){
        try{
            walkImage=Image.createImage("/res/playerWalk.png");
            shadeImage=Image.createImage("/res/playerShade.png");
            frameImage=Image.createImage("/res/charFrame.png");
            expImage=Image.createImage("/res/exp.png");
        }catch(Exception e){ }
        // Reloads the images cleared by release(), plus the current level's tiles; enemy images
        // are not reloaded here.
        loadTileImages();
    }

    @Override
    public byte update() {
        // 背景音乐
        if (game.player.soundOn && levelIndex!=3 && levelIndex!=4) {
            if (!game.sound.isPlaying((byte)1)) game.sound.play((byte)1);
        } else if (game.player.soundOn) {
            if ((levelIndex==3 || levelIndex==4) && !game.sound.isPlaying((byte)6)) game.sound.play((byte)6);
        }
        if (pendingWarp && loadPhase==0) {
            // 开始过渡动画, 清除移动状态
            loadPhase=1;dashLevel=0;prevMoveState=moveState=STATE_IDLE;
        } else if (pendingWarp && loadPhase==2) {
            // 黑幕合拢后载入目标场景
            loadLevel(warpTarget);
            placeAtSpawn(warpSpawn);
            pendingWarp=false;
            animPhase = 0;
        }
        // Rendering comes before the transition so the bars are drawn over the scene.
        render();
        /*过渡动画期间不处理按键*/
        if (loadPhase>0) {
            updateTransition();
            return 1;
        } else {
            return handleInput();
        }
    }

    public void placeAtSpawn(int idx) {
        // Column [4] of the spawn row in the newly loaded level picks placement: 0 puts the player
        // 4 px left of the zone facing left, 1 puts them 4 px right of it facing right, 2 and 3
        // centre them minus 4 px with facing kept, and other values leave x unchanged.
        switch(GameData.warpZones[levelIndex][idx][4]) {
            case 0://区域左侧
                playerBox.x=GameData.warpZones[levelIndex][idx][0]-4-playerBox.width;
                facingDir=FACING_LEFT;
                break;
            case 1://区域右侧
                playerBox.x=GameData.warpZones[levelIndex][idx][0]+4+GameData.warpZones[levelIndex][idx][2];
                facingDir = 1;
                break;
            case 2://区域中间
                playerBox.x=GameData.warpZones[levelIndex][idx][0]
                        -4+GameData.warpZones[levelIndex][idx][2]/2;
                break;
            case 3://区域中间
                playerBox.x = GameData.warpZones[levelIndex][idx][0]
                        -4+GameData.warpZones[levelIndex][idx][2]/2;
                break;
        }
        // Y is set to the middle of the vertical limits; for example, height 208 with limits 80
        // and 20 gives 208-50-6 = 152.
        playerBox.y= GameConfig.screenHeight-(GameData.cameraLimits[levelIndex][0]+GameData.cameraLimits[levelIndex][1])/2-playerBox.height;
        moveState=STATE_IDLE;
        clampCamera();

    }
}
