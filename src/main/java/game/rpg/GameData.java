/*
 * Holds the static tables for the story and the map. Script rows point to each other by their next
 * column. Choice sets are flat int arrays read choiceStride values at a time. Every map table has
 * one entry per level, 0 to 4, and is indexed by level, so a new level needs a row in each. For
 * example, enemies on level 4 start battles at stage 3.
 */
package game.rpg;

/** The chapter-0 script and choices, and the map levels 0 to 4. */
public class GameData {

    /** Chapter-0 rows {type, scene, character, text id, next}; type 1 a line, 2 a choice, 5 back to scene 1. */
    static final int[][] defaultScript = {
        {0, 0, 0, 0, 0},
        {1, 1, 1, 1, 6},
        {1, 1, 2, 2, 7},
        {1, 1, 1, 3, 8},
        {1, 1, 2, 4, 8},
        {1, 1, 0, 5, 6},
        {1, 1, 0, 6, 7},
        {1, 1, 0, 7, 8},
        {2, 1, 1, 8, 0},
        {1, 3, 2, 9, 15},
        {1, 3, 2, 10, 16},
        {1, 3, 1, 11, 17},
        {1, 3, 2, 12, 18},
        {1, 3, 1, 13, 18},
        {1, 3, 0, 14, 15},
        {1, 3, 0, 15, 16},
        {1, 3, 0, 16, 17},
        {1, 3, 0, 17, 18},
        {2, 3, 2, 18, 1},
        {5, 3, 0, 19, 0},
        {1, 3, 1, 20, 21},
        {1, 3, 2, 21, 22},
        {1, 3, 0, 22, 0}
    };
    /**
     * Not final, so it can be pointed at another table. It starts at the chapter-0 script.
     */
    static int[][] script = defaultScript;

    /**
     * Choice sets: per choice {text id, action, argument, argument}. Actions: 1 go to a row, 3 the
     * map at a level and spawn, 4 a battle at a stage, 5 nothing, 6 a scene, 7 the map.
     */
    static final int[][] defaultChoices = {
        {23, 7, 0, 1, 24, 6, 3, 0, 25, 5, 0, 0},
        {26, 1, 19, 0, 27, 3, 1, 0, 28, 4, 6, 0, 29, 1, 20, 0}
    };
    /**
     * Like script, this starts at the chapter-0 choices.
     */
    static int[][] choices = defaultChoices;
    /**
     * Choice n of a set starts at n * 4. In set 1, choice 1 is {27, 3, 1, 0}: text 27, opening the
     * map at level 1, spawn 0.
     */
    static final int choiceStride = 4;
    /** Where each character stands: -1 left, 1 right. */
    static final int[] characterSide = {-1, -1, 1};

    /**
     * Indexed by level, then by the tile column of the layer rows, so tile 2 is "grass".
     */
    static final String[][] tileNames = {
        {"hill", "tree", "grass"}, {"hill", "tree", "grass"}, {"hill", "tree", "grass"},
        {"hill", "tree", "grass"}, {"hill", "tree", "grass"}
    };
    /**
     * Level widths in pixels. Level 4 is narrower, at 264.
     */
    static final int[] levelWidths = {352, 352, 352, 352, 264};
    /** Walkable band per level {top, bottom}, both measured up from the screen bottom. */
    static final int[][] cameraLimits = {{80, 20}, {80, 20}, {80, 20}, {80, 20}, {80, 20}};
    /** Layer rows {tile, first x, bottom up from the screen bottom, spacing}. */
    static final int[][][] backLayer = {
        {{0, 0, 80, 120}}, {{0, 40, 80, 120}}, {{0, 0, 80, 150}}, {{0, 60, 80, 120}}, {{0, 0, 80, 100}}
    };
    /**
     * Same row format as backLayer, using tile 1 at closer spacings.
     */
    static final int[][][] midLayer = {
        {{1, 30, 80, 90}}, {{1, 10, 80, 70}}, {{1, 50, 80, 110}}, {{1, 20, 80, 80}}, {{1, 40, 80, 90}}
    };
    /**
     * Tile 2 sits on the screen bottom and repeats every 64 pixels from x 0 on every level.
     */
    static final int[][][] frontLayer = {
        {{2, 0, 0, 64}}, {{2, 0, 0, 64}}, {{2, 0, 0, 64}}, {{2, 0, 0, 64}}, {{2, 0, 0, 64}}
    };
    /**
     * Warp zones {x, top up from the screen bottom, width, height, side, kind, target, spawn,
     * required level}; kind 0 a level, 1 a story scene, 2 a chapter; side 3 is entered with up.
     */
    static final int[][][] warpZones = {
        {{0, 80, 8, 60, 1, 1, 1, 0, 1}, {344, 80, 8, 60, 0, 0, 1, 0, 1}},
        {{0, 80, 8, 60, 1, 0, 0, 1, 1}, {344, 80, 8, 60, 0, 0, 2, 0, 1}, {160, 90, 24, 10, 3, 2, 1, 0, 2}},
        {{0, 80, 8, 60, 1, 0, 1, 1, 1}, {344, 80, 8, 60, 0, 0, 3, 0, 2}, {160, 90, 24, 10, 3, 1, 3, 0, 1}},
        {{0, 80, 8, 60, 1, 0, 2, 1, 1}, {344, 80, 8, 60, 0, 2, 3, 0, 1}, {160, 90, 24, 10, 3, 0, 4, 1, 1}},
        {{0, 80, 8, 60, 1, 0, 3, 1, 1}, {120, 90, 24, 10, 3, 1, 1, 0, 1}}
    };
    /** Enemies' foot boxes {x, y, width, height} per level. */
    static final int[][][] zoneRects = {
        {{220, 150, 24, 8}},
        {{120, 140, 24, 8}, {260, 165, 24, 8}},
        {{230, 150, 24, 8}},
        {{100, 140, 24, 8}, {250, 160, 24, 8}},
        {{190, 150, 24, 8}}
    };
    /** The battle stage of each level's enemies. */
    static final int[] enemyStages = {0, 0, 1, 1, 3};
}
