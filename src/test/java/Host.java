import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real Midlet in MicroEmulator's headless host, in this JVM, with a record store of
 * its own under a new home folder, and works the game as a player would: keys as the device
 * sends them, results read from the record store, the screen and MainCanvas's state.
 */
final class Host {
    /**
     * Key codes as MicroEmulator sends them for the soft keys and the joystick.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    private static File store;

    /** Starts the game; with a record, the save holds it first. */
    static MainCanvas start(byte[] record) throws Exception {
        // A new home folder for each start gives every test an empty record store.
        File home = Files.createTempDirectory("boxing").toFile();
        System.setProperty("user.home", home.getPath());
        // The file that the file-based record store keeps the store db_nvka_save in.
        store = new File(home, ".microemulator/suite-null/db_nvka_save.rs");
        if (record != null) {
            // MicroEmulator's record store file: name, version, time, next id, then id, length and bytes of each record.
            store.getParentFile().mkdirs();
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(store))) {
                out.writeUTF("db_nvka_save");
                out.writeInt(1);
                out.writeLong(System.currentTimeMillis());
                // The next id is 2, followed by the one record, which has id 1.
                out.writeInt(2);
                out.writeInt(1);
                out.writeInt(record.length);
                out.write(record);
            }
        }

        // The emulator runs on its own thread. The system class loader keeps the game's classes
        // the ones this JVM loaded, so reflection on MainCanvas reads the running game.
        new Thread(() -> Headless.main(new String[] {
            "--usesystemclassloader", "--rms", "file", "--resizableDevice", "320", "240", "Midlet"
        })).start();
        waitFor(() -> canvas() != null, 10000);
        return canvas();
    }

    /** Starts the game and answers the sound question with yes, up to the main menu. */
    static MainCanvas startToMenu(byte[] record) throws Exception {
        MainCanvas canvas = start(record);
        waitFor(() -> state(0) == 7, 10000);
        press(FIRE);
        waitFor(() -> state(0) == 4, 2000);
        return canvas;
    }

    /** From the main menu's first item, a new game without the training question, up to the first round's fight. */
    static void newGameToRound() throws Exception {
        press(FIRE);
        waitFor(() -> state(0) == 5 && state(1) == 8, 10000);
        waitFor(() -> state(1) == 12, 10000);
        press(FIRE);
        waitFor(() -> state(1) == 0, 3000);
    }

    /** Punches until the condition holds. */
    static void punchUntil(Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Alternates left and right punches, 60 ms apart.
        for (int key = LEFT; !c.holds(); key = key == LEFT ? RIGHT : LEFT) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + java.util.Arrays.toString((byte[]) get("state")));
            }
            press(key);
            Thread.sleep(60);
        }
    }

    /** Brings the enemy to the last of his counters, then punches him to the knockout. */
    static void knockOut() throws Exception {
        set("failCount", 3);
        set("enemyHp", 5);
        // Three fails and 5 hp bring the enemy's last counter. The punches go on until state 16,
        // the knockout.
        punchUntil(() -> state(1) == 16, 30000);
    }

    /**
     * Keeps the balance minigame's marker on the target: against its drift, left when it is right
     * of the centre and moving right, right when it is left of it and moving left.
     */
    static void balance() throws Exception {
        while (state(1) == 9 && !(Boolean) get("ready")) {
            // The centre is 160000; offset is the marker's distance from it.
            long offset = (Long) get("swayOffset") - 160000L;
            long speed = (Long) get("swayVelocity");
            long push = (Long) get("swayAcceleration");
            if (offset > 0 && speed >= 0 && push > 0) {
                press(LEFT);
            } else if (offset < 0 && speed <= 0 && push < 0) {
                press(RIGHT);
            }
            // Polls every 2 ms, so a correction comes before the marker drifts far.
            Thread.sleep(2);
        }
    }

    static MainCanvas canvas() {
        // Display.getDisplay here could make a second display while the game makes its own.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        MIDletAccess access = midlet instanceof Midlet ? MIDletBridge.getMIDletAccess(midlet) : null;
        if (access == null || access.getDisplayAccess() == null) {
            return null;
        }
        Object current = access.getDisplayAccess().getCurrent();
        return current instanceof MainCanvas ? (MainCanvas) current : null;
    }

    /** The saved record, or null while there is none. */
    static byte[] saved() throws Exception {
        // Skips the header that start writes: name, version, time, next id and the record's id.
        try (DataInputStream in = new DataInputStream(new FileInputStream(store))) {
            in.readUTF();
            in.readInt();
            in.readLong();
            in.readInt();
            in.readInt();
            byte[] record = new byte[in.readInt()];
            in.readFully(record);
            return record;
        } catch (IOException e) {
            return null;
        }
    }

    /** Presses and releases a key, a frame or two apart, and waits for the game to take it. */
    static void press(int key) throws Exception {
        hold(key);
        release(key);
    }

    static void hold(int key) throws Exception {
        MainCanvas canvas = canvas();
        canvas.keyPressed(key);
        // Waits until the field holds this value, which it has once the game has taken the queued
        // key, so presses never overlap.
        waitFor(() -> (Integer) get("nMainLastQueuedKey") == -2147483409, 1000);
    }

    static void release(int key) throws Exception {
        canvas().keyReleased(key);
        waitFor(() -> (Integer) get("nMainLastQueuedReleasedKey") == -2147483409, 1000);
    }

    static int state(int level) {
        return ((byte[]) get("state"))[level];
    }

    static Dialog dialog() {
        return (Dialog) get("dialog");
    }

    static Object get(String field) {
        try {
            Field f = MainCanvas.class.getDeclaredField(field);
            f.setAccessible(true);
            // Reads a static field, so no instance is given.
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A private field of a Dialog or Panel. */
    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object o, String name) {
        try {
            java.lang.reflect.Method m = o.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String field, Object value) {
        // Writes while holding the canvas's lock, so the write does not interleave with code that
        // also locks it.
        synchronized (canvas()) {
            try {
                Field f = MainCanvas.class.getDeclaredField(field);
                f.setAccessible(true);
                f.set(null, value);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The screen as the game paints it. */
    static Image screen() {
        Image img = Image.createImage(320, 240);
        MainCanvas canvas = canvas();
        synchronized (canvas) {
            set("frameReady", false);
            canvas.paint(img.getGraphics());
        }
        return img;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 10 ms. On timeout it fails with the game's state bytes, so the failure shows
     * where the game stood.
     */
    static void waitFor(Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + java.util.Arrays.toString((byte[]) get("state")));
            }
            Thread.sleep(10);
        }
    }
}
