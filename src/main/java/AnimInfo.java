/**
 * One named animation of a .anm2 (or .mov2) file. frameCount is its length in frames. data holds,
 * for each object, its keys as (frame, x, y, sprite) quadruples in frame order; sprite -1 shows
 * nothing, and a point object has no sheet.
 */
public final class AnimInfo {
    public int frameCount;
    public int[][] data;
    public String[] names;
    public String[] sources;
    public SpriteSheet[] sheets;
    /**
     * The time startAnimation or startMovie recorded, read by drawing when it is given start -1.
     */
    public long start;
}
