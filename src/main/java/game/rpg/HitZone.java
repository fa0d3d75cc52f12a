/*
 * Puts one enemy on the map. box holds its foot rectangle in level coordinates, and target holds
 * the battle stage taken from its level. tick advances a two-frame animation, which draw renders
 * relative to the camera, asking the screen to load the type's sprite on first use.
 */
package game.rpg;

import javax.microedition.lcdui.Image;

/** An enemy on the map: touching its front edge from below starts a battle at its stage. */
public class HitZone {
    /** EDGE[0][1]: how far above the bottom of its box the enemy's front edge lies. */
    static final int[][] EDGE = {{0, 4}};

    GameScreen screen;
    int type;
    Rect box;
    /** Above 0 while the enemy is on the map. */
    int cooldown = 1;
    /** The battle stage it starts. */
    int target;
    int frame;

    public HitZone(GameScreen screen, int type, int x, int y, int w, int h) {
        this.screen = screen;
        this.type = type;
        box = new Rect(x, y, w, h);
        // The stage comes from the level, not the enemy type; every enemy on level 4 starts stage
        // 3.
        target = GameData.enemyStages[screen.levelIndex];
    }

    public void tick() {
        frame++;
    }

    /** Draws the enemy's frame, two frames box.width wide, standing on the bottom of its box. */
    public void draw() {
        if (screen.enemyImages[type] == null) {
            screen.loadEnemyImage(type);
        }
        Image image = screen.enemyImages[type];
        // The frame switches every 4 ticks. The sprite's bottom sits on the box's bottom, and its
        // x is the level x less cameraX.
        Util.drawClip(screen.game.graphics, image, frame / 4 % 2 * box.width, 0, box.x - screen.cameraX,
                box.y + box.height - image.getHeight(), box.width, image.getHeight());
    }
}
