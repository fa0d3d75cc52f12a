/*
 * Runs the story dialogue screen: it loads chapter script tables and texts, steps through script
 * rows, types each wrapped line out one character per frame, shows choice panels and hosts a
 * sliding side menu with status, sound, item and save/exit sub-screens. tick is the per-frame
 * entry: it resolves pendingScript (redirecting some chapter-0 rows by player event flags), calls
 * startNode to apply that row, then either plays the scene transition from bufferImage or calls
 * render and handleInput. handleInput's return code tells the caller what to do next, with 1
 * meaning stay here. Chapter, scene, scriptIndex and the event flags live on engine.player and are
 * read and written throughout, so loadChapter must run before any index into GameData.script.
 */
package game.rpg;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DialogScreen {

    final static byte ROW_HEIGHT = 18;
    final static byte ICON_HEIGHT = 22;
    final static byte PADDING = 1;
    final static int NO_INDEX = -1;
    final static int ZERO = 0;

    /**
     * The script row now on screen; row is the incoming one, and startNode compares the two to
     * skip reloading an unchanged scene or character. Row layout: [0] node type (1 continue, 2
     * choice, 5 back to scene 1), [1] scene id, [2] character id, [3] text id, [4] next row or
     * choice set.
     */
    int[] currentRow;
    int[] row;
    String currentText = "";
    String[] choiceLabels;
    byte phase = 0;
    byte wordStart;
    /**
     * Offset from wordStart of the line being typed; render draws lines wordStart through
     * wordStart + visibleWords.
     */
    byte visibleWords;
    byte textCharIndex;
    byte randomFrame;
    byte menuCursor;
    byte spareCounter = 0;
    byte spareState;
    boolean inChoice = false;
    /**
     * True while a scene transition is pending; tick hands each frame to drawTransition until it
     * reports done.
     */
    boolean bufferReady;
    boolean textDone;
    boolean soundMenuOpen = false;
    boolean menuOpen = false;
    boolean showingInfo;
    boolean inItemMenu = false;
    int choiceSet;
    int menuX;
    int itemCursor = 0;
    /**
     * Menu slide step in pixels per frame: positive slides in (menuX shrinks), negative slides
     * out, 0 means at rest.
     */
    int scrollSpeed;
    int choiceHeight;
    int choiceWidth;
    int lastSceneId = -1;
    /**
     * Script row to start on the next tick; 0 means nothing queued, so row 0 is never started this
     * way.
     */
    int pendingScript;
    int menuLabelWidth;
    int menuHeight;
    int menuBarHeight;
    /**
     * Chapter script read from /res/N.chap, five ints per row, installed as GameData.script.
     */
    int[][] chapterTable;
    int[] itemIds;
    Image sceneImage;
    Image buttonImage;
    Image bufferImage;
    Image charImage;
    Image portraitImage;
    Image overlayImage;
    Image infoImage;
    Image tempImage;
    Vector wordList;
    /**
     * Chapter text lines read from /res/txtN.config; in chapters above 0, a row's [3] indexes this
     * vector instead of the engine text table.
     */
    Vector configTexts;
    GameCanvas engine;

    /**
     * Order matches the menuCursor switch in handleInput (0 to 5), and the last entry is the one
     * that raises the exit prompt.
     */
    String[] menuLabels = {"继续", "状态", "设置", "道具", "存档", "退出"};

    /**
     * Sets menu geometry and images, then uses engine.entryMode to pick the start: 5 loads chapter
     * entryTarget and queues its row 1, 4 puts the player in chapter 0 at scene entryTarget, 3
     * only clears the mode, and any other value resumes the saved chapter and scene.
     */
    public DialogScreen(GameCanvas canvas) {
        engine = canvas;
        menuBarHeight = 46;
        // Menu width comes from one two-character label plus horizontal padding and 2; all six
        // labels also have two characters.
        menuLabelWidth = GameConfig.font.stringWidth("状态") + GameConfig.panelPadding[2] + GameConfig.panelPadding[3] + 2;
        menuHeight = menuLabels.length * GameConfig.lineHeight + GameConfig.panelPadding[0] + GameConfig.panelPadding[1];
        // Starting at screenWidth puts the menu entirely off the right edge, i.e. closed.
        menuX = GameConfig.screenWidth;

        // Load failures are swallowed and leave the images null; the transition buffer is
        // screen-wide and 160 pixels high.
        try {
            buttonImage = Image.createImage("/res/button.png");
            bufferImage = Image.createImage(GameConfig.screenWidth, 160);
        } catch (Exception e) {
        }
        GameData.choices = GameData.defaultChoices;
        boolean enteredDialogue = false;
        if (engine.entryMode == 3) {
            engine.entryMode = 0;
        } else {
            if (engine.entryMode == 5) {
                loadChapter(engine.entryTarget);
                enteredDialogue = true;
                engine.entryMode = 0;
            } else {
                if (engine.entryMode == 4) {
                    engine.player.chapter = 0;
                    engine.player.scene = engine.entryTarget;
                    engine.entryMode = 0;
                }
            }
        }
        // Row 0 serves only as the comparison baseline for startNode; the chapter's first shown
        // row is 1.
        if (enteredDialogue) {
            currentRow = GameData.script[0];
            pendingScript = 1;
        } else {
            // In chapter 0, changeScene with event checking may queue row 5 or 14 for scenes 1 and
            // 3; other chapters resume at the saved scriptIndex.
            loadChapter(engine.player.chapter);
            currentRow = GameData.script[0];
            if (engine.player.chapter == 0) {
                changeScene(engine.player.scene, true);
            } else {
                pendingScript = engine.player.scriptIndex;
            }
        }
        // Music stops here; tick restarts track 1 on the next frame if sound is on.
        engine.sound.stop();
    }

    /**
     * Scene 0 means no background image; if loading fails, the previous sceneImage is kept.
     */
    private void loadScene(int sceneIndex) {
        if (sceneIndex == 0) {
            sceneImage = null;
        } else {
            try {
                sceneImage = Image.createImage(new StringBuffer().append("/res/scene").append(sceneIndex).append(".png").toString());
            } catch (Exception e) {
            }
        }
    }

    /**
     * The old image is dropped and collected before loading, so two character images are never
     * held at once; a failed load leaves charImage null. portraitImage is cleared only for id 0.
     */
    private void loadCharacter(int charIndex) {
        if (charIndex == 0) {
            charImage = null;
            portraitImage = null;
        } else {
            try {
                charImage = null;
                System.gc();
                charImage = Image.createImage(new StringBuffer().append("/res/char").append(charIndex).append(".png").toString());
            } catch (Exception e) {
            }
        }
    }

    /**
     * GameData.choices[set] is flat, choiceStride ints per choice, so the count is length /
     * stride: a 12-int set with a stride of 4 gives 3 choices.
     */
    private void loadChoices() {
        choiceSet = currentRow[4];
        int choiceCount = GameData.choices[choiceSet].length / GameData.choiceStride;
        choiceLabels = new String[choiceCount];
        for (int i = 0; i < choiceCount; i++) {
            // map choice text IDs through the text table
            choiceLabels[i] = engine.getText(GameData.choices[choiceSet][i * GameData.choiceStride]);
        }
        // Opening choices resets the cursor to the first entry.
        inChoice = true;
        menuCursor = 0;
        choiceWidth = 0;
        for (int i = 0; i < choiceCount; i++) {
            if (choiceWidth < GameConfig.font.stringWidth(choiceLabels[i])) {
                choiceWidth = GameConfig.font.stringWidth(choiceLabels[i]);
            }
        }
        // Panel width is the widest label plus left and right padding.
        choiceWidth += GameConfig.panelPadding[2] + GameConfig.panelPadding[3];
        // The choice panel is one line per choice high, plus top and bottom
        // padding. With 3 choices, a 20-pixel line and 4 pixels of padding each side, it is 68.
        choiceHeight = choiceCount * GameConfig.lineHeight + GameConfig.panelPadding[0] + GameConfig.panelPadding[1];
    }

    /**
     * Stores the chapter in lastSceneId, and for chapters 1 and 2 returns to chapter 0 at scene 1,
     * where changeScene queues row 5.
     */
    private void applyAnimState() {
        lastSceneId = engine.player.chapter;
        if (engine.player.chapter == 1) {
            loadChapter(0);
            engine.player.scene = 1;
            changeScene(engine.player.scene, true);
        } else if (engine.player.chapter == 2) {
            loadChapter(0);
            engine.player.scene = 1;
            changeScene(engine.player.scene, true);
        }
    }

    /**
     * Applies row: reloads the scene or character only when its id differs from currentRow's,
     * fetches the text (chapter configTexts with %char% replaced by the player name above chapter
     * 0, else the engine text table), wraps it and resets the typewriter. The row then becomes
     * currentRow and pendingScript is cleared so tick does not start it again.
     */
    public void startNode() {
        if (currentRow[1] != row[1]) {
            changeScene(row[1], false);
        }
        if (currentRow[2] != row[2]) {
            loadCharacter(row[2]);
        }
        if (engine.player.chapter > 0) {
            currentText = (String) configTexts.elementAt(row[3]);
            currentText = Util.replace(currentText, "%char%", engine.player.name);
        } else {
            // map text ID through the text table for normal dialogue
            currentText = engine.getText(row[3]);
        }
        // After this replacement no ASCII commas remain, so the ',' break character passed to
        // wrapText never matches.
        currentText = Util.replace(currentText, ",", "，");
        if (engine.entryMode == 2) {
            engine.entryMode = 0;
            engine.entryValue = 0;
        }
        // Wrap width is the text area between the left and right margins minus 14, the width of
        // the continue button that render draws at the right edge.
        wordList = Util.wrapText(currentText, GameConfig.font, (GameConfig.screenWidth - GameConfig.textMargins[2] - GameConfig.textMargins[3]) - 14, " ,:");
        textCharIndex = 0;
        visibleWords = 0;
        wordStart = 0;
        textDone = false;
        // scriptIndex records the row now shown; the constructor resumes from it in chapters above
        // 0.
        engine.player.scriptIndex = pendingScript;
        // Same row that tick loaded into row, since tick read it from
        // GameData.script[pendingScript].
        currentRow = GameData.script[engine.player.scriptIndex];
        pendingScript = 0;
    }

    /**
     * true opens the menu at rest at once. false on an open menu starts a slide out unless a slide
     * is already running. false on a closed menu opens it and slides in at 10 pixels per frame
     * from the current menuX.
     */
    public void toggleMenu(boolean open) {
        if (open) {
            menuOpen = true;
            engine.setSoftKeys("确认", "返回");
            // This is the fully open position. Opening with true shows the
            // menu at once, with no slide.
            menuX = (GameConfig.screenWidth + 1) - menuLabelWidth;
            scrollSpeed = 0;
            menuCursor = 0;
        } else if (menuOpen) {
            // A call during any running slide is ignored, so pressing again mid-slide does not
            // reverse it.
            if (scrollSpeed == 0) {
                scrollSpeed = -10;
            }
        } else {
            menuOpen = true;
            engine.setSoftKeys("确认", "返回");
            menuCursor = 0;
            scrollSpeed = 10;
        }
    }

    /**
     * Repaints the scene and dialog box and picks a transition style 0 to 5 for drawTransition,
     * from a Random reseeded with the clock on each call.
     */
    private void drawFrame() {
        Random random = new Random(System.currentTimeMillis());
        randomFrame = (byte) (Math.abs(random.nextInt()) % 6);
        drawBackground();
        engine.graphics.drawImage(engine.dialogBoxImage, 0, GameConfig.screenHeight - menuBarHeight, 20);
    }

    /**
     * With no fade running and no transition pending, it marks a transition and paints the old
     * scene to the screen first. It then loads the new scene and renders it into bufferImage,
     * which tick reveals with drawTransition.
     */
    public void changeScene(int targetId, boolean checkEvent) {
        if (engine.fadeTimer == 0 && !bufferReady) {
            bufferReady = true;
            drawFrame();
        }
        // In chapter 0, scene 1 queues row 5 and scene 3 queues row 14; tick may redirect these by
        // event flags.
        if (engine.player.chapter == 0 && checkEvent) {
            switch (targetId) {
                case 1:
                    pendingScript = 5;
                    break;
                case 3:
                    pendingScript = 14;
                    break;
            }
        }
        loadScene(targetId);
        // Nothing is buffered when a fade was running and no transition was already pending.
        if (bufferReady) {
            renderBuffer();
        }
        engine.player.scene = targetId;
    }

    /**
     * Drops every Image field this screen holds; after this, renderBuffer would dereference the
     * null bufferImage, so the screen should not be ticked again.
     */
    public void releaseImages() {
        tempImage = null;
        infoImage = null;
        bufferImage = null;
        buttonImage = null;
        overlayImage = null;
        portraitImage = null;
        charImage = null;
        sceneImage = null;
        System.gc();
    }

    /**
     * Handles one frame of keys in priority order: open message, menu-open key, status screen,
     * item menu, side menu with its sound dialog, choice panel, then text advance. It returns 1 to
     * stay, 2 to leave after the exit prompt, and 4, 7, 8 or 9 for choice actions and chapter
     * endings after setting the engine fields the caller reads. The codes 131072, 4096 and 32 act
     * together as confirm everywhere.
     */
    public byte handleInput() {
        if (engine.messageShown) {
            // The exit prompt is recognised by an open menu with the cursor on the last label,
            // because case 5 below is what raised that message.
            if (menuOpen && menuCursor == menuLabels.length - 1) {
                // exit prompt: confirm saves before leaving, back leaves without saving
                if (engine.pressed(131072, true) || engine.pressed(4096, true) || engine.pressed(32, true)) {
                    engine.player.save();
                    engine.messageShown = false;
                    engine.setSoftKeys("", "");
                    return 2;
                }
                if (engine.pressed(262144, true)) {
                    engine.messageShown = false;
                    engine.setSoftKeys("", "");
                    return 2;
                }
            } else if (engine.pressed(131072, true) || engine.pressed(4096, true) || engine.pressed(32, true)) {
                if (menuOpen && !inItemMenu) {
                    engine.setSoftKeys("确认", "返回");
                } else {
                    engine.setSoftKeys("", "");
                }
                engine.messageShown = false;
            }
            // While a message is up, no other input is handled this frame.
            return 1;
        } else {
            if (!menuOpen && engine.pressed(262144, true)) {
                toggleMenu(false);
            }
            // The status screen closes on confirm and releases infoImage.
            if (showingInfo) {
                if (engine.pressed(131072, true) || engine.pressed(4096, true) || engine.pressed(32, true)) {
                    showingInfo = false;
                    infoImage = null;
                    engine.setSoftKeys("确认", "返回");
                    System.gc();
                }
            } else if (inItemMenu) {
                // The first pair of codes steps back and the second steps forward; adding the
                // length before % keeps the index non-negative, so cursor 0 of 3 items goes to 2.
                if (engine.pressed(1024, true) || engine.pressed(4, true)) {
                    if (itemIds.length > 0) {
                        itemCursor = (itemCursor - 1 + itemIds.length) % itemIds.length;
                    }
                } else if (engine.pressed(16384, true) || engine.pressed(256, true)) {
                    if (itemIds.length > 0) {
                        itemCursor = (itemCursor + 1) % itemIds.length;
                    }
                } else if (engine.pressed(131072, true) || engine.pressed(4096, true) || engine.pressed(32, true)) {
                    // only items 0..2 restore hp
                    if (itemIds.length > 0 && itemIds[itemCursor] >= 0 && itemIds[itemCursor] <= 2) {
                        // At full hp the item is not consumed and a message is shown instead.
                        if (engine.player.hp == engine.player.maxHp) {
                            engine.messageShown = true;
                            engine.message = "\u4f53\u529b\u5df2\u6ee1,\u4e0d\u9700\u8981\u518d\u52a0\u4e86";
                            engine.setSoftKeys("确定", "");
                        } else {
                            // One item is used and hp rises by itemEffects[id][1], clamped: hp 80,
                            // maxHp 100 and an effect of 50 give 130, cut to 100.
                            engine.player.items[itemIds[itemCursor]] = engine.player.items[itemIds[itemCursor]] - 1;
                            engine.player.hp += GameConfig.itemEffects[itemIds[itemCursor]][1];
                            if (engine.player.hp > engine.player.maxHp) {
                                engine.player.hp = engine.player.maxHp;
                            }
                            // Rebuilt because the count may reach zero and drop the entry; the
                            // cursor returns to 0.
                            buildItemList();
                        }
                    }
                } else if (engine.pressed(262144, true)) {
                    inItemMenu = false;
                    engine.setSoftKeys("确认", "返回");
                }
            } else if (menuOpen) {
                // In the sound dialog, cursor 0 is the sound row and 1 the vibration row; four
                // toggle codes flip the selected setting, the other four swap the row via 1 -
                // cursor, and leaving restores cursor 2 so the menu points back at its settings
                // label.
                if (soundMenuOpen) {
                    if (engine.pressed(262144, true)) {
                        soundMenuOpen = false;
                        menuCursor = 2;
                    } else if (engine.pressed(2048, true) || engine.pressed(16, true) || engine.pressed(8192, true) || engine.pressed(64, true)) {
                        if (menuCursor == 0) {
                            engine.player.soundOn = !engine.player.soundOn;
                            if (engine.player.soundOn) {
                                engine.sound.play((byte) 1);
                            } else {
                                engine.sound.stop();
                            }
                        } else {
                            engine.player.vibrateOn = !engine.player.vibrateOn;
                        }
                    } else if (engine.pressed(16384, true) || engine.pressed(256, true) || engine.pressed(1024, true) || engine.pressed(4, true)) {
                        menuCursor = (byte) (1 - menuCursor);
                    }
                }
                if (engine.pressed(131072, true) || engine.pressed(4096, true) || engine.pressed(32, true)) {
                    if (engine.messageShown) {
                        engine.messageShown = false;
                        if (inItemMenu) {
                            engine.setSoftKeys("", "");
                        } else {
                            engine.setSoftKeys("确认", "返回");
                        }
                    } else if (soundMenuOpen) {
                        soundMenuOpen = false;
                        menuCursor = 2;
                    } else {
                        // Cases follow menuLabels order: 0 slides the menu shut, 1 sets the flag
                        // render uses to draw engine.drawStatus, 2 opens the sound dialog, 3 lists
                        // held items, 4 saves and reports, 5 raises the exit prompt that the top
                        // of this method answers.
                        switch (menuCursor) {
                            case 0:
                                toggleMenu(false);
                                break;
                            case 1:
                                showingInfo = true;
                                engine.setSoftKeys("确认", "");
                                break;
                            case 2:
                                soundMenuOpen = true;
                                menuCursor = 0;
                                break;
                            case 3:
                                inItemMenu = true;
                                buildItemList();
                                engine.setSoftKeys("", "");
                                break;
                            case 4:
                                engine.player.save();
                                engine.message = "存档完毕";
                                engine.messageShown = true;
                                engine.setSoftKeys("确认", "");
                                break;
                            case 5:
                                engine.messageShown = true;
                                engine.message = "退出前是否存档?";
                                engine.setSoftKeys("是", "否");
                                break;
                        }
                    }
                } else if (engine.pressed(16384, true) || engine.pressed(256, true)) {
                    // Forward wraps over six labels, 5 back to 0; landing anywhere but the
                    // settings label closes the sound dialog.
                    menuCursor = (byte) (++menuCursor % menuLabels.length);
                    if (menuCursor != 2) {
                        soundMenuOpen = false;
                    }
                } else if (engine.pressed(1024, true) || engine.pressed(4, true)) {
                    // Adding the length first avoids a negative index, so 0 steps back to 5.
                    menuCursor = (byte) ((menuLabels.length + menuCursor - 1) % menuLabels.length);
                    if (menuCursor != 2) {
                        soundMenuOpen = false;
                    }
                } else if (engine.pressed(262144, true)) {
                    toggleMenu(false);
                }
            } else if (inChoice) {
                if (engine.pressed(131072, true) || engine.pressed(4096, true) || engine.pressed(32, true)) {
                    // each choice entry: text id, action, then action arguments
                    switch (GameData.choices[choiceSet][GameData.choiceStride * menuCursor + 1]) {
                        case 1:
                            pendingScript = GameData.choices[choiceSet][GameData.choiceStride * menuCursor + 2];
                            break;
                        case 3:
                            engine.jumpTarget = GameData.choices[choiceSet][GameData.choiceStride * menuCursor + 2];
                            engine.jumpParam = GameData.choices[choiceSet][GameData.choiceStride * menuCursor + 3];
                            return 9;
                        case 4:
                            engine.selectedId = GameData.choices[choiceSet][GameData.choiceStride * menuCursor + 2];
                            return 4;
                        case 5:
                            break;
                        case 6:
                            changeScene(GameData.choices[choiceSet][GameData.choiceStride * menuCursor + 2], true);
                            break;
                        // Chapter routing: a pending chapter two loads chapter 2 at row 1 and
                        // stays here. Otherwise it returns 7: after chapter three, with nextScene
                        // from the entry's arguments when the boss is defeated, else scene 4.
                        // Before chapter three it uses scene 2.
                        case 7:
                            if (engine.player.chapterTwoPending) {
                                loadChapter(2);
                                pendingScript = 1;
                                engine.player.chapterTwoPending = false;
                                break;
                            } else if (engine.player.chapterThreeDone) {
                                if (engine.player.bossDefeated) {
                                    engine.nextScene = GameData.choices[choiceSet][GameData.choiceStride * menuCursor + 2];
                                    engine.nextSceneParam = GameData.choices[choiceSet][GameData.choiceStride * menuCursor + 3];
                                    return 7;
                                }
                                engine.nextScene = 4;
                                engine.nextSceneParam = 0;
                                return 7;
                            } else {
                                engine.nextScene = 2;
                                engine.nextSceneParam = 0;
                                return 7;
                            }
                    }
                    // Reached by actions 1, 5 and 6, the chapter-two branch of 7 and unknown
                    // codes; the panel closes.
                    inChoice = false;
                } else if (engine.pressed(16384, true) || engine.pressed(256, true)) {
                    // Cursor wraps over the choice count computed the same way as in loadChoices.
                    menuCursor = (byte) (++menuCursor % (GameData.choices[choiceSet].length / GameData.choiceStride));
                } else if (engine.pressed(1024, true) || engine.pressed(4, true)) {
                    menuCursor = (byte) ((GameData.choices[choiceSet].length / GameData.choiceStride + menuCursor - 1) % (GameData.choices[choiceSet].length / GameData.choiceStride));
                }
            } else if (engine.pressed(131072, true) || engine.pressed(4096, true) || engine.pressed(32, true) || engine.pressed(16384, true) || engine.pressed(256, true)) {
                if (textDone) {
                    textDone = false;
                    // The typewriter stops once line visibleWords 0 completes, so each page is one
                    // wrapped line. With 3 lines, presses move wordStart 0 to 1 to 2; at 2 the sum
                    // 2 + 0 + 1 equals 3, so the row type decides what follows.
                    if (wordStart + visibleWords + 1 < wordList.size()) {
                        wordStart++;
                        visibleWords = 0;
                        textCharIndex = 0;
                    } else if (currentRow[0] == 1) {
                        pendingScript = currentRow[4];
                        if (pendingScript == 0) {
                            if (engine.player.chapter == 1) {
                                loadChapter(0);
                                engine.player.scene = 1;
                                changeScene(engine.player.scene, true);
                            } else if (engine.player.chapter == 2) {
                                engine.nextScene = 2;
                                engine.nextSceneParam = 0;
                                return 7;
                            } else if (engine.player.chapter == 3) {
                                engine.nextScene = 4;
                                engine.nextSceneParam = 0;
                                engine.player.chapterThreeDone = true;
                                return 7;
                            } else if (engine.player.chapter == 4) {
                                loadChapter(0);
                                engine.player.scene = 1;
                                changeScene(engine.player.scene, true);
                            } else if (engine.player.chapter == 5) {
                                loadChapter(0);
                                engine.player.scene = 3;
                                changeScene(engine.player.scene, true);
                            } else if (engine.player.chapter == 6) {
                                engine.nextMode = 6;
                                engine.enterMode(6);
                                return 8;
                            }
                        }
                    } else if (currentRow[0] == 5) {
                        changeScene(1, true);
                    } else if (currentRow[0] == 2) {
                        // textDone is set back to true so the page stays complete while the panel
                        // is shown.
                        loadChoices();
                        textDone = true;
                    }
                } else {
                    // A press while typing completes the page at once; when this is the last line
                    // of a choice row, the choices open now instead of waiting for the typewriter.
                    visibleWords = 0;
                    visibleWords = visibleWords > wordList.size() - wordStart - 1 ? (byte) (wordList.size() - wordStart - 1) : visibleWords;
                    textCharIndex = 0;
                    textDone = true;
                    if (visibleWords == (wordList.size() - 1) - wordStart && currentRow[0] == 2) {
                        loadChoices();
                    }
                }
            }
            return 1;
        }
    }

    /**
     * Chapter 0 uses the built-in defaultScript. Others read /res/txtN.config (a short count, then
     * that many UTF strings into configTexts) and /res/N.chap (a short count, then that many rows
     * of five ints). An IOException is swallowed, leaving configTexts partly filled and
     * GameData.script unchanged.
     */
    public void loadChapter(int chapterIndex) {
        // Set first so startNode's chapter test picks configTexts for the new chapter even if
        // loading fails.
        engine.player.chapter = chapterIndex;
        if (chapterIndex == 0) {
            GameData.script = GameData.defaultScript;
        } else {
            try {
                DataInputStream chapInfoStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/res/txt").append(chapterIndex).append(".config").toString()));
                short chapInfoCount = chapInfoStream.readShort();
                if (configTexts == null) {
                    configTexts = new Vector();
                } else {
                    // The vector is reused across chapters, so old lines are cleared before
                    // appending.
                    configTexts.removeAllElements();
                }
                for (int i = 0; i < chapInfoCount; i++) {
                    configTexts.addElement(chapInfoStream.readUTF());
                }
                chapInfoStream.close();
                DataInputStream chapDataStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/res/").append(chapterIndex).append(".chap").toString()));
                short chapEntryCount = chapDataStream.readShort();
                chapterTable = new int[chapEntryCount][5];
                for (int i = 0; i < chapEntryCount; i++) {
                    for (int j = 0; j < 5; j++) {
                        chapterTable[i][j] = chapDataStream.readInt();
                    }
                }
                chapDataStream.close();
                // The table replaces the script only after every row has been read.
                GameData.script = chapterTable;
            } catch (IOException e) {
            }
        }
    }

    /**
     * Failure leaves infoImage unchanged.
     */
    public void loadInfoImage() {
        try {
            infoImage = Image.createImage("/res/showinfo.png");
        } catch (Exception e) {
        }
    }

    /**
     * Clears the screen to black and draws the scene at the top left (anchor 20 is TOP | LEFT in
     * MIDP Graphics).
     */
    private void drawBackground() {
        engine.graphics.setColor(0);
        engine.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (sceneImage != null) {
            engine.graphics.drawImage(sceneImage, 0, 0, 20);
        }
    }

    /**
     * Paints the new scene into the transition buffer on black; the character and dialog box are
     * not included.
     */
    private void renderBuffer() {
        Graphics bufferGfx = bufferImage.getGraphics();
        bufferGfx.setColor(0);
        bufferGfx.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
        if (sceneImage != null) {
            bufferGfx.drawImage(sceneImage, 0, 0, 20);
        }
        if (lastSceneId != -1) {
            lastSceneId = -1;
        }
    }

    /**
     * Draws one full frame: background, the character standing on the dialog box's top edge, the
     * box, then the status screen, item menu or dialogue text with choice panel, continue button
     * and side menu. It also advances the typewriter and the menu slide, so it must run once per
     * frame, as tick does.
     */
    private void render() {
        drawBackground();
        if (!showingInfo && charImage != null) {
            // characterSide of -1 places the character at the left edge; any other value places it
            // flush right.
            int charX = (GameData.characterSide[currentRow[2]] == -1) ? 0 : (GameConfig.screenWidth - charImage.getWidth());
            engine.graphics.drawImage(charImage, charX, (GameConfig.screenHeight - menuBarHeight) - charImage.getHeight() + 1, 20);
        }
        engine.graphics.drawImage(engine.dialogBoxImage, 0, GameConfig.screenHeight - menuBarHeight, 20);
        if (showingInfo) {
            engine.drawStatus();
        } else if (inItemMenu) {
            // The item panel is fixed at 142 by 136 pixels and centred horizontally; columns sit
            // at x 24 (cursor), 37 (icon), 54 (name) and 129 (count), and item i sits at y 25 + 24
            // * (i + 1).
            int menuPanelWidth = 142;
            engine.drawPanel(engine.graphics, (GameConfig.screenWidth - menuPanelWidth) / 2, 9, menuPanelWidth, 136, (byte) 0);
            engine.graphics.setColor(2236962);
            int[] xPositions = {24, 37, 54, 129};
            int currentY = 25;
            int lineHeight = 24;
            engine.graphics.drawString("道具", (GameConfig.screenWidth - GameConfig.font.stringWidth("道具")) / 2, currentY - GameConfig.lineHeight / 2, 20);
            // frameCount / 3 % 2 * 2 is 0 or 2, so the cursor bobs 2 pixels, switching every three
            // frames.
            engine.graphics.drawImage(engine.cursorImage, xPositions[0] - (int) (engine.frameCount / 3L) % 2 * 2, (currentY + (itemCursor + 1) * lineHeight) - engine.cursorImage.getHeight() / 2, 20);
            if (itemIds.length > 0) {
                for (int i = 0; i < itemIds.length; i++) {
                    currentY += lineHeight;
                    engine.drawItemIcon(itemIds[i], xPositions[1], currentY - 8);
                    engine.graphics.drawString(GameConfig.itemTexts[itemIds[i]][0], xPositions[2], currentY - GameConfig.lineHeight / 2, 20);
                    engine.graphics.drawString(new StringBuffer().append("X").append(engine.player.items[itemIds[i]]).toString(), xPositions[3], currentY - GameConfig.lineHeight / 2, 20);
                }
                Util.drawBorderedString(engine.graphics, 16777215, 0, "返回", 27, 136, 36);
                Util.drawBorderedString(engine.graphics, 16777215, 0, "使用", 152, 136, 40);
                engine.graphics.setColor(2236962);
                // The selected item's name and description are drawn in the dialog box area.
                engine.graphics.drawString(new StringBuffer().append(GameConfig.itemTexts[itemIds[itemCursor]][0]).append(": ").append(GameConfig.itemTexts[itemIds[itemCursor]][1]).toString(), 16, GameConfig.screenHeight - (44 + GameConfig.lineHeight) / 2, 20);
            }
        } else {
            engine.graphics.setColor(2236962);
            String displayText = "";
            for (int lineIndex = 0; lineIndex < visibleWords + 1; lineIndex++) {
                String lineText = (String) wordList.elementAt(wordStart + lineIndex);
                // While typing, the last drawn line is cut to textCharIndex + 1 characters; an
                // out-of-range substring is caught and leaves the whole line.
                if (!textDone && lineIndex == visibleWords) {
                    try {
                        lineText = lineText.substring(0, textCharIndex + 1);
                    } catch (Exception e) {
                    }
                }
                engine.graphics.drawString(lineText, GameConfig.textMargins[2], GameConfig.screenHeight - menuBarHeight + GameConfig.textMargins[0] + (lineIndex * GameConfig.lineHeight), 20);
            }
            // typewriter effect: reveal one more character per frame
            if (!textDone) {
                textCharIndex++;
                // For a 5-character line, frames show 1 to 5 characters; after the 5-character
                // frame the index reaches 5, equal to the length, and the line is finished.
                if (textCharIndex == ((String) wordList.elementAt(wordStart + visibleWords)).length()) {
                    if (visibleWords == 0 || visibleWords == ((wordList.size() - 1) - wordStart)) {
                        textDone = true;
                        if (visibleWords == (wordList.size() - 1) - wordStart && currentRow[0] == 2) {
                            loadChoices();
                        }
                    } else {
                        visibleWords++;
                        textCharIndex = 0;
                    }
                }
            }
            if (inChoice && !menuOpen) {
                // The panel shifts 25 pixels away from the character: a character on the left (-1)
                // pushes it right. It is centred vertically in the area above the dialog box, with
                // labels centred by anchor 17 (TOP | HCENTER).
                int choiceOffset = (GameData.characterSide[currentRow[2]] == -1) ? 25 : -25;
                int boxX = ((GameConfig.screenWidth - choiceWidth) / 2) + choiceOffset;
                int boxY = ((GameConfig.screenHeight - menuBarHeight) - choiceHeight) / 2;
                engine.fillPanel(engine.graphics, boxX, boxY, choiceWidth, choiceHeight, GameConfig.panelColors[0]);
                engine.graphics.setColor(2236962);
                for (int i = 0; i < choiceLabels.length; i++) {
                    engine.graphics.drawString(choiceLabels[i], (GameConfig.screenWidth / 2) + choiceOffset, boxY + GameConfig.panelPadding[0] + (GameConfig.lineHeight * i), 17);
                }
                engine.graphics.drawImage(engine.cursorImage, (boxX - engine.cursorImage.getWidth()) - ((int) (engine.frameCount / 3L) % 2) * 2, boxY + GameConfig.panelPadding[0] + (GameConfig.lineHeight * menuCursor) + 3, 20);
            } else if (textDone && !menuOpen) {
                // buttonImage holds two 14 by 22 frames side by side; frameCount / 2 / 3 % 2 picks
                // frame 0 or 1, flipping every six frames.
                Util.drawClip(engine.graphics, buttonImage, (14 * ((int) ((engine.frameCount / 2L) / 3L % 2L))), 0, ((GameConfig.screenWidth - GameConfig.textMargins[3]) - 14), (GameConfig.screenHeight - GameConfig.textMargins[1]) - 22, 14, 22);
            }
            if (menuOpen) {
                // slide the side menu in or out
                if (scrollSpeed == 0) {
                    menuX = (GameConfig.screenWidth + 1) - menuLabelWidth;
                } else {
                    menuX -= scrollSpeed;
                    // Sliding in past the rest position snaps the menu to it and stops.
                    if (menuX < ((GameConfig.screenWidth + 1) - menuLabelWidth)) {
                        menuX = ((GameConfig.screenWidth + 1) - menuLabelWidth) - 1;
                        scrollSpeed = 0;
                    } else if (menuX > GameConfig.screenWidth) {
                        scrollSpeed = 0;
                        menuCursor = 0;
                        menuOpen = false;
                        // clear softkeys when menu closes via scrolling
                        engine.setSoftKeys("", "");
                    }
                }
                // Panel width never drops below 8, so a sliver shows while the menu is nearly
                // closed.
                engine.fillPanel(engine.graphics, menuX, 0, Math.max((GameConfig.screenWidth - menuX) + 1, 8), menuHeight, GameConfig.panelColors[0]);
                // Labels are drawn at their rest x, and this clip to the panel reveals them
                // gradually as it slides.
                engine.graphics.setClip(menuX + 4, 0, Math.max((GameConfig.screenWidth - menuX) - GameConfig.panelPadding[2], 0), GameConfig.screenHeight);
                engine.graphics.setColor(2236962);
                for (int i = 0; i < menuLabels.length; i++) {
                    Util.drawBorderedString(engine.graphics, 16777215, 0, menuLabels[i], ((GameConfig.screenWidth + 1) - (menuLabelWidth / 2)), GameConfig.panelPadding[0] + (i * GameConfig.lineHeight), 17);
                }
                engine.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                // The pointer appears only when the menu is at rest and the sound dialog is
                // closed.
                if (scrollSpeed == 0 && menuOpen && !soundMenuOpen) {
                    engine.graphics.drawImage(engine.arrowImage, (menuX - engine.arrowImage.getWidth()) - ((int) (engine.frameCount / 3L) % 2) * 2, GameConfig.panelPadding[0] + (GameConfig.lineHeight * menuCursor), 20);
                }
                if (soundMenuOpen) {
                    // The dialog is sized from the marked row text plus padding; the selected row
                    // shows < > around its value.
                    int soundDialogWidth = GameConfig.font.stringWidth("声音设置: < 关 > ") + GameConfig.panelPadding[2] + GameConfig.panelPadding[3];
                    int soundDialogHeight = (GameConfig.lineHeight * 2) + GameConfig.panelPadding[0] + GameConfig.panelPadding[1];
                    engine.fillPanel(engine.graphics, (GameConfig.screenWidth - soundDialogWidth) >> 1, (GameConfig.screenHeight - soundDialogHeight) >> 1, soundDialogWidth, soundDialogHeight, GameConfig.panelColors[0]);
                    engine.graphics.setColor(2236962);
                    if (menuCursor == 0) {
                        engine.graphics.drawString(new StringBuffer().append("声音设置: < ").append(engine.player.soundOn ? "开" : "关").append(" > ").toString(), GameConfig.screenWidth >> 1, (GameConfig.screenHeight - (GameConfig.lineHeight * 2)) >> 1, 17);
                        engine.graphics.drawString(new StringBuffer().append("震动设置:   ").append(engine.player.vibrateOn ? "开" : "关").append("   ").toString(), GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, 17);
                    } else {
                        engine.graphics.drawString(new StringBuffer().append("声音设置:   ").append(engine.player.soundOn ? "开" : "关").append("   ").toString(), GameConfig.screenWidth >> 1, (GameConfig.screenHeight - (GameConfig.lineHeight * 2)) >> 1, 17);
                        engine.graphics.drawString(new StringBuffer().append("震动设置: < ").append(engine.player.vibrateOn ? "开" : "关").append(" > ").toString(), GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, 17);
                    }
                    engine.graphics.drawImage(engine.arrowImage, ((GameConfig.screenWidth - soundDialogWidth) / 2 - engine.arrowImage.getWidth()) - ((int) (engine.frameCount / 3L) % 2) * 2, ((GameConfig.screenHeight - soundDialogHeight) / 2) + GameConfig.panelPadding[0] + (GameConfig.lineHeight * menuCursor), 20);
                }
            }
        }
    }

    /**
     * Two passes over the first 16 slots, one counting and one filling, list held item ids in
     * ascending order: counts {2, 0, 1} give {0, 2}. Any nonzero count is listed.
     */
    private void buildItemList() {
        itemCursor = 0;
        int itemCount = 0;
        for (int i = 0; i < 16; i++) {
            if (engine.player.items[i] != 0) {
                itemCount++;
            }
        }
        itemIds = new int[itemCount];
        int idx = 0;
        for (int i = 0; i < 16; i++) {
            if (engine.player.items[i] != 0) {
                itemIds[idx] = i;
                idx++;
            }
        }
    }

    /**
     * Per-frame entry: keeps music track 1 playing while sound is on, starts any queued row, then
     * runs the transition, or renders and handles input, or redraws the static frame while a fade
     * runs.
     */
    public byte tick() {
        if (engine.player.soundOn) {
            if (!engine.sound.isPlaying((byte) 1)) {
                engine.sound.play((byte) 1);
            }
        }
        if (pendingScript != 0) {
            // redirect story nodes whose event flags are still pending
            if (engine.player.chapter == 0) {
                if (pendingScript == 5 && engine.player.eventOnePending) {
                    pendingScript = 1;
                    engine.player.eventOnePending = false;
                } else if (pendingScript == 6 && engine.player.eventTwoPending) {
                    pendingScript = 2;
                    engine.player.eventTwoPending = false;
                } else if (pendingScript == 7 && engine.player.eventThreePending && engine.player.bossDefeated) {
                    pendingScript = 3;
                    engine.player.eventThreePending = false;
                } else if (pendingScript == 8 && engine.player.eventFourPending) {
                    pendingScript = 4;
                    engine.player.eventFourPending = false;
                } else if (pendingScript == 14 && engine.player.eventNinePending) {
                    if (engine.player.chapterFiveSeen) {
                        pendingScript = 9;
                        engine.player.eventNinePending = false;
                    } else {
                        loadChapter(5);
                        pendingScript = 1;
                        engine.player.chapterFiveSeen = true;
                    }
                } else if (pendingScript == 15 && engine.player.eventTenPending) {
                    pendingScript = 10;
                    engine.player.eventTenPending = false;
                } else if (pendingScript == 16 && engine.player.eventElevenPending) {
                    pendingScript = 11;
                    engine.player.eventElevenPending = false;
                } else if (pendingScript == 17 && engine.player.eventTwelvePending) {
                    pendingScript = 12;
                    engine.player.eventTwelvePending = false;
                } else if (pendingScript == 18 && engine.player.eventThirteenPending) {
                    pendingScript = 13;
                    engine.player.eventThirteenPending = false;
                } else if (pendingScript == 22) {
                    loadChapter(6);
                    pendingScript = 1;
                }
            }
            // Read after any loadChapter above, since that may replace GameData.script.
            row = GameData.script[pendingScript];
            startNode();
        }
        if (bufferReady) {
            // drawTransition returns whether the transition is still running; no input is handled
            // until it finishes.
            bufferReady = Util.drawTransition(engine.graphics, bufferImage, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight - menuBarHeight, randomFrame);
            return 1;
        }
        if (engine.fadeTimer == 0) {
            render();
            return handleInput();
        }
        // drawFrame rerolls randomFrame on each call, so each frame of a fade picks a new
        // transition style.
        drawFrame();
        return 1;
    }

}
