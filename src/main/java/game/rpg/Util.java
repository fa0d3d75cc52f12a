/*
 * Collects static helpers. They cover clipped drawing from sprite strips, outlined text, word
 * wrapping, string replacement and rectangle overlap. They also include a stepped reveal effect
 * whose progress lives in the shared transitionStep, and the level formulas for exp, hp, attack
 * and defense.
 */
package game.rpg;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Drawing, text and level helpers shared by the screens. */
public class Util {

    /** Steps a scene reveal takes in drawTransition. */
    static final int TRANSITION_STEPS = 8;
    /**
     * Shared by every caller of drawTransition, so only one reveal can run at a time. It returns
     * to 0 when a reveal finishes.
     */
    static int transitionStep;

    /** Draws the w x h part of img at (srcX, srcY) at (x, y). */
    public static void drawClip(Graphics g, Image img, int srcX, int srcY, int x, int y, int w, int h) {
        // The clip limits drawing to the destination, and the image is shifted by the source
        // offset so that part lands there. 20 is TOP | LEFT.
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, 20);
        // Restores a full-screen clip, which later drawing relies on.
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    public static void drawBorderedString(Graphics g, int color, int outline, String s, int x, int y, int anchor) {
        // The outline comes from drawing the text in the outline colour at four 1-pixel offsets
        // before the text itself.
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    public static void drawWrappedString(Graphics g, String text, int x, int y, int width, int anchor, int color) {
        // With no break characters, lines are cut wherever the width runs out.
        Vector lines = wrapText(text, GameConfig.font, width, "");
        g.setColor(color);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), x, y + i * GameConfig.lineHeight, anchor);
        }
    }

    /**
     * Splits text into lines no wider than width. A line that overflows is cut after its last
     * break character, or before the character that does not fit when it has none.
     */
    public static Vector wrapText(String text, Font font, int width, String breakChars) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int lastBreak = -1;
            // end stops at the first character that would make the line wider than width.
            while (end < text.length() && font.substringWidth(text, start, end - start + 1) <= width) {
                if (breakChars.indexOf(text.charAt(end)) >= 0) {
                    lastBreak = end;
                }
                end++;
            }
            // For "ab cd" where only four characters fit, the break at index 2 cuts the line to
            // "ab " and "cd" follows.
            if (end < text.length() && lastBreak >= 0) {
                end = lastBreak + 1;
            } else if (end == start) {
                end++;
            }
            lines.addElement(text.substring(start, end));
            start = end;
        }
        return lines;
    }

    public static String replace(String text, String from, String to) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        int found;
        // Matches are replaced left to right without overlap, so replace("aaa", "aa", "b") gives
        // "ba".
        while ((found = text.indexOf(from, start)) >= 0) {
            out.append(text.substring(start, found)).append(to);
            start = found + from.length();
        }
        return out.append(text.substring(start)).toString();
    }

    public static boolean intersects(Rect a, Rect b) {
        // Strict comparisons mean rectangles that only share an edge do not intersect.
        return a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height && b.y < a.y + a.height;
    }

    /**
     * Draws the next step of revealing image over the w x h area at (x, y): style 0 wipes from
     * the left, 1 from the right, 2 from the top, 3 from the bottom, 4 opens from the middle
     * sideways and 5 from the middle up and down. Answers whether the reveal goes on.
     */
    public static boolean drawTransition(Graphics g, Image image, int x, int y, int w, int h, int style) {
        transitionStep++;
        // For w = 80 at step 3, sw = 80 * 3 / 8 = 30.
        int sw = w * transitionStep / TRANSITION_STEPS;
        int sh = h * transitionStep / TRANSITION_STEPS;
        int[] part;
        switch (style) {
            case 1:
                // Style 1 shows the rightmost sw columns; with w 80 and sw 30 that is x 50 to 80.
                part = new int[]{w - sw, 0, sw, h};
                break;
            case 2:
                part = new int[]{0, 0, w, sh};
                break;
            case 3:
                part = new int[]{0, h - sh, w, sh};
                break;
            case 4:
                // Style 4 centres the shown strip; with w 80 and sw 30 it starts at 25.
                part = new int[]{(w - sw) / 2, 0, sw, h};
                break;
            case 5:
                part = new int[]{0, (h - sh) / 2, w, sh};
                break;
            default:
                part = new int[]{0, 0, sw, h};
                break;
        }
        drawClip(g, image, part[0], part[1], x + part[0], y + part[1], part[2], part[3]);
        // Steps 1 to 7 answer true. Step 8 draws the whole area, resets the counter and answers
        // false.
        if (transitionStep < TRANSITION_STEPS) {
            return true;
        }
        transitionStep = 0;
        return false;
    }

    public static int expForLevel(int level) {
        // Exp needed for the next level is 10 per level, so level 3 needs 30.
        return 10 * level;
    }

    public static int maxHpForLevel(int level) {
        // Max hp is 80 plus 20 per level, so level 1 has 100 and level 5 has 180.
        return 80 + 20 * level;
    }

    public static int attackForLevel(int level) {
        // Attack is 10 plus 4 per level, so level 1 has 14.
        return 10 + 4 * level;
    }

    public static int defenseForLevel(int level) {
        // Defense is 5 per level, so level 2 has 10.
        return 5 * level;
    }
}
