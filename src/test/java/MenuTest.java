import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Job 2: the main menu's carousel offers Continue with saved progress, then New game, Training, Settings, Help and Exit. */
public class MenuTest {
    @Test
    public void carouselOffersEveryItemAndWrapsRound() throws Exception {
        // With progress 2 saved, Continue (id 1) comes first.
        Host.startToMenu(new byte[] { 1, 1, 2, 1, 0 });
        Panel menu = ((Panel[]) Host.get("panels"))[0];
        int[] ids = new int[7];
        for (int i = 0; i < ids.length; ++i) {
            ids[i] = menu.getSelected();
            Host.press(Host.RIGHT);
        }
        // Seven moves right pass all six items and come back to the first.
        assertArrayEquals(new int[] { 1, 0, 2, 4, 3, 5, 1 }, ids);

        Host.press(Host.LEFT);
        Host.press(Host.LEFT);
        // From New game, two moves left go past Continue and wrap round to Exit, id 5.
        assertArrayEquals(new int[] { 5 }, new int[] { menu.getSelected() });
    }
}
