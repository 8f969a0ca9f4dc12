/*
 * Opens the settings dialog by moving right twice in the menu and pressing fire, and expects
 * dialog type 4. It then toggles entries with fire: sound is off after the first entry, vibration
 * is off after the next, and sound is back on after moving up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: the settings dialog from the menu switches sound and vibration. */
public class SettingsTest {
    @Test
    public void settingsDialogSwitchesSoundAndVibration() throws Exception {
        Host.startToMenu(null);
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Host.waitFor(() -> Host.dialog() != null && Host.dialog().getState() == 3, 2000);
        assertEquals(4, Host.dialog().getType());

        Host.press(Host.FIRE);
        assertFalse(SoundManager.isEnabled());
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertFalse((Boolean) Host.get("vibrationEnabled"));
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        assertTrue(SoundManager.isEnabled());

        // The right soft key must close the dialog and leave state 1 at 0.
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor(() -> Host.dialog() == null && Host.state(1) == 0, 2000);
    }
}
