package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MoreGamesTest {
    /** The open pop-up paints the whole frame over a black background instead of the menu. */
    private static boolean popupShown(GameCanvas canvas) {
        Image image = Image.createImage(320, 180);
        canvas.paint(image.getGraphics());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // Only the top-left pixel is read, with its alpha masked off.
        return (pixel[0] & 0xffffff) == 0;
    }

    private static void openFromMainMenu(GameCanvas canvas) throws Exception {
        // item 45 is the fourth row from the end of 7 rows (8 with the premium item), 16 px apart
        int rows = OnlineClient.hasPremium() || OnlineClient.hasTrial() ? 8 : 7;
        // With 7 rows the tap lands at 10 + (132 - 112) / 2 + 48 + 7 = 75, and with 8 rows at 10 +
        // 2 + 64 + 7 = 83. The + 7 puts it mid-row.
        Emulator.tap(160, 10 + (132 - 16 * rows) / 2 + 16 * (rows - 4) + 7);
        Emulator.run(400);
        // The pop-up is not an InputPad state, so the menu stays at 14 under it.
        assertEquals(14, Emulator.state());
        assertTrue(popupShown(canvas));
    }

    @Test
    public void opensFromTheMainMenuAndATapOnAnEntryClosesIt() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu();
        assertFalse(popupShown(canvas));
        openFromMainMenu(canvas);
        int row = Font.getDefaultFont().getHeight() + 6;
        Emulator.tap(160, 2 * row + row / 2);   // the second entry of /moregames
        assertFalse(popupShown(canvas));
        assertEquals(14, Emulator.state());
    }

    @Test
    public void aSoftKeyClosesIt() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu();
        openFromMainMenu(canvas);
        canvas.keyPressed(-7);
        canvas.keyReleased(-7);
        // 200 ms after the press and release lets the pop-up close.
        Emulator.run(200);
        assertFalse(popupShown(canvas));
        assertEquals(14, Emulator.state());
    }
}
