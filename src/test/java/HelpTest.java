/*
 * Opens help from the menu item two places to the left, scrolls it to its end and back one line,
 * then closes it with the right soft key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: help is a text dialog that scrolls and closes on back. */
public class HelpTest {
    @Test
    public void helpScrollsAndClosesOnBack() throws Exception {
        Host.startToMenu(null);
        Host.press(Host.LEFT);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        Host.waitFor(() -> Host.dialog() != null && Host.dialog().getState() == 3, 2000);
        assertEquals(2, Host.dialog().getType());

        // Forty presses of down are more than enough to reach the end, where first plus the
        // visible lines equals the line count.
        for (int i = 0; i < 40; ++i) {
            Host.press(Host.DOWN);
        }
        int last = (Integer) Host.field(Host.dialog(), "first");
        Host.press(Host.UP);
        assertEquals(last - 1, Host.field(Host.dialog(), "first"));
        assertEquals(((String[]) Host.field(Host.dialog(), "lines")).length, last + (Integer) Host.call(Host.dialog(), "visibleLines"));

        Host.press(Host.RIGHT_SOFT);
        Host.waitFor(() -> Host.dialog() == null && Host.state(1) == 0, 2000);
    }
}
