/*
 * Opens the pause popup in a fight with the left soft key, toggles sound and vibration, checks
 * that the game clock stays still while paused, and continues. It then opens the popup again
 * through hideNotify and leaves for the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: the pause popup in a fight, from the soft key or from losing focus: Continue, the toggles and Main menu. */
public class PauseTest {
    @Test
    public void popupPausesTogglesContinuesAndLeavesForTheMenu() throws Exception {
        Host.startToMenu(new byte[] { 1, 1, 0, 1, 0 });
        Host.newGameToRound();
        Dialog popup = (Dialog) Host.get("popup");

        Host.press(Host.LEFT_SOFT);
        Host.waitFor(() -> popup.getState() == 3, 2000);
        assertTrue((Boolean) Host.get("paused"));
        // timeFromStartup must not move at all while the game is paused.
        long frozen = (Long) Host.get("timeFromStartup");
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertFalse(SoundManager.isEnabled());
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertFalse((Boolean) Host.get("vibrationEnabled"));
        assertEquals(frozen, Host.get("timeFromStartup"));

        // The next item down closes the popup and resumes the round.
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitFor(() -> popup.getState() == 1 && !(Boolean) Host.get("paused"), 2000);
        assertEquals(5, Host.state(0));

        Host.canvas().hideNotify();
        Host.waitFor(() -> popup.getState() == 3, 2000);
        // After hideNotify, one press of down and then FIRE lead to the main menu.
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitFor(() -> Host.state(0) == 4 && popup.getState() == 1 && !(Boolean) Host.get("paused"), 2000);
    }
}
