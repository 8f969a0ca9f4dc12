import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Loads and draws the game's images, sprite sheets, texts, bitmap font, animations and the intro
 * movie, and holds the number helpers. Every file is read from the suite JAR's root. All formats
 * are plain UTF-8 text, one item a line; a line starting with # is a comment, and fields are
 * separated by spaces.
 *
 * <pre>
 * .obj  sprite sheets:  "image NAME.png" starts a sheet; each line after it is one frame,
 *                       "X Y WIDTH HEIGHT", in index order from 0. "chars TEXT" gives, for a
 *                       font, the character each frame draws, in the same order (the rest of
 *                       the line, spaces included).
 * .str  texts:          line i is text i; the two characters \n stand for a line break.
 * .anm2 animations:     "anim NAME FRAMES" starts an animation FRAMES frames long (a frame lasts
 *                       frameTime ms); "obj NAME [FILE.obj IMAGE.png]" starts one of its objects,
 *                       which draws frames of that sheet or, without one, is a named point; each
 *                       line after it is a key, "FRAME X Y [SPRITE]", in frame order. Positions
 *                       are interpolated between keys; the sprite (a frame index of the sheet,
 *                       -1 or none for nothing) holds from its key to the next. An object's point
 *                       is the top-left corner of its sprite.
 * .mov2 the movie:      the .anm2 format, an animation a key.
 * </pre>
 */
public final class Assets {
    /** The length of one animation frame in ms: animation keys are placed on milliseconds. */
    public static final int frameTime = 1;
    /** The interpolation mode MainCanvas samples with: 1 linear between keys, 0 the key before. */
    public static final int interpolation = 1;
    /** The value the last interpolate call computed. */
    public static int result;
    /** The font sheet and each font's line height. */
    public static SpriteSheet font;
    public static int[] fontHeights;

    /** Pixels between two lines of drawLines. */
    static final int LINE_GAP = 2;
    /** Pixels between two glyphs. */
    private static final int GLYPH_GAP = 1;

    private static final Random rnd = new Random();
    /**
     * Maps a .obj file name to a table from png name to SpriteSheet.
     */
    private static final Hashtable sheets = new Hashtable();
    /**
     * Maps a .anm2 file name to a table from animation name to AnimInfo.
     */
    private static final Hashtable animations = new Hashtable();
    private static Hashtable movie;
    private static Hashtable glyphs;
    private static String[] texts;
    /**
     * The Graphics whose clip drawLines narrowed, with the clip to put back; null when there is
     * nothing to restore.
     */
    private static Graphics clipped;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;

    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (IOException e) {
            throw new RuntimeException("cannot load " + name);
        }
    }

    public static Image createImage(int width, int height) {
        return Image.createImage(width, height);
    }

    /** Reads the sheets of a .obj file. A file that is loaded already keeps its sheets. */
    public static void loadObjects(String file) {
        if (sheets.get(file) != null) {
            return;
        }

        Hashtable loaded = new Hashtable();
        String[] lines = split(readText(file), '\n');
        String png = null;
        String chars = null;
        Vector frames = new Vector();
        // The loop runs one step past the end and reads a made-up "image" line, so the last sheet
        // is stored the same way as the others.
        for (int i = 0; i <= lines.length; ++i) {
            String line = i < lines.length ? lines[i] : "image";
            // This is checked before splitting because the rest of the line is taken as it stands,
            // spaces included; a split would drop them.
            if (line.startsWith("chars ")) {
                chars = line.substring(6);
                continue;
            }

            String[] f = split(line, ' ');
            if (f.length == 0 || f[0].startsWith("#")) {
                continue;
            }

            if (f[0].equals("image")) {
                if (png != null) {
                    Rect[] rects = new Rect[frames.size()];
                    frames.copyInto(rects);
                    loaded.put(png, new SpriteSheet(rects, chars));
                }

                // An "image" line with no name leaves png null, so the frames after it are dropped
                // at the next "image".
                png = f.length > 1 ? f[1] : null;
                chars = null;
                frames.removeAllElements();
                continue;
            }

            // A frame line needs four numbers. Fewer throw ArrayIndexOutOfBoundsException, and a
            // field that is not a number throws NumberFormatException.
            frames.addElement(new Rect(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3])));
        }

        // The table is stored even when empty, so a second call returns at once.
        sheets.put(file, loaded);
    }

    public static void unloadObjects(String file) {
        sheets.remove(file);
    }

    /** The sheet of png in a loaded .obj file: the same object for as long as the file is loaded. */
    public static SpriteSheet getSheet(String file, String png) {
        Hashtable loaded = (Hashtable) sheets.get(file);
        return loaded == null ? null : (SpriteSheet) loaded.get(png);
    }

    public static void setImage(String file, String png, Image img) {
        // The file must be loaded and hold png. Otherwise getSheet returns null and this throws
        // NullPointerException.
        getSheet(file, png).image = img;
    }

    public static void unloadImage(String file, String png) {
        getSheet(file, png).image = null;
    }

    /** Draws frame i of the sheet with its top-left corner at x, y. */
    public static void drawFrame(Graphics g, SpriteSheet sheet, int i, int x, int y) {
        Rect r = sheet.frames[i];
        g.drawRegion(sheet.image, r.x, r.y, r.width, r.height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws frame i at x, y, inside the clip cx, cy, cw, ch only. */
    public static void drawFrameClipped(Graphics g, SpriteSheet sheet, int i, int x, int y, int cx, int cy, int cw, int ch) {
        int ox = g.getClipX();
        int oy = g.getClipY();
        int ow = g.getClipWidth();
        int oh = g.getClipHeight();
        // clipRect only intersects, so the frame never draws outside the clip already set. The old
        // clip is put back afterwards.
        g.clipRect(cx, cy, cw, ch);
        drawFrame(g, sheet, i, x, y);
        g.setClip(ox, oy, ow, oh);
    }

    /** Puts back the clip that the last drawLines into a rect left narrowed. */
    public static void prepareDraw() {
        if (clipped != null) {
            clipped.setClip(clipX, clipY, clipW, clipH);
            clipped = null;
        }
    }

    public static void loadTexts(String file) {
        // Through lines(), blank lines in the middle still count, so text i stays line i of the
        // file. A final newline adds no empty text.
        String[] lines = lines(readText(file));
        texts = new String[lines.length];
        for (int i = 0; i < lines.length; ++i) {
            texts[i] = unescape(lines[i]);
        }
    }

    public static String getText(int i) {
        return texts[i];
    }

    /** Builds the character look-up of the font sheet and its line height. */
    public static void prepareFont() {
        glyphs = new Hashtable();
        int height = 0;
        for (int i = 0; i < font.frames.length; ++i) {
            // Frames past the end of chars get no character but still count towards the height.
            if (font.chars != null && i < font.chars.length()) {
                glyphs.put(new Character(font.chars.charAt(i)), new Integer(i));
            }
            height = Math.max(height, font.frames[i].height);
        }

        // There is one font, so the f index passed elsewhere must be 0.
        fontHeights = new int[] {
            height
        };
    }

    /** The width text takes in the font. A character with no glyph, such as a space, takes half the line height. */
    public static int textWidth(String text, int f) {
        int w = 0;
        for (int i = 0; i < text.length(); ++i) {
            w += advance(text.charAt(i), f);
        }
        return w;
    }

    public static void drawText(Graphics g, int x, int y, String text, int f) {
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            Integer glyph = (Integer) glyphs.get(new Character(c));
            if (glyph != null) {
                drawFrame(g, font, glyph.intValue(), x, y);
            }
            x += advance(c, f);
        }
    }

    /**
     * An image of just the text: drawn over the colour, which then turns transparent. The colour
     * must be one the font does not use.
     */
    public static Image renderText(String text, int colour, int f) {
        int w = textWidth(text, f);
        int h = fontHeights[f];
        // The text must not be empty, because Image.createImage needs a positive width.
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, w, h);
        drawText(g, 0, 0, text, f);

        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; ++i) {
            // Only the RGB part is compared. Matching pixels become 0, which is fully transparent
            // once createRGBImage processes alpha.
            if ((rgb[i] & 0xffffff) == (colour & 0xffffff)) {
                rgb[i] = 0;
            }
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /**
     * Draws text, width px wide, inside rect. A text that fits is centred as asked. A wider one
     * moves left by speed px a second of elapsed ms: a looping one comes round again after a gap
     * of half the rect, another stops at its end.
     */
    public static void drawTextInRect(Graphics g, String text, int f, int width, Rect rect, int elapsed, int speed, boolean centreX, boolean centreY, boolean loop) {
        int ox = g.getClipX();
        int oy = g.getClipY();
        int ow = g.getClipWidth();
        int oh = g.getClipHeight();
        g.clipRect(rect.x, rect.y, rect.width, rect.height);

        int y = rect.y + (centreY ? (rect.height - fontHeights[f]) / 2 : 0);
        if (width <= rect.width) {
            drawText(g, rect.x + (centreX ? (rect.width - width) / 2 : 0), y, text, f);
        } else {
            // The sum is worked in long so that elapsed·speed cannot overflow an int. For example,
            // 10000 ms at 30 px/s gives a shift of 300 px.
            int shift = (int) ((long) elapsed * speed / 1000L);
            if (loop) {
                // For example, width 120 in a rect 80 wide gives a period of 160. The copy drawn
                // one period to the right comes in 40 px after the text's end.
                int period = width + rect.width / 2;
                shift %= period;
                drawText(g, rect.x - shift + period, y, text, f);
            } else if (shift > width - rect.width) {
                shift = width - rect.width;
            }
            drawText(g, rect.x - shift, y, text, f);
        }

        g.setClip(ox, oy, ow, oh);
    }

    /** Breaks text into lines no wider than width, at spaces and line breaks. A longer word stands alone. */
    public static String[] wrapText(String text, int f, int width) {
        Vector lines = new Vector();
        String[] paragraphs = lines(text);
        for (int p = 0; p < paragraphs.length; ++p) {
            String[] words = split(paragraphs[p], ' ');
            String line = "";
            for (int i = 0; i < words.length; ++i) {
                String longer = line.length() == 0 ? words[i] : line + ' ' + words[i];
                // The first word of a line is always taken, even when it alone is wider than
                // width.
                if (line.length() > 0 && textWidth(longer, f) > width) {
                    lines.addElement(line);
                    line = words[i];
                } else {
                    line = longer;
                }
            }
            // An empty paragraph still adds an empty line, so blank lines are kept.
            lines.addElement(line);
        }

        String[] ret = new String[lines.size()];
        lines.copyInto(ret);
        return ret;
    }

    /**
     * Draws lines from index first down from y, as many as fit in height, each centred on x or
     * starting at x. With a clip rect, the clip stays narrowed to it until prepareDraw.
     */
    public static void drawLines(Graphics g, String[] lines, int x, int y, int height, int first, int f, boolean centred, Rect clip) {
        if (clip != null) {
            // An earlier narrowing is undone first. Since clipRect only intersects, the new rect
            // would otherwise be cut by the old one, and the saved clip would not be the outer
            // one.
            prepareDraw();
            clipped = g;
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
            g.clipRect(clip.x, clip.y, clip.width, clip.height);
        }

        int lineHeight = fontHeights[f] + LINE_GAP;
        // Only whole lines are drawn. For example, font height 10 gives lineHeight 12, so a height
        // of 40 holds 3 lines.
        for (int i = first; i < lines.length && (i - first + 1) * lineHeight <= height; ++i) {
            int lx = centred ? x - textWidth(lines[i], f) / 2 : x;
            drawText(g, lx, y + (i - first) * lineHeight, lines[i], f);
        }
    }

    /** v·p/100. */
    public static int percent(int v, int p) {
        // Integer division rounds toward zero, so percent(7, 50) is 3.
        return v * p / 100;
    }

    /** a·100/b: how many percent of b a is. */
    public static int percentOf(int a, int b) {
        // b must not be 0.
        return a * 100 / b;
    }

    /** A uniform random number in 0..n-1. */
    public static int random(int n) {
        // n must be positive; Random.nextInt(int) throws IllegalArgumentException otherwise.
        return rnd.nextInt(n);
    }

    /** value moved by bias and by a random amount in -spread..spread. */
    public static int jitter(int value, int spread, int bias) {
        // random gives 0..2·spread; taking spread away centres it. For example, spread 3 gives
        // 0..6, then -3..3.
        return value + bias + random(2 * spread + 1) - spread;
    }

    /** The sine of degrees, times 1024. */
    public static int sin(int degrees) {
        // The result is truncated toward zero; sin(90) is 1024 and sin(270) is -1024.
        return (int) (Math.sin(Math.toRadians(degrees)) * 1024);
    }

    /** Reads the animations of a .anm2 file, resolving their sheets from the loaded .obj files. A loaded file is kept as it is. */
    public static void loadAnimation(String file) {
        if (animations.get(file) == null) {
            animations.put(file, readAnimations(file));
        }
    }

    public static void unloadAnimation(String file) {
        animations.remove(file);
    }

    /** Records time as the start of the animation, which drawAnimation uses when given start -1. */
    public static void startAnimation(String name, String file, long time) {
        // The animation must be loaded; getAnim returns null otherwise.
        getAnim(file, name, false).start = time;
    }

    /**
     * Draws the animation's frame at (now - start) / frameTime, offset by x, y; start -1 means
     * the time startAnimation recorded. A looping animation wraps round; another holds its last
     * frame once it has ended. Returns true while the animation still plays.
     */
    public static boolean drawAnimation(Graphics g, String name, String file, int x, int y, long now, long start, boolean loop) {
        return draw(g, getAnim(file, name, false), x, y, now, start, loop);
    }

    /** The animation called name in file, or null; with load, the file is loaded first when it isn't. */
    public static AnimInfo getAnim(String file, String name, boolean load) {
        if (load) {
            loadAnimation(file);
        }

        Hashtable anims = (Hashtable) animations.get(file);
        return anims == null ? null : (AnimInfo) anims.get(name);
    }

    /** The index of the named object in an animation, or -1. */
    public static int getObjectId(String file, String name, String object, boolean load) {
        AnimInfo a = getAnim(file, name, load);
        // a is null when the animation is not there, and this loop throws NullPointerException
        // then.
        for (int i = 0; i < a.names.length; ++i) {
            if (a.names[i].equals(object)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts into result the x (coord 0) or y (coord 1) of object objA of dataA at frame, moved by
     * weight percent towards object objB of dataB. mode 1 interpolates linearly between keys, 0
     * takes the key at or before frame. Before the first key and after the last, those keys hold.
     */
    public static void interpolate(int[][] dataA, int[][] dataB, int objA, int objB, int coord, int frame, int weight, int mode) {
        // coord + 1 skips the frame field of each (frame, x, y, sprite) key.
        result = valueAt(dataA[objA], coord + 1, frame, mode);
        if (weight != 0) {
            // With weight 0, dataB is never read. For example, A at 10, B at 30 and weight 25
            // gives 10 + 20·25/100 = 15.
            result += (valueAt(dataB[objB], coord + 1, frame, mode) - result) * weight / 100;
        }
    }

    public static void loadMovie(String file) {
        movie = readAnimations(file);
    }

    /** Resolves the sheets of the movie's key, whose .obj files may be loaded after the movie. */
    public static void prepareMovie(String key) {
        // loadMovie must have run, and the key must be in the movie.
        resolve((AnimInfo) movie.get(key));
    }

    public static void startMovie(String key, long time) {
        ((AnimInfo) movie.get(key)).start = time;
    }

    /** Draws the movie's key as drawAnimation draws an animation; true while it still plays. */
    public static boolean drawMovie(Graphics g, String key, int x, int y, long now, long start, boolean loop) {
        return draw(g, (AnimInfo) movie.get(key), x, y, now, start, loop);
    }

    public static void unloadMovie() {
        movie = null;
    }

    private static boolean draw(Graphics g, AnimInfo a, int x, int y, long now, long start, boolean loop) {
        // Because frameTime is 1, frame is the number of ms since the start.
        int frame = (int) ((now - (start == -1L ? a.start : start)) / frameTime);
        boolean plays = true;
        if (frame >= a.frameCount) {
            if (loop) {
                // A looping animation needs a frameCount above 0; modulo 0 throws
                // ArithmeticException.
                frame %= a.frameCount;
            } else {
                // Frame frameCount lies at or past the last key, so the last key's values hold.
                frame = a.frameCount;
                plays = false;
            }
        }

        for (int i = 0; i < a.data.length; ++i) {
            SpriteSheet sheet = a.sheets[i];
            // Point objects and sheets without an image draw nothing; the time and keys are still
            // used as usual.
            if (sheet != null && sheet.image != null) {
                // Offset +3 is the sprite field of the key in force at frame.
                int sprite = a.data[i][keyAt(a.data[i], frame) + 3];
                if (sprite >= 0) {
                    drawFrame(g, sheet, sprite, x + valueAt(a.data[i], 1, frame, interpolation), y + valueAt(a.data[i], 2, frame, interpolation));
                }
            }
        }
        return plays;
    }

    /** The offset of the last key at or before frame, or of the first key. */
    private static int keyAt(int[] keys, int frame) {
        int k = 0;
        // Keys are 4 ints apart. A frame before the first key returns 0, so the first key holds.
        while (k + 4 < keys.length && keys[k + 4] <= frame) {
            k += 4;
        }
        return k;
    }

    private static int valueAt(int[] keys, int field, int frame, int mode) {
        int k = keyAt(keys, frame);
        int v = keys[k + field];
        // frame > keys[k] rules out frames on a key and before the first one. The divisor is never
        // 0, since keyAt steps past a key that shares the next key's frame. For example, keys x=0
        // at 0 and x=50 at 100 give 20 at frame 40.
        if (mode == 1 && k + 4 < keys.length && frame > keys[k]) {
            v += (keys[k + 4 + field] - v) * (frame - keys[k]) / (keys[k + 4] - keys[k]);
        }
        return v;
    }

    private static Hashtable readAnimations(String file) {
        Hashtable anims = new Hashtable();
        String[] lines = split(readText(file), '\n');
        Vector objects = new Vector();
        Vector keys = new Vector();
        AnimInfo a = null;
        for (int i = 0; i <= lines.length; ++i) {
            // A made-up "anim" line with no fields ends the file. It stores the last object and
            // finishes the last animation. A real "anim" line missing its name or length also
            // stops reading there.
            String[] f = split(i < lines.length ? lines[i] : "anim", ' ');
            if (f.length == 0 || f[0].startsWith("#")) {
                continue;
            }

            if (f[0].equals("anim") || f[0].equals("obj")) {
                // Keys collected since the last "obj" belong to the newest object and are stored
                // before a new object or animation starts.
                if (!objects.isEmpty()) {
                    int[] data = new int[keys.size()];
                    for (int k = 0; k < data.length; ++k) {
                        data[k] = ((Integer) keys.elementAt(k)).intValue();
                    }
                    // An animation has room for 64 objects; a 65th throws
                    // ArrayIndexOutOfBoundsException.
                    a.data[objects.size() - 1] = data;
                    keys.removeAllElements();
                }
            }

            if (f[0].equals("anim")) {
                if (a != null) {
                    finish(a, objects);
                }
                if (f.length < 3) {
                    break;
                }

                a = new AnimInfo();
                a.frameCount = Integer.parseInt(f[2]);
                a.data = new int[64][];
                anims.put(f[1], a);
                objects.removeAllElements();
            } else if (f[0].equals("obj")) {
                // The sheet is kept as "NAME FILE PNG", which finish splits again. An "obj" line
                // with fewer than four fields is a point.
                objects.addElement(f.length > 3 ? f[1] + ' ' + f[2] + ' ' + f[3] : f[1]);
            } else {
                for (int k = 0; k < 4; ++k) {
                    // Missing fields read as -1, so a key without a sprite shows nothing.
                    keys.addElement(new Integer(k < f.length ? Integer.parseInt(f[k]) : -1));
                }
            }
        }
        return anims;
    }

    private static void finish(AnimInfo a, Vector objects) {
        int n = objects.size();
        int[][] data = new int[n][];
        // This cuts the 64-slot array down to the objects read.
        System.arraycopy(a.data, 0, data, 0, n);
        a.data = data;
        a.names = new String[n];
        a.sources = new String[n];
        for (int i = 0; i < n; ++i) {
            String[] f = split((String) objects.elementAt(i), ' ');
            a.names[i] = f[0];
            a.sources[i] = f.length > 1 ? f[1] + ' ' + f[2] : null;
        }
        // Sheets are looked up now, so an animation's .obj files must be loaded before it; an
        // object whose file was not loaded gets a null sheet.
        resolve(a);
    }

    /** Looks up each object's sheet among the loaded .obj files. */
    private static void resolve(AnimInfo a) {
        a.sheets = new SpriteSheet[a.names.length];
        for (int i = 0; i < a.names.length; ++i) {
            if (a.sources[i] != null) {
                String[] f = split(a.sources[i], ' ');
                a.sheets[i] = getSheet(f[0], f[1]);
            }
        }
    }

    private static int advance(char c, int f) {
        Integer glyph = (Integer) glyphs.get(new Character(c));
        // A glyph advances by its width plus GLYPH_GAP.
        return glyph == null ? fontHeights[f] / 2 : font.frames[glyph.intValue()].width + GLYPH_GAP;
    }

    private static String unescape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            // Only the pair backslash-n is turned into a break; any other backslash is kept. '\r'
            // is dropped, so files with CRLF line ends read the same.
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                sb.append('\n');
                ++i;
            } else if (c != '\r') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The lines of s, empty ones included. */
    private static String[] lines(String s) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = 0; i <= s.length(); ++i) {
            if (i == s.length() ? i > start : s.charAt(i) == '\n') {
                parts.addElement(s.substring(start, i));
                start = i + 1;
            }
        }

        String[] ret = new String[parts.size()];
        parts.copyInto(ret);
        return ret;
    }

    /** The parts of s between the separators, trimmed, empty parts left out. */
    private static String[] split(String s, char c) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = 0; i <= s.length(); ++i) {
            // Empty parts are left out, so runs of the separator count as one, and blank lines
            // vanish when splitting by '\n'.
            if (i == s.length() || s.charAt(i) == c) {
                String part = s.substring(start, i).trim();
                if (part.length() > 0) {
                    parts.addElement(part);
                }
                start = i + 1;
            }
        }

        String[] ret = new String[parts.size()];
        parts.copyInto(ret);
        return ret;
    }

    private static String readText(String file) {
        // The leading slash takes the name from the JAR's root rather than from the class's
        // package.
        InputStream is = Assets.class.getResourceAsStream("/" + file);
        if (is == null) {
            throw new RuntimeException("cannot load " + file);
        }

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // read returns -1 at the end; with a 1024-byte buffer it never returns 0 before then.
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            is.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("cannot read " + file);
        }
    }
}
