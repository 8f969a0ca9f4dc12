/*
 * Checks the static loaders and helpers of Assets against the game's own resource files: sheets
 * from gfx.obj, texts from en.str, the font from font.obj, and animation from test.anm2. The font
 * is loaded once for the whole class. Several results come back through static state, such as the
 * interpolation value, which the helper at the end reads from Assets.result straight after each
 * call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of Assets that the game rests on: sheets, texts, the font and wrapping, animation timing and interpolation, the numbers. */
public class AssetsTest {
    /**
     * Runs once before any test. prepareFont is called only after Assets.font is set from the
     * loaded sheet, and the height, width and wrap checks read that font.
     */
    @BeforeClass
    public static void loadFont() {
        Assets.loadObjects("font.obj");
        Assets.font = Assets.getSheet("font.obj", "font.png");
        Assets.prepareFont();
    }

    @Test
    public void sheetsReadFramesInIndexOrderAndStayTheSameObjectWhileLoaded() {
        Assets.loadObjects("gfx.obj");
        SpriteSheet sheet = Assets.getSheet("gfx.obj", "interface.png");
        // Frame 8 of interface.png is the box at x 0, y 30, 320 wide and 30 high, so frames keep
        // the index order of the .obj.
        Rect r = sheet.frames[8];
        assertArrayEquals(new int[] { 0, 30, 320, 30 }, new int[] { r.x, r.y, r.width, r.height });
        assertEquals(19, Assets.getSheet("gfx.obj", "menu.png").frames.length);

        // A second load while the .obj is still loaded keeps the same SpriteSheet object. Only
        // unloading and then loading again makes a new one.
        Assets.loadObjects("gfx.obj");
        assertSame(sheet, Assets.getSheet("gfx.obj", "interface.png"));
        Assets.unloadObjects("gfx.obj");
        assertNull(Assets.getSheet("gfx.obj", "interface.png"));
        Assets.loadObjects("gfx.obj");
        assertNotSame(sheet, Assets.getSheet("gfx.obj", "interface.png"));
    }

    @Test
    public void textsKeepTheirIndexesAndLineBreaks() {
        Assets.loadTexts("en.str");
        // Index 4 holds an empty string while index 51 still holds its own text, so empty entries
        // do not shift the indexes after them.
        assertEquals("", Assets.getText(4));
        assertEquals("Exit the game?", Assets.getText(51));
        // Text 11 must hold a real newline character and no two-character backslash-n.
        assertTrue(Assets.getText(11).indexOf('\n') > 0);
        assertEquals(-1, Assets.getText(11).indexOf("\\n"));
    }

    @Test
    public void fontMeasuresGlyphsAndGapsAndWrapsAtSpacesAndBreaks() {
        assertEquals(9, Assets.fontHeights[0]);
        assertEquals(6 + 4 + 6, Assets.textWidth("A b", 0));
        // At width 45, "aaa bbb" fits on a line but adding " ccc" does not. A word wider than 30
        // px stays whole on its own line. Two breaks in a row give an empty line.
        assertArrayEquals(new String[] { "aaa bbb", "ccc" }, Assets.wrapText("aaa bbb ccc", 0, 45));
        assertArrayEquals(new String[] { "aaaaaaaaaa", "b" }, Assets.wrapText("aaaaaaaaaa b", 0, 30));
        assertArrayEquals(new String[] { "a", "", "b" }, Assets.wrapText("a\n\nb", 0, 300));
    }

    @Test
    public void interpolationIsLinearBetweenKeysAndHoldsOutsideThem() {
        AnimInfo a = Assets.getAnim("test.anm2", "walk", true);
        int dot = Assets.getObjectId("test.anm2", "walk", "dot", false);
        int box = Assets.getObjectId("test.anm2", "walk", "box", false);
        // -1 marks an object name that the walk does not have.
        assertEquals(-1, Assets.getObjectId("test.anm2", "walk", "kick", false));

        // Coordinate 0 of the dot reads 50 at frame 25, 0 at frame -5 and 100 at frame 500, so it
        // holds its end values outside its keys. Mode 0 yields 0.
        assertEquals(50, interpolate(a, dot, dot, 0, 25, 0, 1));
        assertEquals(-10, interpolate(a, dot, dot, 1, 25, 0, 1));
        assertEquals(0, interpolate(a, dot, dot, 0, 25, 0, 0));
        assertEquals(0, interpolate(a, dot, dot, 0, -5, 0, 1));
        assertEquals(100, interpolate(a, dot, dot, 0, 500, 0, 1));
        // Halfway from the dot (100) to the box (8 at frame 50).
        assertEquals(54, interpolate(a, dot, box, 0, 50, 50, 1));
    }

    @Test
    public void animationsPlayTheirLengthThenHoldOrWrap() {
        Assets.loadAnimation("test.anm2");
        Assets.startAnimation("walk", "test.anm2", 1000L);
        // The calls pass null for the graphics, so only the returned flag is checked. Started at
        // 1000 ms, the walk still plays at 1099 and has ended at 1100, so it lasts 100 ms; true as
        // the last argument keeps it going past that end.
        assertTrue(Assets.drawAnimation(null, "walk", "test.anm2", 0, 0, 1099L, -1L, false));
        assertFalse(Assets.drawAnimation(null, "walk", "test.anm2", 0, 0, 1100L, -1L, false));
        assertTrue(Assets.drawAnimation(null, "walk", "test.anm2", 0, 0, 1100L, -1L, true));
        // With 1100 as the seventh argument, 1150 still counts as playing.
        assertTrue(Assets.drawAnimation(null, "walk", "test.anm2", 0, 0, 1150L, 1100L, false));
        // After unloading, getAnim with false returns null for the walk.
        Assets.unloadAnimation("test.anm2");
        assertNull(Assets.getAnim("test.anm2", "walk", false));
    }

    @Test
    public void numbersFollowTheirFormulas() {
        // 320 * 35 / 100 truncates to 112, and 1 of 4 is 25 percent.
        assertEquals(112, Assets.percent(320, 35));
        assertEquals(25, Assets.percentOf(1, 4));
        // The argument is in degrees, and the result is scaled so that 90 gives 1024 and 270 gives
        // -1024.
        assertEquals(1024, Assets.sin(90));
        assertEquals(-1024, Assets.sin(270));
        boolean[] seen = new boolean[3];
        // Indexing seen also checks that random(3) stays within 0 to 2. A value is missed in 300
        // draws only with a chance near 3 * (2/3)^300, far too small to fail by luck.
        for (int i = 0; i < 300; ++i) {
            seen[Assets.random(3)] = true;
            int j = Assets.jitter(100, 10, 5);
            assertTrue(j >= 95 && j <= 115);
        }
        assertArrayEquals(new boolean[] { true, true, true }, seen);
    }

    /**
     * Passes a.data as both sources, then reads the static Assets.result, which the next call
     * overwrites.
     */
    private static int interpolate(AnimInfo a, int objA, int objB, int coord, int frame, int weight, int mode) {
        Assets.interpolate(a.data, a.data, objA, objB, coord, frame, weight, mode);
        return Assets.result;
    }
}
