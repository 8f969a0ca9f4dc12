/*
 * Checks the fight rules against one game that all the tests share, started once and brought back
 * into a round before each test. Tests force the enemy's next move and set gauges, health and
 * timers through reflection, then wait on the game's state bytes. Each loss leaves the game at the
 * next round's start, which the setup then handles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The fight's rules that job 3 rests on: the special's gauge, blocks, the knockdown minigame, and how a bout is lost. */
public class FightRulesTest {
    @BeforeClass
    public static void startFight() throws Exception {
        Host.startToMenu(new byte[] { 1, 1, 0, 1, 0 });
        Host.newGameToRound();
    }

    /** Back in a round, with the enemy waiting for the test's own attacks. */
    @Before
    public void inRound() throws Exception {
        // An earlier test may leave the game at the round start, state 12, which needs FIRE to
        // begin the fight.
        Host.waitFor(() -> Host.state(0) == 5 && (Host.state(1) == 12 || Host.state(1) == 0), 15000);
        if (Host.state(1) == 12) {
            Host.press(Host.FIRE);
        }
        Host.waitFor(() -> Host.state(1) == 0, 3000);
        Host.set("idleBetweenMoves", 1000000);
        Host.set("specialAttackInterval", -1);
        // Resetting health to 100 before each test keeps the health numbers below exact.
        Host.set("playerHealth", 100);
    }

    @Test
    public void specialNeedsAQuarterOfTheGaugeAndEmptiesIt() throws Exception {
        Host.set("gaugeTo", 24);
        Host.set("gauge", 24);
        // With 24 the special is refused, and 100 ms later the round state is still 0. With 25 it
        // starts a three-blow sequence and empties gaugeTo.
        Host.press(Host.RIGHT_SOFT);
        Thread.sleep(100);
        assertEquals(0, Host.state(1));

        Host.set("gaugeTo", 25);
        Host.set("gauge", 25);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor(() -> Host.state(1) == 7, 1000);
        assertEquals(3, ((byte[]) Host.get("attackSequence")).length);
        Host.waitFor(() -> Host.state(1) == 0, 10000);
        assertEquals(0, Host.get("gaugeTo"));
    }

    @Test
    public void blockLastsWhileHeldAndTakesAThirdOfABlowOnItsSide() throws Exception {
        // Holding FIRE after UP keeps the block on. Forced move 0 taken on the block costs 1 of
        // 100; the same move unblocked costs 5, from 99 to 94, and 5 / 3 is 1 in integer division.
        Host.press(Host.UP);
        Host.hold(Host.FIRE);
        Host.waitFor(() -> Host.state(1) == 1, 1000);
        Host.set("nextMove", (byte) 0);
        Host.waitFor(() -> (Byte) Host.get("currentMove") == 5, 1000);
        assertEquals(1, Host.state(1));
        assertEquals(99, Host.get("playerHealth"));
        Host.release(Host.FIRE);
        Host.waitFor(() -> Host.state(1) == 0, 3000);

        Host.set("nextMove", (byte) 0);
        Host.waitFor(() -> Host.state(1) == 4, 1000);
        assertEquals(94, Host.get("playerHealth"));
    }

    @Test
    public void knockdownStartsTheBalanceMinigameAndGettingUpRestoresHealth() throws Exception {
        // At difficulty 0 with 1 health, forced move 2 leads to state 10 and then to the minigame
        // in state 9. Keeping the balance restores health to 75.
        Host.set("difficulty", 0);
        Host.set("playerHealth", 1);
        Host.set("nextMove", (byte) 2);
        Host.waitFor(() -> Host.state(1) == 10, 3000);
        Host.waitFor(() -> Host.state(1) == 9, 3000);
        Host.balance();
        Host.waitFor(() -> Host.state(1) == 12, 1000);
        assertEquals(75, Host.get("playerHealth"));
    }

    @Test
    public void boutIsLostAfterThreeRoundsOrAFourthKnockdownAndTheLevelRestarts() throws Exception {
        // Moving the stage start 120001 ms before the current time takes the round into state 13.
        Host.set("comboCount", 2);
        Host.set("stageStartTime", (Long) Host.get("timeFromStartup") - 120001L);
        Host.waitFor(() -> Host.state(1) == 13, 1000);
        lose();

        // Difficulty 3 with 1 health and forced move 2 ends the bout by knockdown.
        Host.set("difficulty", 3);
        Host.set("playerHealth", 1);
        Host.set("nextMove", (byte) 2);
        lose();
    }

    /**
     * Confirms the loss dialog and checks that the level restarts with the combo count and
     * difficulty at 0 and health moved off 1. It then waits for the next round's start.
     */
    private static void lose() throws Exception {
        Host.waitFor(() -> Host.state(1) == 19 && Host.dialog() != null && Host.dialog().getState() == 3, 5000);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor(() -> Host.state(1) == 8, 2000);
        assertEquals(0, Host.get("comboCount"));
        assertEquals(0, Host.get("difficulty"));
        assertNotEquals(1, Host.get("playerHealth"));
        Host.waitFor(() -> Host.state(1) == 12, 10000);
    }
}
