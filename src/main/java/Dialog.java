import javax.microedition.lcdui.Graphics;

/**
 * A box in the middle of the screen with soft-key labels along its bottom. Type 1 is the pause
 * popup, which shows MainCanvas.panels[1]; type 2 a text that scrolls; type 3 a question whose
 * result is 1 for yes and 2 for no; type 4 the settings dialog, which shows MainCanvas.panels[2].
 * State 1 is closed, 2 opening, 3 open and taking keys, 4 closing; show and hide start the
 * transition, which draw advances.
 */
public final class Dialog {
    private static final int TRANSITION = 200;
    private static final int MARGIN = 4;
    private static final int BACKGROUND = 0xd0d0d0;
    private static final int BORDER = 0xe87809;
    /** The sheet's frame under the soft-key labels. */
    private static final int BAR = 0;

    public Dialog(SpriteSheet sheet, int width, int height, String leftSoft, String rightSoft, int font) {
        this.sheet = sheet;
        this.width = width;
        this.height = height;
        this.leftSoft = leftSoft;
        this.rightSoft = rightSoft;
        this.font = font;
        lines = new String[0];
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public void show(long time) {
        state = 2;
        stateTime = time;
    }

    public void hide(long time) {
        state = 4;
        stateTime = time;
    }

    public byte getResult() {
        return result;
    }

    public void setResult(byte result) {
        this.result = result;
    }

    /** The result the dialog closes with, whatever was set before. */
    public void setExitCode(byte code) {
        exitCode = code;
    }

    public void setText(String text, int f) {
        font = f;
        lines = Assets.wrapText(text, f, width - 2 * MARGIN);
        first = 0;
    }

    public void setButtons(boolean left, boolean right) {
        showLeft = left;
        showRight = right;
    }

    public void scrollUp() {
        if (first > 0) {
            --first;
        }
    }

    public void scrollDown() {
        // Scrolling stops once the last line is in view.
        if (first + visibleLines() < lines.length) {
            ++first;
        }
    }

    /** Only a dialog with a right soft label closes on back. */
    public boolean canClose() {
        return rightSoft != null;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** Draws the dialog centred on cx, cy, and moves an opening or closing one on at time. */
    public void draw(Graphics g, int cx, int cy, long time) {
        int h = height;
        if (state == 2 || state == 4) {
            int elapsed = (int) (time - stateTime);
            if (elapsed >= TRANSITION) {
                // An exitCode of 0 means none; any other value replaces result as the dialog
                // closes.
                if (state == 4 && exitCode != 0) {
                    result = exitCode;
                }
                // States only move on inside draw, so a dialog that is not drawn never finishes
                // opening or closing.
                state = state == 2 ? 3 : 1;
                if (state == 1) {
                    return;
                }
            } else {
                // The box grows or shrinks linearly. For example, height 100 at 50 ms of opening
                // gives 25.
                h = height * (state == 2 ? elapsed : TRANSITION - elapsed) / TRANSITION;
            }
        }

        int x = cx - width / 2;
        int y = cy - h / 2;
        g.setColor(BACKGROUND);
        g.fillRect(x, y, width, h);
        g.setColor(BORDER);
        g.drawRect(x, y, width - 1, h - 1);
        // Labels, bar and content appear only while fully open.
        if (state != 3) {
            return;
        }

        int barHeight = Assets.fontHeights[font] + 2 * MARGIN;
        int barY = y + h - barHeight;
        // The bar frame is tiled across the width and clipped inside the one-pixel border.
        for (int bx = x; (showLeft || showRight) && bx < x + width; bx += sheet.frames[BAR].width) {
            Assets.drawFrameClipped(g, sheet, BAR, bx, barY, x + 1, barY, width - 2, barHeight - 1);
        }
        if (showLeft && leftSoft != null) {
            Assets.drawText(g, x + MARGIN, y + h - barHeight + MARGIN, leftSoft, font);
        }
        if (showRight && rightSoft != null) {
            Assets.drawText(g, x + width - MARGIN - Assets.textWidth(rightSoft, font), y + h - barHeight + MARGIN, rightSoft, font);
        }

        switch (type) {
        case 1:
            MainCanvas.panels[1].draw(g, time);
            break;

        case 4:
            MainCanvas.panels[2].draw(g, time);
            break;

        default:
            Rect text = new Rect(x + MARGIN, y + MARGIN, width - 2 * MARGIN, h - barHeight - MARGIN);
            // Lines are centred on cx. The clip stays narrowed to the text rect until
            // Assets.prepareDraw.
            Assets.drawLines(g, lines, cx, text.y, text.height, first, font, true, text);
            break;
        }
    }

    private int visibleLines() {
        // This subtracts the bar (font + 2·MARGIN) and the top margin, matching the text rect in
        // draw. For example, height 100 with font 10 gives (100 − 22)/12 = 6.
        return (height - Assets.fontHeights[font] - 3 * MARGIN) / (Assets.fontHeights[font] + Assets.LINE_GAP);
    }

    private final SpriteSheet sheet;
    private final int width;
    private int height;
    private final String leftSoft;
    private final String rightSoft;
    private int font;
    private byte type;
    private int state = 1;
    private long stateTime;
    private byte result;
    private byte exitCode;
    private String[] lines;
    private int first;
    private boolean showLeft;
    private boolean showRight;
}
