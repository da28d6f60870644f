/*
 * Manages localized text for the game: it loads font slots and the string tables, then hands out
 * strings by id. It builds composite strings and lays wrapped text out into a paged box. getText
 * returns strings in a ring of 10 reused buffers. newBuffer and the append methods fill a ring of
 * 25 line buffers. layoutGlyphs wraps text into the glyphs array, and drawLine and drawBox draw
 * from it. loadStrings must run first, since every drawing or measuring call indexes slots.
 */
package unnamed;

public final class TextLayout implements StringTable, ResourceTable {

    /**
     * A ring of ten buffers reused by getText; a returned buffer is overwritten ten calls later.
     */
    private TextBuffer[] textPool;

    private int poolIndex;

    /**
     * A ring of 25 buffers of capacity 200, handed out in turn by newBuffer.
     */
    private TextBuffer[] lineBuffers;

    /**
     * The target of the append methods; it is null until newBuffer is called.
     */
    private TextBuffer activeText;

    private int bufferIndex;

    /**
     * One font handle per entry of SlotIdTable, created by loadStrings and indexed by the slot
     * arguments.
     */
    private Object[] slots;

    /**
     * The number of pages in the current drawBox layout; scrollLine is the page being shown,
     * counted from 0.
     */
    private int lineCount;

    private int scrollLine;

    /**
     * For each page, lineStarts holds the zero-based index of its first wrapped line, and
     * lineLengths holds the line count stored for it.
     */
    private int[] lineStarts;

    private int[] lineLengths;

    /**
     * The text id whose pagination is cached; -1 forces drawBox to paginate again.
     */
    private int cachedKey = -1;

    private TextBuffer currentText;

    /**
     * Filled by wrapText: entry 0 holds the number of wrapped lines, and entry i holds the
     * character offset in currentText where line i starts.
     */
    private short[] glyphs;

    private final int[] palette = {0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff};

    public TextLayout() {
        if (textPool == null) {
            textPool = new TextBuffer[10];
            for (int i = 0; i < 10; i++) {
                textPool[i] = new TextBuffer();
            }
        }
        lineBuffers = new TextBuffer[25];
        for (int j = 0; j < 25; j++) {
            lineBuffers[j] = new TextBuffer(200);
        }
    }

    /**
     * If the current language has no entry, index 0 is used and true is returned. The canvas
     * language is switched to the chosen index only while the text blocks load, and is then
     * restored to its previous value.
     */
    public final boolean loadStrings() {
        GameCanvas canvas;
        RenderContext context = (canvas = GameCanvas.getInstance()).getRenderContext();
        TextRenderer.loadHeader(context.loadData(141));
        int languageId = canvas.getLanguageId();
        boolean failed;
        int slotId;
        if ((slotId = TextRenderer.findIndex(languageId)) < 0) {
            failed = true;
            slotId = 0;
        } else {
            failed = false;
        }
        Object[] handles = new Object[SlotIdTable.primaryIds.length];
        this.slots = handles;
        for (int i = 0, n = handles.length; i < n; i++) {
            handles[i] = TextRenderer.createFont(RenderContext.loadImage(SlotIdTable.secondaryIds[i]), context.loadData(SlotIdTable.primaryIds[i]));
        }
        GameCanvas.getInstance().setLanguageId(slotId);
        TextRenderer.selectIndex(slotId);
        TextRenderer.loadBlock(1);
        TextRenderer.loadBlock(2);
        // The old layout refers to text from before the reload, so it is dropped.
        currentText = null;
        canvas.setLanguageId(languageId);
        return failed;
    }

    public final void drawStringId(int id, int slot, int x, int y, int flags) {
        if (id != -1) {
            TextBuffer text = getText(id);
            TextRenderer.setFont(slots[slot]);
            drawText(text, slot, x, y, flags);
        }
    }

    public final void drawText(TextBuffer text, int slot, int x, int y, int flags) {
        if (text == null) {
            return;
        }
        TextRenderer.setFont(slots[slot]);
        // Flag bit 2 lifts y by half the gap between line height and character height, then clears
        // the bit before drawing. For example, a line height of 14 and a character height of 10
        // give y -= 2.
        if ((flags & 2) != 0) {
            y -= TextRenderer.getLineHeight() - TextRenderer.getCharHeight() >> 1;
            flags &= ~2;
        }
        TextRenderer.drawText(text, x, y, flags);
    }

    public final int fontHeight(int slot) {
        TextRenderer.setFont(slots[slot]);
        return TextRenderer.getLineHeight();
    }

    /**
     * Ids 0 and 1 are read from the default source and others from the current table; a negative
     * id yields a new empty buffer.
     */
    public final TextBuffer getText(int id) {
        if (id >= 0) {
            TextBuffer buffer = textPool[poolIndex];
            poolIndex = (poolIndex + 1) % 10;
            if (id <= 1) {
                return TextRenderer.getTextFrom(TextRenderer.getDefaultSource(), id, buffer);
            }
            return TextRenderer.getText(id, buffer);
        }
        return new TextBuffer("");
    }

    public final int getLockedTextWidth() {
        TextRenderer.setFont(slots[2]);
        return TextRenderer.getTextWidth(getText(287));
    }

    public final int measureText(TextBuffer text, int slot) {
        TextRenderer.setFont(slots[slot]);
        return TextRenderer.getTextWidth(text);
    }

    public final TextBuffer createText(String str) {
        return stringToBuffer(str);
    }

    /**
     * bufferIndex starts at 0, so the first call returns buffer 1; the chosen buffer is emptied
     * before it is returned.
     */
    public final TextBuffer newBuffer() {
        int index;
        if ((index = bufferIndex + 1) >= 25) {
            index = 0;
        }
        this.activeText = lineBuffers[index];
        this.activeText.setLength(0);
        bufferIndex = index;
        return this.activeText;
    }

    public final void appendBuffer(int id) {
        this.activeText.append(getText(id));
    }

    public final void appendText(TextBuffer text) {
        this.activeText.append(text);
    }

    public final void appendString(String str) {
        TextBuffer target = this.activeText;
        int count = str.length();
        int offset = target.length();
        // The length grows first so that each setCharAt stays in range.
        target.setLength(offset + count);
        for (int i = 0; i != count; i++) {
            target.setCharAt(offset + i, str.charAt(i));
        }
    }

    /**
     * For example, -305 appends '-', then skips the leading zero quotients of each power of ten
     * and writes 3, 0, 5.
     */
    public final void appendInt(int number) {
        TextBuffer target = this.activeText;
        int offset = target.length();
        if (number == 0) {
            target.setLength(offset + 1);
            target.setCharAt(offset, '0');
            return;
        }
        if (number < 0) {
            target.setLength(offset + 1);
            target.setCharAt(offset++, '-');
            number = -number;
        }
        boolean firstDigit;
        firstDigit = false;
        for (int divisor = 1000000000; divisor > 0; divisor /= 10) {
            int digit;
            if ((digit = number / divisor) != 0 || firstDigit) {
                firstDigit = true;
                target.setLength(offset + 1);
                target.setCharAt(offset++, (char) (digit + 48));
            }
            number -= digit * divisor;
        }
    }

    /**
     * Entry 0 set to 0 means there are no lines yet; this must be called before layoutGlyphs.
     */
    public final void allocateGlyphs() {
        this.glyphs = new short[512];
        this.glyphs[0] = 0;
    }

    /**
     * Copies the text first, because it may be a pooled buffer that later getText calls overwrite
     * while glyphs still points into it.
     */
    public final int layoutGlyphs(TextBuffer text, int slot, int width) {
        TextRenderer.setFont(slots[slot]);
        currentText = text.copy();
        TextRenderer.wrapText(currentText, glyphs, width, (short) 124);
        return this.glyphs[0];
    }

    /**
     * Draws every wrapped line, starting at glyph entry 1.
     */
    public final void drawLine(int slot, int x, int y, int flags) {
        TextRenderer.setFont(slots[slot]);
        TextRenderer.drawLines(this.currentText, this.glyphs, 1, this.glyphs[0], x, y, flags);
    }

    public final Object[] getSlots() {
        return this.slots;
    }

    /**
     * Text colour of each font slot.
     */
    public final int[] getPalette() {
        return palette;
    }

    /**
     * A backslash escapes the next character: two backslashes give one, and a backslash followed
     * by a base-36 digit inserts that args entry in decimal. For example "Page \0/\1" with {2, 5}
     * gives "Page 2/5".
     */
    public final void formatTemplate(TextBuffer output, TextBuffer template, int[] args) {
        int outLength;
        int len = template.length();
        outLength = 0;
        boolean escaped = false;
        for (int i = 0; i < len; i++) {
            char ch = template.charAt(i);
            if (escaped) {
                if (ch == '\\') {
                    output.setCharAt(outLength++, ch);
                } else {
                    int index = Character.digit(ch, 36);
                    output.setLength(outLength);
                    int value = args[index];
                    getText(3);
                    boolean negative;
                    if ((negative = value < 0)) {
                        value = -value;
                    }
                    int pos = output.length();
                    if (value == 0) {
                        output.setCharAt(pos++, '0');
                    } else {
                        boolean leading = false;
                        for (int divisor = 1000000000; divisor > 0; divisor /= 10) {
                            int digit;
                            if ((digit = value / divisor) != 0 || leading) {
                                // The minus sign is written just before the first nonzero digit,
                                // so it comes before the number's digits.
                                if (negative && !leading) {
                                    output.setCharAt(pos++, '-');
                                }
                                leading = true;
                                output.setCharAt(pos++, (char) (digit + 48));
                            }
                            value -= digit * divisor;
                        }
                    }
                    output.setLength(pos);
                    outLength = output.length();
                }
                escaped = false;
            } else if (ch == '\\') {
                escaped = true;
            } else {
                output.setCharAt(outLength++, ch);
            }
        }
        output.setLength(outLength);
    }

    /**
     * Makes the next drawBox paginate again, even for the same key.
     */
    public final void resetCache() {
        this.cachedKey = -1;
    }

    /**
     * When the key changes, the text is wrapped in slot 3 to the box width and split into pages of
     * height / line-height lines. A page never starts on a line that begins with '|'. Keys 38 and
     * 44 get the canvas substitution, and 44 is followed by 38 after "||". With the same key, the
     * text is wrapped again, because currentText and glyphs may have changed since, but the pages
     * and scroll position are kept.
     */
    public final void drawBox(int left, int top, int right, int bottom, int key) {
        if (this.cachedKey != key) {
            int lines = 0;
            int height = bottom - top;
            int width = right - left;
            TextBuffer text = getText(key);
            if (key == 38) {
                text = text.format(GameCanvas.getInstance().getSubstitution());
            }
            if (key == 44) {
                String str = getText(38).format(GameCanvas.getInstance().getSubstitution()).toString();
                text = stringToBuffer(getText(44).toString() + "||" + str);
            }
            System.out.println(text);
            lines = layoutGlyphs(text, 3, width);
            int linesPerPage = height / fontHeight(3);
            // For example, 10 lines at 3 lines per page give arrays of 4: three full pages, then a
            // final page with one line, stored as 2.
            lineStarts = new int[lines / linesPerPage + 1];
            lineLengths = new int[lines / linesPerPage + 1];
            int len = 0;
            int lineIdx = 0;
            for (int i = 1; i < lines + 1; i++) {
                if (len == 0) {
                    if (currentText.charAt(glyphs[i]) == '|') {
                        continue;
                    }
                    lineStarts[lineIdx] = i - 1;
                }
                len++;
                if (len == linesPerPage) {
                    lineLengths[lineIdx] = len;
                    lineIdx++;
                    len = 0;
                }
            }
            if (len != 0) {
                lineLengths[lineIdx] = len + 1;
                lineIdx++;
            }
            lineCount = lineIdx;
            scrollLine = 0;
            cachedKey = key;
        } else {
            TextBuffer text = getText(cachedKey);
            if (cachedKey == 38) {
                text = text.format(GameCanvas.getInstance().getSubstitution());
            }
            if (cachedKey == 44) {
                String str = getText(38).format(GameCanvas.getInstance().getSubstitution()).toString();
                text = stringToBuffer(getText(44).toString() + "||" + str);
            }
            layoutGlyphs(text, 3, right - left);
        }
        int start = lineStarts[scrollLine];
        int count = lineLengths[scrollLine];
        int base = start;
        TextRenderer.setFont(slots[3]);
        // The count is capped by the lines left after the page start, so a stored length that is
        // too long never reads past the last line.
        int drawCount = Math.min(glyphs[0] - base, count);
        TextRenderer.drawLines(currentText, glyphs, base + 1, drawCount, left, top, 20);
    }

    public static TextBuffer stringToBuffer(String text) {
        char[] chars = text.toCharArray();
        return new TextBuffer(chars, 0, chars.length);
    }

    /**
     * Clamps the page to the range 0 to lineCount - 1.
     */
    public final void scrollBy(int delta) {
        scrollLine += delta;
        if (scrollLine < 0) {
            scrollLine = 0;
        }
        if (scrollLine >= lineCount) {
            scrollLine = lineCount - 1;
        }
    }

    /**
     * True only when the target page exists, so it can guard scrollBy.
     */
    public final boolean canScroll(int delta) {
        int target;
        if ((target = scrollLine + delta) < 0 || target >= lineCount) {
            return false;
        }
        return true;
    }

    /**
     * Fills template 7 with the 1-based page number and the page count, using a two-int array
     * borrowed from IntPool and released after formatting.
     */
    public final TextBuffer formatPage(TextBuffer output) {
        int[] args = IntPool.getInstance().obtain(2);
        args[0] = scrollLine + 1;
        args[1] = lineCount;
        formatTemplate(output, getText(7), args);
        IntPool.getInstance().release();
        return output;
    }
}
