import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: a level is fought with punches, the enemy knocked out, and the next level begins with the progress saved. */
public class FightTest {
    @Test
    public void punchesLandAndAKnockoutSavesProgressAndLoadsTheNextLevel() throws Exception {
        Host.startToMenu(new byte[] { 1, 1, 0, 1, 0 });
        Host.newGameToRound();
        // A new game starts at level 1.
        assertEquals(1, ((Byte) Host.get("currentLevel")).intValue());

        Host.punchUntil(() -> (Integer) Host.get("enemyHp") < 100, 30000);
        assertTrue((Integer) Host.get("gaugeTo") > 0);

        Host.knockOut();
        Host.waitFor(() -> Host.state(0) == 6, 5000);
        Host.waitFor(() -> Host.state(0) == 5, 5000);
        // After the knockout the next level is 5, and the saved record's third byte goes from 0 to
        // 1.
        assertEquals(5, ((Byte) Host.get("currentLevel")).intValue());
        assertArrayEquals(new byte[] { 1, 1, 1, 1, 0 }, Host.saved());
    }
}
