import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds through JSR-135. Ids are the order in which they were loaded. Media
 * errors are caught, so a phone without sound still plays the game.
 */
public final class SoundManager {
    /** File suffix and content type of each sound format load takes. */
    private static final String[][] FORMATS = {
        { ".mid", "audio/midi" },
        { ".wav", "audio/x-wav" }
    };

    private static boolean enabled = true;
    private static Player[] players = new Player[0];
    private static int loaded;
    private static int current = -1;
    private static boolean interrupted;

    /**
     * Turning sound off stops the current sound and marks it interrupted, so resume does nothing
     * until sound is enabled again and then continues it.
     */
    public static void setEnabled(boolean b) {
        enabled = b;
        if (!b) {
            stop();
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Drops every loaded player and numbers ids from 0 again. Call it before load; n is how many
     * sounds load can hold.
     */
    public static void allocate(int n) {
        players = new Player[n];
        loaded = 0;
        current = -1;
    }

    /**
     * Creates the player of the next id from "/name" plus the format's suffix. loops is its loop
     * count, -1 for ever. A sound that cannot be loaded keeps its id and stays silent.
     */
    public static void load(String name, int format, int loops) {
        // The id is taken before the try, so a failed load still uses up its id and the sounds
        // after it keep their numbers.
        int id = loaded++;
        try {
            InputStream is = SoundManager.class.getResourceAsStream("/" + name + FORMATS[format][0]);
            Player p = Manager.createPlayer(is, FORMATS[format][1]);
            // Realizing and prefetching at load time lets play start without the loading delay.
            p.realize();
            p.prefetch();
            p.setLoopCount(loops);
            players[id] = p;
        } catch (Exception e) {
            System.out.println("sound " + name + ": " + e);
        }
    }

    /** Stops the sound that plays and, while sound is enabled, starts sound id from its start. */
    public static void play(int id) {
        stop();
        // Clears the flag that stop just set, so a sound replaced by play is never resumed.
        interrupted = false;
        // Set even when the id cannot play, so stop and resume then act on nothing.
        current = id;
        if (!enabled || id < 0 || id >= players.length || players[id] == null) {
            return;
        }

        try {
            // Rewinds, so a sound heard before starts again from the top.
            players[id].setMediaTime(0);
            players[id].start();
        } catch (Exception e) {
            System.out.println("sound " + id + ": " + e);
        }
    }

    /** Stops the sound that plays; resume starts it again. */
    public static void stop() {
        if (current < 0 || current >= players.length || players[current] == null) {
            return;
        }

        try {
            // Only a started player counts as interrupted; a sound that has finished is not
            // resumed.
            if (players[current].getState() == Player.STARTED) {
                interrupted = true;
                players[current].stop();
            }
        } catch (Exception e) {
            System.out.println("sound " + current + ": " + e);
        }
    }

    /** Starts again, where it stood, the sound that stop interrupted. */
    public static void resume() {
        if (!interrupted || !enabled) {
            return;
        }

        interrupted = false;
        try {
            players[current].start();
        } catch (Exception e) {
            System.out.println("sound " + current + ": " + e);
        }
    }
}
