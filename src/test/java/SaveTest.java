/*
 * Seeds a saved record, starts to the menu and checks that vibration reads off, then presses fire
 * and expects state 5 at level 6. It opens the popup with the left soft key, moves through it back
 * to state 4, chooses Exit and confirms. It then expects the program to stop, having saved the
 * same record except its second byte, which is now 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 8: the saved record is read at the start, Continue resumes its level, and Exit saves and ends the program. */
public class SaveTest {
    @Test
    public void savedProgressResumesAndExitSavesAndEnds() throws Exception {
        Host.startToMenu(new byte[] { 1, 0, 2, 1, 0 });
        assertFalse((Boolean) Host.get("vibrationEnabled"));
        Host.press(Host.FIRE);
        Host.waitFor(() -> Host.state(0) == 5, 6000);
        assertEquals(6, ((Byte) Host.get("currentLevel")).intValue());

        Host.press(Host.LEFT_SOFT);
        Host.waitFor(() -> Host.state(0) == 5 && ((Dialog) Host.get("popup")).getState() == 3, 2000);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.press(Host.UP);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.waitFor(() -> Host.state(0) == 4 && ((Dialog) Host.get("popup")).getState() == 1, 2000);

        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        Host.waitFor(() -> Host.dialog() != null && Host.dialog().getState() == 3, 2000);
        Host.press(Host.LEFT_SOFT);
        // Waiting on the second byte keeps a saved record that still holds 0 from ending the wait
        // early.
        Host.waitFor(() -> !MainCanvas.isRunning() && Host.saved() != null && Host.saved()[1] == 1, 3000);
        assertArrayEquals(new byte[] { 1, 1, 2, 1, 0 }, Host.saved());
    }
}
