/*
 * Continues from a save with progress 5 into level 2, knocks the enemy out, and checks that the
 * menu shows a dialog with progress 5 kept. Left soft closes that dialog.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10: winning the last level shows the final dialog and returns to the menu. */
public class FinalTest {
    @Test
    public void winningTheLastLevelShowsTheFinalDialog() throws Exception {
        // FIRE on the first menu item continues the saved game.
        Host.startToMenu(new byte[] { 1, 1, 5, 1, 0 });
        Host.press(Host.FIRE);
        Host.waitFor(() -> Host.state(0) == 5 && Host.state(1) == 8, 10000);
        assertEquals(2, ((Byte) Host.get("currentLevel")).intValue());
        Host.waitFor(() -> Host.state(1) == 12, 10000);
        Host.press(Host.FIRE);
        Host.waitFor(() -> Host.state(1) == 0, 3000);

        Host.knockOut();
        Host.waitFor(() -> Host.state(0) == 4 && Host.dialog() != null && Host.dialog().getState() == 3, 5000);
        assertEquals(5, ((Byte) Host.get("progress")).intValue());
        Host.press(Host.LEFT_SOFT);
        Host.waitFor(() -> Host.dialog().getState() == 1, 2000);
    }
}
