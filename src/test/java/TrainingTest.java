/*
 * Enters training from the menu, then polls for up to 90 seconds and acts on challengeStep. When a
 * dialog is open in state 3, its step is recorded and the dialog is dismissed with the left soft
 * key; otherwise each step gets its keys, from left presses to holding fire and balancing. The
 * test then needs state 4, seenEnding set, and dialogs seen at steps 0 to 4 and then 40.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: the training's guided steps, each done with the keys it teaches, then back to the menu. */
public class TrainingTest {
    @Test
    public void trainingStepsAreDoneInTurnAndEndInTheMenu() throws Exception {
        Host.startToMenu(null);
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Host.waitFor(() -> Host.state(0) == 5, 6000);

        StringBuilder steps = new StringBuilder();
        long end = System.currentTimeMillis() + 90000;
        // A deadline instead of waitFor lets the final assert report the steps and state.
        while (Host.state(0) != 4 && System.currentTimeMillis() < end) {
            int step = (Integer) Host.get("challengeStep");
            Dialog dialog = Host.dialog();
            if (dialog != null && dialog.getState() == 3) {
                steps.append(step).append(' ');
                Host.press(Host.LEFT_SOFT);
                // Waiting for the dialog to leave state 3 keeps it from being recorded twice.
                Host.waitFor(() -> Host.dialog() == null || Host.dialog().getState() == 1, 2000);
            } else if (step == 0 || step == 1) {
                if (step == 1 && (Byte) Host.get("side") != 2) {
                    Host.press(Host.DOWN);
                }
                Host.press(Host.LEFT);
                Thread.sleep(60);
            } else if (step == 2 && Host.state(1) == 0) {
                Host.hold(Host.FIRE);
            } else if (step == 3 && Host.state(1) == 0) {
                Host.press(Host.RIGHT_SOFT);
            } else if (step == 4 && Host.state(1) == 9) {
                Host.balance();
            }
            Thread.sleep(5);
        }

        assertTrue(steps + " in " + java.util.Arrays.toString((byte[]) Host.get("state")), Host.state(0) == 4 && (Boolean) Host.get("seenEnding"));
        assertArrayEquals(new String[] { "0", "1", "2", "3", "4", "40" }, steps.toString().split(" "));
    }
}
