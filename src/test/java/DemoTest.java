/*
 * Walks the activation offer from a save whose last byte is 1. Declining the offer, and accepting
 * it while billing answers unpaid, both return to the menu with item 6 still selected. Only a paid
 * answer clears that byte in the stored record and moves the selection to item 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: a locked demo offers activation by SMS; the billing answers unpaid, so the failure notice shows and the game stays locked. */
public class DemoTest {
    @Test
    public void activationOfferFailsAndTheDemoStaysLockedUnlessPaid() throws Exception {
        // With this save, item 6 is selected when the menu opens.
        Host.startToMenu(new byte[] { 1, 1, 0, 1, 1 });
        assertEquals(6, ((Panel[]) Host.get("panels"))[0].getSelected());

        Host.press(Host.FIRE);
        Host.waitFor(() -> Host.state(1) == 22 && Host.dialog() != null && Host.dialog().getState() == 3, 2000);
        assertEquals(3, Host.dialog().getType());
        // The right soft key declines: the dialog closes and round state 0 returns.
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor(() -> Host.state(1) == 0 && Host.dialog() == null, 2000);

        Host.press(Host.FIRE);
        Host.waitFor(() -> Host.state(1) == 22 && Host.dialog() != null && Host.dialog().getState() == 3, 2000);
        // The left soft key accepts; state(2) 7 shows the notice, and a second left soft key
        // closes it.
        Host.press(Host.LEFT_SOFT);
        Host.waitFor(() -> Host.state(2) == 7 && Host.dialog() != null && Host.dialog().getState() == 3, 2000);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor(() -> Host.state(1) == 0 && Host.dialog() == null, 2000);
        assertTrue((Boolean) Host.get("bonusUnlocked"));
        assertEquals(6, ((Panel[]) Host.get("panels"))[0].getSelected());

        // Had the operator billed the message, the game would unlock and save.
        SmsRequest.answerPaid(true);
        Host.press(Host.FIRE);
        Host.waitFor(() -> Host.dialog() != null && Host.dialog().getState() == 3, 2000);
        Host.press(Host.LEFT_SOFT);
        // Polls the record file until byte 4 turns 0, then checks that the other bytes are
        // unchanged.
        Host.waitFor(() -> Host.saved() != null && Host.saved()[4] == 0, 2000);
        assertArrayEquals(new byte[] { 1, 1, 0, 1, 0 }, Host.saved());
        Host.waitFor(() -> Host.state(0) == 4 && ((Panel[]) Host.get("panels"))[0].getSelected() == 0, 2000);
    }
}
