package unnamed;

/**
 * The localized strings and the text layout that GameCanvas and HudWidget use; TextLayout
 * implements it.
 */
public interface StringTable {

    TextBuffer getText(int id);

    TextBuffer createText(String str);

    TextBuffer newBuffer();

    /**
     * The template uses the backslash-digit markers described at TextBuffer.
     */
    void formatTemplate(TextBuffer output, TextBuffer template, int[] args);

    int layoutGlyphs(TextBuffer text, int slot, int width);

    void drawLine(int slot, int x, int y, int flags);

    Object[] getSlots();

    boolean loadStrings();

    void allocateGlyphs();

    void appendBuffer(int id);
}
