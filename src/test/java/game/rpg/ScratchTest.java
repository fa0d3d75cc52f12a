package game.rpg;
import org.junit.Test;
public class ScratchTest {
    @Test public void t() throws Exception {
        GameCanvas c = Emu.start(false);
        c.nextScene = 2; c.nextSceneParam = 0; c.handle((byte) 7); Emu.frames(c, 6);
        GameScreen s = c.scene;
        s.playerBox.x = 200; s.playerBox.y = 156;
        HitZone z = s.zones[0];
        System.err.println("zone " + z.box.x + "," + z.box.y + " cd " + z.cooldown + " target " + z.target);
        c.keyPressed(Emu.RIGHT);
        for (int i = 0; i < 10; i++) { c.frame(); System.err.println("p " + s.playerBox.x + "," + s.playerBox.y + " battle " + (c.battle != null)); }
    }
}
