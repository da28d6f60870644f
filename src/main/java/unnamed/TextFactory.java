package unnamed;

/**
 * Static helper only; the private constructor prevents instances.
 */
public final class TextFactory {

    private TextFactory() {
    }

    /** null gives an empty buffer. */
    public static TextBuffer create(String text) {
        return text == null ? new TextBuffer() : TextLayout.stringToBuffer(text);
    }
}
