/*
 * JUnit checks on the string table of the scene that Emulator.start leaves current. They cover
 * lookup by number, template formatting with arguments, and name substitution.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextLayoutTest {
    private static TextLayout strings() throws Exception {
        Emulator.start();
        // The cast assumes the current scene's text field holds a TextLayout; each test gets its
        // table by calling Emulator.start through this helper.
        return (TextLayout) GameCanvas.getInstance().getCurrentScene().text;
    }

    @Test
    public void stringsAreLookedUpById() throws Exception {
        TextLayout text = strings();
        assertEquals("/", text.getText(7).toString().substring(2, 3));
        assertEquals(26, text.getText(51).length());
        assertTrue(text.getText(17).length() > 0);
    }

    @Test
    public void templatesTakeNumberedArguments() throws Exception {
        TextLayout text = strings();
        TextBuffer out = new TextBuffer(32);
        text.formatTemplate(out, text.getText(7), new int[]{3, -12});
        assertEquals("3/-12", out.toString());
        TextBuffer name = new TextBuffer("Car 1");
        assertEquals("New car: Car 1", text.getText(403).substitute(name).toString());
        // The Java literal is x, two backslashes, y; formatting it with no arguments must turn the
        // doubled backslash into one.
        assertEquals("x\\y", new TextBuffer("x\\\\y").format(new TextBuffer[0]).toString());
    }
}
