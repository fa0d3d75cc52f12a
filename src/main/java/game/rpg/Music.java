/*
 * Plays background music through the Mobile Media API. play stops any track, then creates a MIDI
 * player for the id's resource and loops it without end. stop closes and drops the player.
 * isPlaying compares against the id last asked for.
 */
package game.rpg;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Background music: loops /res/<id>.mid, one track at a time. */
public class Music {
    Player player;
    /** The id of the track asked for last; 0 when stopped. */
    byte current;

    public void play(byte id) {
        stop();
        // current is set before the player is created, so isPlaying answers true for this id even
        // when playback failed.
        current = id;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/res/" + id + ".mid"), "audio/midi");
            // A loop count of -1 repeats the track indefinitely.
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            // No sound device: the game goes on silent.
            player = null;
        }
    }

    public void stop() {
        current = 0;
        if (player != null) {
            // A failing stop is ignored so that close still runs.
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
    }

    public boolean isPlaying(byte id) {
        return current == id;
    }
}
