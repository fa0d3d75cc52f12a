/*
 * Runs the game loop and routes control between screens. A thread calls frame roughly every
 * FRAME_TIME milliseconds. Each frame takes the key hits gathered since the last one, runs exactly
 * one of the story dialog, the battle or the map scene, and hands the byte code it returns to
 * handle, which tears down screens and builds the next. Every screen draws into the shared
 * off-screen buffer through graphics. frame then adds the message box and soft-key labels, and
 * paint copies the buffer to the display. handle reads nextMode, warpTarget, nextScene, jumpTarget
 * and the like only when the matching code comes back.
 */
package game.rpg;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the game: owns the off-screen image every screen draws on, the player, the keys and the
 * frame loop, and hands control between the story, map and battle screens by their return codes.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Target length of one frame in milliseconds; run sleeps away whatever a frame leaves unused.
     */
    static final int FRAME_TIME = 80;
    static final int FADE_FRAMES = 4;
    static final int TEXT_COLOR = 0x222222;

    GameMIDlet midlet;
    Image buffer;
    Graphics graphics;
    PlayerState player;
    Random random = new Random();
    Music sound = new Music();
    volatile boolean running;
    Thread thread;
    long frameCount;
    /**
     * Set to FADE_FRAMES on every screen switch and lowered by one each frame until it reaches 0.
     */
    int fadeTimer;

    /** The current screen: the story while dialog is set, a battle while battle is set, else the map. */
    DialogScreen dialog;
    BattleScreen battle;
    GameScreen scene;
    int stage;
    int entryMode, entryTarget, entryValue;
    int nextMode, warpTarget;
    int nextScene, nextSceneParam;
    int jumpTarget, jumpParam;
    int selectedId;

    boolean messageShown;
    String message = "";
    String leftSoftKey = "", rightSoftKey = "";

    /** Held keys, hits of this frame and hits that arrived since the frame began. */
    int heldKeys, hitKeys, newHits;

    Image arrowImage, cursorImage, footerImage, dialogBoxImage, hpBar, numberImage, itemImage;
    Vector texts;

    public GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        // The buffer has the fixed GameConfig size, not the canvas's size.
        buffer = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
        graphics = buffer.getGraphics();
        try {
            arrowImage = Image.createImage("/res/arrow.png");
            cursorImage = Image.createImage("/res/cursor.png");
            footerImage = Image.createImage("/res/footer.png");
            dialogBoxImage = Image.createImage("/res/dialogBox.png");
            hpBar = Image.createImage("/res/hpBar.png");
            numberImage = Image.createImage("/res/number.png");
            itemImage = Image.createImage("/res/item.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        player = new PlayerState();
        // When a save loads, entryMode becomes 3 before the first DialogScreen is built. Otherwise
        // it stays 0.
        if (player.load()) {
            entryMode = 3;
        }
        dialog = new DialogScreen(this);
    }

    public void start() {
        // The guard keeps a second start from launching a second loop thread.
        if (!running) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stop() {
        // The loop ends once its current frame finishes; the thread is not interrupted.
        running = false;
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            frame();
            // A 30 ms frame sleeps 50 ms. A frame of 80 ms or more goes straight on without
            // sleeping.
            long wait = FRAME_TIME - (System.currentTimeMillis() - begin);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /** One frame: the current screen runs, its code is acted on, the overlays are drawn and shown. */
    void frame() {
        // The swap happens under the same lock as keyPressed. A key pressed while the frame runs
        // lands in newHits and shows up next frame instead of being lost.
        synchronized (this) {
            hitKeys = newHits;
            newHits = 0;
        }
        frameCount++;
        if (fadeTimer > 0) {
            fadeTimer--;
        }
        byte code;
        // Dialog takes priority over battle and battle over the map, so scene must be set whenever
        // both others are null.
        if (dialog != null) {
            code = dialog.tick();
        } else if (battle != null) {
            code = battle.run();
        } else {
            code = scene.update();
        }
        handle(code);
        // Code 2 has already ended the application in handle, so nothing more is drawn.
        if (code == 2) {
            return;
        }
        if (messageShown) {
            drawMessage();
        }
        Util.drawBorderedString(graphics, 0xffffff, 0, leftSoftKey, 2, GameConfig.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        Util.drawBorderedString(graphics, 0xffffff, 0, rightSoftKey, GameConfig.screenWidth - 2, GameConfig.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        // Any hit the screen did not consume this frame is dropped here.
        hitKeys = 0;
        repaint();
        // serviceRepaints waits until paint has copied the buffer, so the next frame cannot draw
        // into it mid-copy.
        serviceRepaints();
    }

    void handle(byte code) {
        switch (code) {
            case 2:
                running = false;
                sound.stop();
                midlet.notifyDestroyed();
                return;
            // Code 3 returns to the story. The battle, dialog and map scene are all released, and
            // a new DialogScreen starts from nextMode and warpTarget.
            case 3:
                entryMode = nextMode;
                entryTarget = warpTarget;
                leaveScreen();
                if (scene != null) {
                    scene.release();
                    scene = null;
                }
                dialog = new DialogScreen(this);
                break;
            // Code 4 starts a battle at the stage held in selectedId.
            case 4:
                stage = selectedId;
                startBattle();
                break;
            // Code 7 goes to the map. It reuses a scene kept by startBattle and only reloads its
            // images; otherwise it builds one from nextScene and nextSceneParam.
            case 7:
                leaveScreen();
                if (scene == null) {
                    scene = new GameScreen(this, nextScene, nextSceneParam);
                } else {
                    scene.reloadImages();
                }
                break;
            // Code 8 starts a battle at whatever stage is already set, for example by enterMode.
            case 8:
                startBattle();
                break;
            // Code 9 always builds a new map scene from jumpTarget and jumpParam.
            case 9:
                leaveScreen();
                scene = new GameScreen(this, jumpTarget, jumpParam);
                break;
            // Any other code keeps the current screen and starts no fade.
            default:
                return;
        }
        fadeTimer = FADE_FRAMES;
    }

    private void leaveScreen() {
        if (dialog != null) {
            dialog.releaseImages();
            dialog = null;
        }
        if (battle != null) {
            battle.release();
            battle = null;
        }
    }

    private void startBattle() {
        leaveScreen();
        // The map scene is released but kept in scene, so code 7 can return to it with
        // reloadImages.
        if (scene != null) {
            scene.release();
        }
        battle = new BattleScreen(this);
    }

    /** Sets the stage of the battle that return code 8 starts. */
    public void enterMode(int stage) {
        this.stage = stage;
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * When the canvas is hidden, the dialog's or the map's menu is opened. During a battle nothing
     * changes.
     */
    protected void hideNotify() {
        if (dialog != null) {
            dialog.toggleMenu(true);
        } else if (battle == null && scene != null) {
            scene.openMenu(true);
        }
    }

    protected void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        synchronized (this) {
            // heldKeys follows the key's up or down state. newHits gathers presses until frame
            // takes them.
            heldKeys |= bits;
            newHits |= bits;
        }
    }

    protected void keyReleased(int keyCode) {
        int bits = keyBits(keyCode);
        synchronized (this) {
            heldKeys &= ~bits;
        }
    }

    int keyBits(int keyCode) {
        // Digits map to bits 0 to 9, so KEY_NUM5 gives 1 << 5 = 32.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        // Codes -6 and -7 map to bits 17 and 18.
        if (keyCode == -6) {
            return 131072;
        }
        if (keyCode == -7) {
            return 262144;
        }
        int action;
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key;
            // such keys give no bits.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        // Directions and fire map to bits 10 to 14.
        switch (action) {
            case UP:
                return 1024;
            case LEFT:
                return 2048;
            case FIRE:
                return 4096;
            case RIGHT:
                return 8192;
            case DOWN:
                return 16384;
            default:
                return 0;
        }
    }

    /**
     * With consume, answers whether one of keyBits was hit in this frame and takes those hits;
     * without, whether one of them is held down.
     */
    public boolean pressed(int keyBits, boolean consume) {
        // Without consume the answer comes from heldKeys, so a key held over many frames stays
        // true.
        if (!consume) {
            return (heldKeys & keyBits) != 0;
        }
        boolean hit = (hitKeys & keyBits) != 0;
        // Consuming clears the bits, so a second check of the same key in the same frame answers
        // false.
        hitKeys &= ~keyBits;
        return hit;
    }

    public void setSoftKeys(String left, String right) {
        leftSoftKey = left;
        rightSoftKey = right;
    }

    /** A chapter-0 text, from /res/txt0.config. */
    public String getText(int id) {
        // The strings are read once, on first use. The resource holds a short count followed by
        // that many UTF strings. If reading fails, only the strings read so far are kept.
        if (texts == null) {
            texts = new Vector();
            try {
                DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/txt0.config"));
                short count = in.readShort();
                for (int i = 0; i < count; i++) {
                    texts.addElement(in.readUTF());
                }
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (String) texts.elementAt(id);
    }

    public void drawItemIcon(int id, int x, int y) {
        // Icons are 16-pixel squares side by side in the strip, so id 2 is taken from x 32.
        Util.drawClip(graphics, itemImage, id * 16, 0, x, y, 16, 16);
    }

    /** Draws value right-aligned in a field of digits glyphs. */
    public void drawStat(int x, int y, int value, int digits) {
        String s = String.valueOf(value);
        for (int i = 0; i < s.length(); i++) {
            // Digits are pushed right within a digits-wide field. Value 42 with 4 digits draws '4'
            // at x + 16 and '2' at x + 24.
            drawSymbol(x + (digits - s.length() + i) * 8, y, s.charAt(i) - '0');
        }
    }

    /** Draws glyph index of the number strip: 0-9 the digits, 10 the slash. */
    public void drawSymbol(int x, int y, int index) {
        // Each glyph is 8 pixels wide and as tall as the whole strip.
        Util.drawClip(graphics, numberImage, index * 8, 0, x, y, 8, numberImage.getHeight());
    }

    public void drawPanel(Graphics g, int x, int y, int w, int h, byte style) {
        fillPanel(g, x, y, w, h, GameConfig.panelColors[style]);
    }

    /** Fills a panel with color and outlines it; leaves the text colour set. */
    public void fillPanel(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(TEXT_COLOR);
        // The outline is drawn one pixel short so it stays inside the w x h filled area.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** The status panel: level, hp, attack, defense, exp and gold. */
    public void drawStatus() {
        String[] lines = {
            "等级: " + player.level,
            "体力: " + player.hp + "/" + player.maxHp,
            "攻击: " + player.attack,
            "防御: " + player.defense,
            "经验: " + player.exp + "/" + Util.expForLevel(player.level),
            "金钱: " + player.gold
        };
        int width = 142;
        // Six lines give 6 * 20 + 4 + 4 = 128 pixels. The 142-pixel width centres the panel at x
        // (176 - 142) / 2 = 17.
        int height = lines.length * GameConfig.lineHeight + GameConfig.panelPadding[0] + GameConfig.panelPadding[1];
        int x = (GameConfig.screenWidth - width) / 2;
        fillPanel(graphics, x, 9, width, height, GameConfig.panelColors[0]);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], x + GameConfig.panelPadding[2], 9 + GameConfig.panelPadding[0] + i * GameConfig.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawMessage() {
        int width = GameConfig.screenWidth - 24;
        // On the 176-pixel screen the panel is 152 wide, leaving 144 for text. Lines break after a
        // space, comma or colon when one fits.
        Vector lines = Util.wrapText(message, GameConfig.font, width - GameConfig.panelPadding[2] - GameConfig.panelPadding[3], " ,:");
        int height = lines.size() * GameConfig.lineHeight + GameConfig.panelPadding[0] + GameConfig.panelPadding[1];
        // The box is centred vertically; two lines give height 48 and y (208 - 48) / 2 = 80.
        int y = (GameConfig.screenHeight - height) / 2;
        fillPanel(graphics, 12, y, width, height, GameConfig.panelColors[0]);
        for (int i = 0; i < lines.size(); i++) {
            graphics.drawString((String) lines.elementAt(i), GameConfig.screenWidth / 2, y + GameConfig.panelPadding[0] + i * GameConfig.lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
