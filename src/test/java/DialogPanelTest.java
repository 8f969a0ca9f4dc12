/*
 * Drives Dialog, Panel and the text drawing of Assets directly, outside the game loop. The host is
 * started once so that resources are loaded. Timing is tested by passing explicit times to show,
 * hide and draw, and private fields and methods are reached through Host.field and Host.call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of Dialog and Panel, and of the text drawing they and the bars use, in the host's graphics. */
public class DialogPanelTest {
    private static SpriteSheet menu;
    private static Graphics g;

    @BeforeClass
    public static void startHost() throws Exception {
        // Waits for state 7 before fetching menu.png from the loaded gfx.obj.
        Host.start(null);
        Host.waitFor(() -> Host.state(0) == 7, 10000);
        menu = Assets.getSheet("gfx.obj", "menu.png");
        g = Image.createImage(320, 240).getGraphics();
    }

    @Test
    public void dialogOpensAndClosesOverItsTransitionWithItsResultOrExitCode() {
        Dialog d = new Dialog(menu, 320, 200, "Yes", "No", 0);
        assertEquals(1, d.getState());
        // Shown at 1000 ms, the dialog is still opening at 1199 and open at 1200, a 200 ms
        // transition. Closing from 2000 ends by 2200 in state 1 with the result kept.
        d.show(1000L);
        d.draw(g, 160, 120, 1199L);
        assertEquals(2, d.getState());
        d.draw(g, 160, 120, 1200L);
        assertEquals(3, d.getState());

        d.setResult((byte) 2);
        d.hide(2000L);
        assertEquals(4, d.getState());
        d.draw(g, 160, 120, 2200L);
        assertArrayEquals(new int[] { 1, 2 }, new int[] { d.getState(), d.getResult() });

        // After setExitCode(1), a show and hide with no new setResult ends with result 1, not the
        // 2 set before.
        d.setExitCode((byte) 1);
        d.show(3000L);
        d.draw(g, 160, 120, 3200L);
        d.hide(3200L);
        d.draw(g, 160, 120, 3400L);
        assertEquals(1, d.getResult());
        // A dialog with no second label cannot be closed.
        assertFalse(new Dialog(menu, 320, 200, "OK", null, 0).canClose());
    }

    @Test
    public void dialogTextScrollsWithinItsLines() {
        Dialog d = new Dialog(menu, 100, 60, "OK", "Back", 0);
        d.setText("one two three four five six seven eight nine ten eleven twelve", 0);
        // At the top, scrolling up keeps first at 0. Twenty scrolls down pass the end and stop
        // where the last visible line is the last line.
        d.scrollUp();
        assertEquals(0, Host.field(d, "first"));
        for (int i = 0; i < 20; ++i) {
            d.scrollDown();
        }
        int lines = ((String[]) Host.field(d, "lines")).length;
        assertEquals(lines - (Integer) Host.call(d, "visibleLines"), Host.field(d, "first"));
    }

    @Test
    public void panelMovesWrapRoundAndSelectionSurvivesNewLabels() {
        Panel p = new Panel(new String[] { "a", "b", "c" }, new int[] { 7, 8, 9 }, new Rect(0, 0, 320, 100), (byte) 2, 0, 5, 300, 3, menu, 0L);
        // Each item takes the font height plus 6, so 3 * (9 + 6) = 45.
        assertEquals(3 * (Assets.fontHeights[0] + 6), p.getHeight());
        p.move((byte) 2, 0L);
        assertEquals(9, p.getSelected());
        // From id 9, two moves with 1 end on 8, which in a three-item list means passing an end.
        // New labels then keep id 8 selected.
        p.move((byte) 1, 0L);
        p.move((byte) 1, 0L);
        p.setItems(new String[] { "x", "y", "z" });
        assertEquals(8, p.getSelected());
    }

    @Test
    public void renderedTextHasATransparentBackground() {
        // The first pixel is opaque black and the last has alpha 0, so the background of the
        // rendered text stays transparent.
        Image img = Assets.renderText("A", 863488, 0);
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        assertEquals(0xff000000, rgb[0]);
        assertEquals(0, rgb[rgb.length - 1] >>> 24);
    }

    @Test
    public void textWiderThanItsRectMovesAlongIt() {
        // Ten A's are wider than the 30 px rect. At 0 ms the corner shows black glyph; at 500 ms
        // the text has moved 5 px at 10 px a second and the corner shows white. A single A fits
        // and leaves the corner white.
        Rect rect = new Rect(0, 0, 30, 9);
        String text = "AAAAAAAAAA";
        assertEquals(0xff000000, pixelAt(text, rect, 0));
        assertEquals(0xffffffff, pixelAt(text, rect, 500));
        assertEquals(0xffffffff, pixelAt("A", rect, 0));
    }

    /** The top-left pixel inside rect once text is drawn there at elapsed ms, 10 px a second. */
    private static int pixelAt(String text, Rect rect, int elapsed) {
        // A new mutable image starts white, so white means nothing was drawn at that pixel.
        Image img = Image.createImage(30, 9);
        Assets.drawTextInRect(img.getGraphics(), text, 0, Assets.textWidth(text, 0), rect, elapsed, 10, true, true, true);
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0];
    }
}
