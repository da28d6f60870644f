package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static text engine: the language header, the string blocks of the selected language, and
 * bitmap fonts drawn glyph by glyph from their sheet into the Graphics given by
 * Platform.resetGraphics. All multi-byte values are big-endian (DataInputStream).
 *
 * /hdr: u8 language count; per language { s16 language id, UTF display name, u8 block count,
 * block count x UTF path of blocks 1..n }; then s16 n and n x UTF, the language-neutral strings
 * 0..n-1 (the default source).
 * String block: s16 first id, s16 count, count x UTF (string first id + i).
 * .rff font: s16 line height, s16 glyph height, s16 spacing after each glyph, s16 space advance,
 * s16 glyph count, then per glyph in ascending char order { u16 char, s16 x, s16 y, u8 width }
 * (the glyph's cell in the sheet, glyph height tall).
 *
 * Anchors are the lcdui ones; a missing vertical bit centres the glyph height on y.
 */
public final class TextRenderer {

    /**
     * These match the lcdui Graphics anchor values; BASELINE is treated like BOTTOM.
     */
    private static final int HCENTER = 1, LEFT = 4, RIGHT = 8, TOP = 16, BOTTOM = 32, BASELINE = 64;

    /**
     * Blocks are numbered 1..7. Slot 0 is never loaded and stays null, so getText skips it.
     */
    private static final int BLOCKS = 8;

    private static int[] languageIds = new int[0];

    private static String[] languageNames = new String[0];

    private static String[][] blockPaths = new String[0][];

    private static String[] neutralStrings = new String[0];

    private static int language;

    /**
     * Id of the first string of each block; only valid where blockStrings holds an array.
     */
    private static final int[] blockFirst = new int[BLOCKS];

    /**
     * null means never loaded. An empty array means loaded but missing or unreadable.
     */
    private static final String[][] blockStrings = new String[BLOCKS][];

    private static Glyphs font;

    private static Graphics graphics;

    private static boolean tinted;

    private static int tint;

    /**
     * Set by wrapText and reused by drawLines for trimming, so drawLines must follow a wrapText
     * call made with the same mark.
     */
    private static char lineMark = '|';

    private TextRenderer() {
    }

    /** A font: metrics from its .rff and the glyph sheet. */
    private static final class Glyphs {
        Image sheet;
        int lineHeight;
        int height;
        int spacing;
        int spaceWidth;
        char[] codes;
        short[] xs;
        short[] ys;
        byte[] widths;
        /**
         * Only one tinted colour is cached; alternating two colours rebuilds the whole sheet each
         * time.
         */
        Image tintedSheet;
        int tintColour;

        int indexOf(char ch) {
            int lo = 0;
            int hi = codes.length - 1;
            while (lo <= hi) {
                int mid = (lo + hi) >>> 1;
                if (codes[mid] < ch) {
                    lo = mid + 1;
                } else if (codes[mid] > ch) {
                    hi = mid - 1;
                } else {
                    return mid;
                }
            }
            // An unknown char falls back to '?'. If the font has no '?', it gets -1 and is drawn
            // as a space. This recurses at most once.
            return ch == '?' ? -1 : indexOf('?');
        }

        int advance(char ch) {
            int index;
            if (ch == ' ' || (index = indexOf(ch)) < 0) {
                return spaceWidth + spacing;
            }
            return (widths[index] & 0xff) + spacing;
        }

        /** Sheet recoloured to rgb, keeping each pixel's alpha; cached for the last colour. */
        Image sheetIn(int rgb) {
            if (tintedSheet == null || tintColour != rgb) {
                int w = sheet.getWidth();
                int h = sheet.getHeight();
                int[] pixels = new int[w * h];
                sheet.getRGB(pixels, 0, w, 0, 0, w, h);
                for (int i = 0; i < pixels.length; i++) {
                    // Keeps each pixel's alpha and replaces its RGB; setColour masks rgb to 24
                    // bits so the alpha survives.
                    pixels[i] = pixels[i] & 0xff000000 | rgb;
                }
                tintedSheet = Image.createRGBImage(pixels, w, h, true);
                tintColour = rgb;
            }
            return tintedSheet;
        }
    }

    static void setGraphics(Graphics g) {
        graphics = g;
        // A new Graphics also drops any tint.
        tinted = false;
    }

    /** A null or unreadable header leaves no languages (findIndex then gives -1). */
    public static void loadHeader(byte[] data) {
        // Cleared first, and the new arrays are assigned only after a complete parse, so a bad
        // header leaves no languages rather than a mix.
        languageIds = new int[0];
        languageNames = new String[0];
        blockPaths = new String[0][];
        neutralStrings = new String[0];
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Language and block counts are unsigned bytes, 0..255.
            int n = in.readUnsignedByte();
            int[] ids = new int[n];
            String[] names = new String[n];
            String[][] paths = new String[n][];
            for (int i = 0; i < n; i++) {
                ids[i] = in.readShort();
                names[i] = in.readUTF();
                paths[i] = new String[in.readUnsignedByte()];
                for (int j = 0; j < paths[i].length; j++) {
                    paths[i][j] = in.readUTF();
                }
            }
            String[] neutral = new String[in.readShort()];
            for (int i = 0; i < neutral.length; i++) {
                neutral[i] = in.readUTF();
            }
            languageIds = ids;
            languageNames = names;
            blockPaths = paths;
            neutralStrings = neutral;
        } catch (IOException e) {
            System.out.println("bad /hdr " + e);
        }
    }

    /** Position of the language in the header, or -1. */
    public static int findIndex(int languageId) {
        for (int i = 0; i < languageIds.length; i++) {
            if (languageIds[i] == languageId) {
                return i;
            }
        }
        return -1;
    }

    /** Selects the header's language at index; the blocks are loaded by loadBlock. */
    public static void selectIndex(int index) {
        // An out-of-range index, including -1 from findIndex, selects language 0.
        language = index >= 0 && index < languageIds.length ? index : 0;
    }

    /** Switches to the language with this id (the first one if unknown) and reloads its blocks. */
    public static void selectLanguage(short languageId) {
        selectIndex(findIndex(languageId));
        // Only blocks that were loaded before are reloaded; the rest stay unloaded.
        for (int n = 0; n < BLOCKS; n++) {
            if (blockStrings[n] != null) {
                loadBlock(n);
            }
        }
    }

    /** Loads block n (1-based) of the selected language; a missing file gives an empty block. */
    public static void loadBlock(int n) {
        if (n < 1 || n >= BLOCKS) {
            return;
        }
        // Cleared first, so a failed load leaves an empty block instead of the previous language's
        // strings.
        blockStrings[n] = new String[0];
        if (language >= blockPaths.length || n > blockPaths[language].length) {
            return;
        }
        // Block n is stored at path index n-1.
        String path = blockPaths[language][n - 1];
        InputStream stream = TextRenderer.class.getResourceAsStream(path);
        if (stream == null) {
            System.out.println("missing string block " + path);
            return;
        }
        try {
            DataInputStream in = new DataInputStream(stream);
            blockFirst[n] = in.readShort();
            String[] strings = new String[in.readShort()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = in.readUTF();
            }
            blockStrings[n] = strings;
        } catch (IOException e) {
            System.out.println("bad string block " + path + " " + e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {}
        }
    }

    /** Display name of the header's language at index (field 0); otherwise an empty buffer. */
    public static TextBuffer lookup(int index, int field, Object source) {
        if (field == 0 && index >= 0 && index < languageNames.length) {
            return new TextBuffer(languageNames[index]);
        }
        return new TextBuffer();
    }

    public static Object getDefaultSource() {
        return neutralStrings;
    }

    /** Copies string id of source (a String[] from getDefaultSource) into out; unknown ids give "". */
    public static TextBuffer getTextFrom(Object source, int id, TextBuffer out) {
        String[] strings = (String[]) source;
        out.setLength(0);
        if (strings != null && id >= 0 && id < strings.length) {
            out.append(strings[id]);
        }
        return out;
    }

    /** Copies string id of the loaded blocks into out; unknown ids give "". */
    public static TextBuffer getText(int id, TextBuffer out) {
        out.setLength(0);
        for (int n = 0; n < BLOCKS; n++) {
            String[] strings = blockStrings[n];
            // The lowest-numbered block whose range covers id wins.
            if (strings != null && id >= blockFirst[n] && id < blockFirst[n] + strings.length) {
                return out.append(strings[id - blockFirst[n]]);
            }
        }
        return out;
    }

    /** Parses a .rff; the sheet may be null (nothing is drawn then). Returns the font handle. */
    public static Object createFont(Image sheet, byte[] metrics) {
        Glyphs f = new Glyphs();
        f.sheet = sheet;
        // Starts with no glyphs, so a bad .rff still gives a usable font that draws every char as
        // a space.
        f.codes = new char[0];
        if (metrics != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(metrics));
                f.lineHeight = in.readShort();
                f.height = in.readShort();
                f.spacing = in.readShort();
                f.spaceWidth = in.readShort();
                int n = in.readShort();
                char[] codes = new char[n];
                f.xs = new short[n];
                f.ys = new short[n];
                f.widths = new byte[n];
                for (int i = 0; i < n; i++) {
                    // Codes must be in ascending order for the binary search in indexOf.
                    codes[i] = in.readChar();
                    f.xs[i] = in.readShort();
                    f.ys[i] = in.readShort();
                    f.widths[i] = in.readByte();
                }
                f.codes = codes;
            } catch (IOException e) {
                System.out.println("bad font metrics " + e);
            }
        }
        return f;
    }

    /** Also drops the colour set by setColour. */
    public static void setFont(Object handle) {
        if (handle != null) {
            font = (Glyphs) handle;
        }
        tinted = false;
    }

    /** Draws the current font recoloured to rgb until the next setFont or resetGraphics. */
    public static void setColour(int rgb) {
        tint = rgb & 0xffffff;
        tinted = true;
    }

    public static int getLineHeight() {
        return font == null ? 0 : font.lineHeight;
    }

    public static int getCharHeight() {
        return font == null ? 0 : font.height;
    }

    public static int getTextWidth(TextBuffer text) {
        return text == null ? 0 : widthOf(text, 0, text.length());
    }

    private static int widthOf(TextBuffer text, int start, int end) {
        if (font == null || end <= start) {
            return 0;
        }
        int w = 0;
        for (int i = start; i < end; i++) {
            w += font.advance(text.charAt(i));
        }
        // The spacing after the last glyph is not counted. Example: widths 5 and 6 with spacing 1
        // give (6 + 7) - 1 = 12.
        return w - font.spacing;
    }

    /** Draws text as one line. */
    public static void drawText(TextBuffer text, int x, int y, int anchor) {
        if (text == null || font == null) {
            return;
        }
        int top;
        if ((anchor & TOP) != 0) {
            top = y;
        } else if ((anchor & (BOTTOM | BASELINE)) != 0) {
            top = y - font.height;
        } else {
            // With no vertical bit, the glyph height is centred on y.
            top = y - (font.height >> 1);
        }
        drawRange(text, 0, text.length(), x, top, anchor);
    }

    /**
     * Breaks text into lines no wider than width (at spaces, inside a word only if it does not
     * fit alone) and at every mark char or '\n'. lines[0] gets the line count and lines[1..] the
     * start offset of each line; a line that starts on a mark is an empty line (from a doubled
     * mark). Stops when lines is full.
     */
    public static void wrapText(TextBuffer text, short[] lines, int width, short mark) {
        lineMark = (char) mark;
        int n = text.length();
        int count = 0;
        if (font == null || n == 0 || lines.length < 2) {
            // No font, empty text or no room for an offset gives zero lines.
            lines[0] = 0;
            return;
        }
        // The first line always starts at offset 0.
        lines[++count] = 0;
        int lineStart = 0;
        int breakAt = -1;
        boolean content = false;
        int w = 0;
        int i = 0;
        while (i < n) {
            char ch = text.charAt(i);
            if (ch == lineMark || ch == '\n') {
                i++;
                // A mark as the last char adds no empty line. When lines is full, the rest of the
                // text stays in the last line, and drawLines draws it there.
                if (i >= n || count + 1 >= lines.length) {
                    break;
                }
                // Offsets are stored as short, so they only hold up to 32767.
                lines[++count] = (short) i;
                lineStart = i;
                breakAt = -1;
                content = false;
                w = 0;
                continue;
            }
            int advance = font.advance(ch);
            // A width of 0 or less turns off width breaks. The first char of a line always fits,
            // so an over-wide glyph still gets a line. The candidate's trailing spacing is not
            // counted.
            if (ch != ' ' && width > 0 && i > lineStart && w + advance - font.spacing > width) {
                // Breaks after the last space that followed content; with no such space, the word
                // is broken at i.
                int next = breakAt >= 0 ? breakAt + 1 : i;
                // Spaces at the start of the next line are skipped.
                while (next < n && text.charAt(next) == ' ') {
                    next++;
                }
                if (next >= n || count + 1 >= lines.length) {
                    break;
                }
                lines[++count] = (short) next;
                lineStart = next;
                breakAt = -1;
                content = false;
                w = 0;
                i = next;
                continue;
            }
            if (ch != ' ') {
                content = true;
            } else if (content) {
                breakAt = i;
            }
            w += advance;
            i++;
        }
        lines[0] = (short) count;
    }

    /**
     * Draws count lines of a wrapText layout, starting with entry start (1-based) of lines, one
     * line height apart. The anchor places the block of lines; each line is aligned by its
     * horizontal part.
     */
    public static void drawLines(TextBuffer text, short[] lines, int start, int count, int x, int y, int anchor) {
        if (text == null || font == null || count <= 0) {
            return;
        }
        int total = lines[0];
        // The block height uses count even if fewer lines remain.
        int block = count * font.lineHeight;
        int top;
        if ((anchor & TOP) != 0) {
            top = y;
        } else if ((anchor & (BOTTOM | BASELINE)) != 0) {
            top = y - block;
        } else {
            top = y - (block >> 1);
        }
        for (int k = 0; k < count && start + k <= total; k++) {
            int index = start + k;
            int s = lines[index];
            // The last line runs to the end of the text.
            int e = index < total ? lines[index + 1] : text.length();
            // Trailing spaces and marks are trimmed so that centre and right alignment ignore
            // them.
            while (e > s) {
                char ch = text.charAt(e - 1);
                if (ch != ' ' && ch != lineMark && ch != '\n') {
                    break;
                }
                e--;
            }
            drawRange(text, s, e, x, top + k * font.lineHeight, anchor);
        }
    }

    /** Draws chars start..end-1 with their top at top, aligned by the anchor's horizontal part. */
    private static void drawRange(TextBuffer text, int start, int end, int x, int top, int anchor) {
        Graphics g = graphics;
        Glyphs f = font;
        // Drawing needs setGraphics and a sheet; callers have already checked that font is
        // non-null.
        if (g == null || f.sheet == null || end <= start) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipRight = clipX + g.getClipWidth();
        // A line entirely above or below the clip is skipped whole.
        if (top + f.height <= clipY || top >= clipY + g.getClipHeight()) {
            return;
        }
        if ((anchor & HCENTER) != 0) {
            x -= widthOf(text, start, end) >> 1;
        } else if ((anchor & RIGHT) != 0) {
            x -= widthOf(text, start, end);
        }
        // The tinted sheet is built lazily, on the first draw after a colour change.
        Image sheet = tinted ? f.sheetIn(tint) : f.sheet;
        int sheetW = sheet.getWidth();
        int sheetH = sheet.getHeight();
        // Stops once x passes the clip's right edge.
        for (int i = start; i < end && x < clipRight; i++) {
            char ch = text.charAt(i);
            int index;
            if (ch == ' ' || (index = f.indexOf(ch)) < 0) {
                x += f.spaceWidth + f.spacing;
                continue;
            }
            int w = f.widths[index] & 0xff;
            int sx = f.xs[index];
            int sy = f.ys[index];
            // Skips glyphs left of the clip, and cells that reach past the sheet, which drawRegion
            // would reject.
            if (x + w > clipX && sx + w <= sheetW && sy + f.height <= sheetH) {
                // transform 0 is Sprite.TRANS_NONE
                g.drawRegion(sheet, sx, sy, w, f.height, 0, x, top, TOP | LEFT);
            }
            x += w + f.spacing;
        }
    }
}
