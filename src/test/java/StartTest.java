/*
 * Starts with no saved record, waits for state 0 to reach 1, 2 and then 7, answers with down and
 * fire, and expects state 4 with sound off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: logo, loading bar, the sound question, then the main menu with its title music. */
public class StartTest {
    @Test
    public void startsThroughLogoAndLoadingToTheSoundQuestionAndTheMenu() throws Exception {
        Host.start(null);
        Host.waitFor(() -> Host.state(0) == 1, 5000);
        Host.waitFor(() -> Host.state(0) == 2, 4000);
        Host.waitFor(() -> Host.state(0) == 7, 6000);
        // Each row is fontHeights[0] + 6 high, so with a font height of 10, any panel height from
        // 32 to 47 gives two rows.
        assertEquals(2, ((Panel[]) Host.get("panels"))[3].getHeight() / (Assets.fontHeights[0] + 6));

        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitFor(() -> Host.state(0) == 4, 2000);
        assertTrue(!SoundManager.isEnabled());
        assertEquals(0, ((Panel[]) Host.get("panels"))[0].getId());
    }
}
