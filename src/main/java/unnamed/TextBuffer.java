package unnamed;

/**
 * Growable char buffer. setCharAt may write at or past length() (the buffer grows, the length
 * does not change) and setLength keeps whatever chars lie below the new length, so callers can
 * write a char first and extend the length afterwards.
 *
 * Templates (format, substitute) use the TextLayout.formatTemplate convention: a
 * backslash followed by a base-36 digit n inserts argument n, two backslashes give one, and a
 * trailing lone backslash is dropped.
 */
public final class TextBuffer {

    /**
     * Chars at or past count are kept and still readable through charAt.
     */
    private char[] chars;

    private int count;

    public TextBuffer() {
        this(16);
    }

    public TextBuffer(int capacity) {
        // A capacity of 0 or less still gives a one-char array.
        chars = new char[capacity > 0 ? capacity : 1];
    }

    public TextBuffer(String text) {
        this(text == null ? 16 : text.length() + 16);
        append(text);
    }

    public TextBuffer(char[] source, int offset, int length) {
        this(length + 16);
        // Copies chars offset..offset+length-1 of source; a range outside source makes arraycopy
        // throw.
        System.arraycopy(source, offset, chars, 0, length);
        count = length;
    }

    private void ensureCapacity(int size) {
        if (size > chars.length) {
            // Doubles plus 2, or grows to exactly size if that is larger. Example: 16 grows to 34,
            // while a request for 100 from 16 gives 100.
            int grown = chars.length * 2 + 2;
            char[] bigger = new char[grown > size ? grown : size];
            System.arraycopy(chars, 0, bigger, 0, chars.length);
            chars = bigger;
        }
    }

    /** A null string appends nothing. */
    public TextBuffer append(String text) {
        if (text != null) {
            int n = text.length();
            ensureCapacity(count + n);
            text.getChars(0, n, chars, count);
            count += n;
        }
        return this;
    }

    /** A null buffer appends nothing. */
    public TextBuffer append(TextBuffer text) {
        if (text != null) {
            ensureCapacity(count + text.count);
            System.arraycopy(text.chars, 0, chars, count, text.count);
            count += text.count;
        }
        return this;
    }

    public TextBuffer append(int value) {
        return append(Integer.toString(value));
    }

    /** Indices past length() but inside the capacity return the stored char, beyond it 0. */
    public char charAt(int index) {
        // A negative index still throws.
        return index < chars.length ? chars[index] : 0;
    }

    public void setCharAt(int index, char ch) {
        ensureCapacity(index + 1);
        chars[index] = ch;
    }

    public int length() {
        return count;
    }

    /**
     * Shrinking keeps the chars. Growing exposes whatever is stored there, which is 0 where
     * nothing was written.
     */
    public void setLength(int length) {
        ensureCapacity(length);
        count = length;
    }

    public TextBuffer copy() {
        return new TextBuffer(chars, 0, count);
    }

    public TextBuffer substring(int start, int end) {
        // Chars start..end-1; end before start makes arraycopy throw.
        return new TextBuffer(chars, start, end - start);
    }

    /**
     * Returns a new buffer: this template with its argument markers replaced. A missing or null
     * argument inserts nothing. Example: "\0/\1" with {"2", "5"} gives "2/5".
     */
    public TextBuffer format(TextBuffer[] args) {
        TextBuffer out = new TextBuffer(count + 16);
        for (int i = 0; i < count; i++) {
            char ch = chars[i];
            if (ch != '\\') {
                // Writes the char first, then extends the length to cover it.
                out.setCharAt(out.count, ch);
                out.count++;
            } else if (++i < count) {
                ch = chars[i];
                if (ch == '\\') {
                    out.setCharAt(out.count, ch);
                    out.count++;
                } else {
                    // Digits 0-9, then letters a-z in either case, give 10-35. Any other char
                    // gives -1 and inserts nothing.
                    int index = Character.digit(ch, 36);
                    if (args != null && index >= 0 && index < args.length) {
                        out.append(args[index]);
                    }
                }
            }
        }
        return out;
    }

    /** Fills argument 0 of this template with value; returns a new buffer. */
    public TextBuffer substitute(TextBuffer value) {
        return format(new TextBuffer[] {value});
    }

    /** Returns a new buffer: this text followed by value. */
    public TextBuffer concat(TextBuffer value) {
        return copy().append(value);
    }

    public String toString() {
        return new String(chars, 0, count);
    }
}
