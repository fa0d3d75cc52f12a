/*
 * Runs one enemy's part of a battle. When the battle screen sets it to STATE_TURN, each call to
 * act moves it at most STEP pixels toward the spot WIDTH to the right of the screen's homeX/homeY.
 * On arrival it deals its damage, then waits and walks back to its own home. Once there it goes
 * idle and calls nextActor so the next unit acts. update counts the frames each state has lasted,
 * setState resets that count, and draw chooses the sprite frame from the state and the count.
 */
package game.rpg;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/** An enemy in battle, with its own turn: step up to the player, strike, step back. */
public class BattleUnit {
    static final int WIDTH = 40;
    static final int HEIGHT = 48;
    static final int STEP = 8;
    /** Frames the strike is held before stepping back. */
    static final int STRIKE_FRAMES = 6;
    static final byte STATE_IDLE = 0;
    static final byte STATE_TURN = 5;
    static final byte STATE_RETURN = 6;
    static final byte STATE_STRUCK = 7;

    BattleScreen screen;
    int type;
    int x, y;
    int homeX, homeY;
    int hp;
    boolean dead;
    byte state;
    int timer;
    Image image;

    public BattleUnit(BattleScreen screen, int type, int x, int y) {
        this.screen = screen;
        this.type = type;
        this.x = homeX = x;
        this.y = homeY = y;
        // Starting hp is column 0 of this type's ENEMY_STATS row, so type 3 starts at 90.
        hp = GameConfig.ENEMY_STATS[type][0];
        try {
            image = Image.createImage("/res/enemy" + type + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setState(byte newState) {
        state = newState;
        timer = 0;
        // Places the screen's hit effect up and to the left of the unit's feet. A unit at (100,
        // 150) puts it at (82, 150 - 24 - 12 = 114).
        if (state == STATE_STRUCK) {
            screen.effectTimer = 1;
            screen.effectX = x - 18;
            screen.effectY = y - HEIGHT / 2 - 12;
        }
    }

    public void update() {
        timer++;
    }

    /** Runs one frame of its turn; when it is back home the next unit acts. */
    public void act() {
        if (state == STATE_TURN) {
            if (moveTo(screen.homeX + WIDTH, screen.homeY)) {
                // Damage is the type's attack (column 2) less a fifth of the player's defense, but
                // never below 1. Type 0 (attack 8) against defense 10 deals 8 - 2 = 6.
                int damage = Math.max(1, GameConfig.ENEMY_STATS[type][2] - screen.game.player.defense / 5);
                screen.changeHp(-damage);
                if (screen.game.player.vibrateOn) {
                    Display.getDisplay(screen.game.midlet).vibrate(200);
                }
                setState(STATE_RETURN);
            }
        } else if (state == STATE_RETURN && timer > STRIKE_FRAMES && moveTo(homeX, homeY)) {
            setState(STATE_IDLE);
            screen.nextActor();
        }
    }

    /** Steps toward (tx, ty); answers whether it is there. */
    private boolean moveTo(int tx, int ty) {
        // Each axis moves by the gap clamped to ±STEP, so the unit lands exactly on the target. A
        // 20-pixel gap is covered as 8, 8, 4.
        x += Math.max(-STEP, Math.min(STEP, tx - x));
        y += Math.max(-STEP, Math.min(STEP, ty - y));
        return x == tx && y == ty;
    }

    public void changeHp(int amount) {
        hp += amount;
        if (hp <= 0) {
            hp = 0;
            dead = true;
        }
    }

    /** Frames: 0 and 1 idle, 2 acting or struck. */
    public void draw() {
        // When idle it alternates frames 0 and 1 every 6 frames. Every other state shows frame 2.
        int frame = state == STATE_IDLE ? timer / 6 % 2 : 2;
        // The sprite is anchored by its bottom centre at (x, y).
        Util.drawClip(screen.game.graphics, image, frame * WIDTH, 0, x - WIDTH / 2, y - HEIGHT, WIDTH, HEIGHT);
    }

    public void drawCursor() {
        Image arrow = screen.selArrow;
        // The arrow bobs up 2 pixels, toggling every 3 frames of the canvas's frameCount.
        screen.game.graphics.drawImage(arrow, x - arrow.getWidth() / 2,
                y - HEIGHT - arrow.getHeight() - (int) (screen.game.frameCount / 3L % 2L) * 2, 20);
    }

    public void release() {
        image = null;
    }
}
