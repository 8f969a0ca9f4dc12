import javax.microedition.lcdui.Graphics;

/**
 * A menu of labels, each with the id that getSelected returns. Type 1 is a one-line carousel that
 * shows the chosen label between the arrows of menu.anm2 "1" and "2"; type 2 a list of rows, the
 * chosen one on a bar. move slides from one item to the next over the given duration.
 */
public final class Panel {
    /** The sheet's frame under the chosen row. */
    private static final int BAR = 1;

    public Panel(String[] labels, int[] ids, Rect rect, byte type, int font, int id, int duration, int gap, SpriteSheet sheet, long time) {
        this.labels = labels;
        this.ids = ids;
        this.rect = rect;
        this.type = type;
        this.font = font;
        this.id = id;
        this.duration = duration;
        this.gap = gap;
        this.sheet = sheet;
        moveTime = time - duration;
    }

    /** Goes to the previous item (direction 2) or the next (1), wrapping round at the ends. */
    public void move(byte direction, long time) {
        previous = selected;
        // Adding length − 1 instead of subtracting 1 keeps the sum non-negative. For example, 3
        // labels, back from 0, gives 2.
        selected = (selected + (direction == 1 ? 1 : labels.length - 1)) % labels.length;
        this.direction = direction;
        moveTime = time;
        moving = true;
    }

    /** Ends a slide whose duration has passed. */
    public void update(long time) {
        if (moving && time - moveTime >= duration) {
            moving = false;
            previous = selected;
        }
    }

    public void draw(Graphics g, long time) {
        // done stays within 0..duration. duration must not be 0, since it divides below.
        int done = moving ? (int) Math.min(Math.max(time - moveTime, 0L), duration) : duration;
        int ox = g.getClipX();
        int oy = g.getClipY();
        int ow = g.getClipWidth();
        int oh = g.getClipHeight();

        if (type == 1) {
            g.clipRect(rect.x, rect.y, rect.width, rect.height);
            // The new label comes in from the side it was moved to while the old one leaves.
            int shift = rect.width * (duration - done) / duration;
            if (direction == 2) {
                shift = -shift;
            }
            drawLabel(g, selected, rect.x + shift, rect.y);
            if (shift != 0) {
                // The old label sits one rect width further, on the side it is leaving by.
                drawLabel(g, previous, rect.x + shift + (shift > 0 ? -rect.width : rect.width), rect.y);
            }
            g.setClip(ox, oy, ow, oh);
            // The arrows are drawn after the clip is restored, so they can show outside rect.
            Assets.drawAnimation(g, "1", "menu.anm2", rect.x, rect.y, time, -1L, true);
            Assets.drawAnimation(g, "2", "menu.anm2", rect.x + rect.width, rect.y, time, -1L, true);
            return;
        }

        int rowHeight = rowHeight();
        int top = rect.y + (rect.height - getHeight()) / 2;
        // The bar slides from the previous row to the chosen one. On wrapping round, it crosses
        // every row between.
        int barY = top + (previous * rowHeight) + (selected - previous) * rowHeight * done / duration;
        for (int bx = rect.x; bx < rect.x + rect.width; bx += sheet.frames[BAR].width) {
            Assets.drawFrameClipped(g, sheet, BAR, bx, barY, rect.x, barY, rect.width, rowHeight);
        }
        for (int i = 0; i < labels.length; ++i) {
            drawLabel(g, i, rect.x, top + i * rowHeight + gap);
        }
    }

    public int getSelected() {
        return ids[selected];
    }

    public int getId() {
        return id;
    }

    /** Changes the labels and keeps the choice. */
    public void setItems(String[] labels) {
        // The new labels need an entry at the chosen index.
        this.labels = labels;
    }

    /** The height the rows take. */
    public int getHeight() {
        return type == 1 ? rowHeight() : labels.length * rowHeight();
    }

    private int rowHeight() {
        return Assets.fontHeights[font] + 2 * gap;
    }

    private void drawLabel(Graphics g, int i, int x, int y) {
        Assets.drawText(g, x + (rect.width - Assets.textWidth(labels[i], font)) / 2, y, labels[i], font);
    }

    private String[] labels;
    private final int[] ids;
    private final Rect rect;
    private final byte type;
    private final int font;
    private final int id;
    private final int duration;
    private final int gap;
    private final SpriteSheet sheet;
    private int selected;
    private int previous;
    private byte direction;
    private long moveTime;
    private boolean moving;
}
