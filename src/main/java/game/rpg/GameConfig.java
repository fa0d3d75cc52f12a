/*
 * Holds the fixed numbers every screen reads: a 176 x 208 drawing area, the medium system font
 * with 20-pixel lines, panel padding and colours, and the item and enemy tables indexed by item id
 * or enemy type.
 */
package game.rpg;

import javax.microedition.lcdui.Font;

/** Screen, text and panel sizes, item and enemy tables shared by every screen. */
public class GameConfig {
    static final int screenWidth = 176;
    static final int screenHeight = 208;
    /**
     * Text is wrapped and measured against this one font throughout.
     */
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Every stacked line of text is placed this far below the one before, whatever the font's own
     * height.
     */
    static final int lineHeight = 20;
    /** Panel padding: top, bottom, left, right. */
    static final int[] panelPadding = {4, 4, 4, 4};
    /** Dialog text margins inside the dialog box: top, bottom, left, right. */
    static final int[] textMargins = {3, 2, 6, 6};
    /**
     * Indexed by the style passed to drawPanel. Colour 0 is also used for the status and message
     * panels.
     */
    static final int[] panelColors = {0xf0d8a0, 0xc0c0c0};
    /** Height the player is raised at each frame of the action jump; 0 is standing. */
    static final int[] frameDelays = {0, 4, 8, 10, 8, 4};
    /** Item name and description by item id. */
    static final String[][] itemTexts = {
        {"止血草", "恢复30点体力"},
        {"金创药", "恢复80点体力"},
        {"还魂丹", "恢复200点体力"}
    };
    /** Item effects by item id; [1] is the hp restored. */
    static final int[][] itemEffects = {{0, 30}, {0, 80}, {0, 200}};
    /** Popup number colours {text, outline}: zero, loss, gain. */
    static final int[][] NUMBER_COLORS = {{0xffffff, 0}, {0xff3030, 0}, {0x30ff30, 0}};
    /** Enemy stats by type: {hp, defense, attack}. */
    static final int[][] ENEMY_STATS = {
        {20, 10, 8}, {32, 20, 12}, {45, 30, 16}, {90, 40, 20}, {60, 35, 18}, {80, 40, 22}, {150, 50, 26}
    };
}
