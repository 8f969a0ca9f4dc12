import javax.microedition.lcdui.Image;

/**
 * One PNG of a loaded .obj file and its frame rectangles in index order. The object stays the
 * same while the .obj is loaded; only its image is set and cleared.
 */
public final class SpriteSheet {
    /**
     * Both are kept as given; frame index i is frames[i].
     */
    public SpriteSheet(Rect[] frames, String chars) {
        this.frames = frames;
        this.chars = chars;
    }

    public Rect[] frames;
    /** The character each frame draws, for a font sheet; otherwise null. */
    public String chars;
    public Image image;
}
