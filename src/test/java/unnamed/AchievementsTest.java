/*
 * Tests of achievement popups that drive a GameCanvas through Emulator taps and timed runs,
 * starting from the states that DealerTest.toCarSelect and CareerMapTest.toMap reach. The text of
 * each popup, read through popup, is compared with getLetterLabel of the expected achievement.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AchievementsTest {
    /**
     * Field 202 of describeField holds the text of the popup being shown.
     */
    static String popup(GameCanvas canvas) {
        return canvas.describeField(202, new TextBuffer()).toString();
    }

    @Test
    public void aSecondCarPopsUpAndShowsInTheBrowser() throws Exception {
        GameCanvas canvas = DealerTest.toCarSelect();
        assertFalse(canvas.hasPart(32));
        Emulator.tap(300, 90);
        Emulator.run(600);
        Emulator.tap(160, 145);                          // buy car 1: the second car
        assertTrue(Emulator.waitFor(93, 2000));
        Emulator.run(200);
        assertTrue(canvas.hasPart(32));
        assertEquals(canvas.getLetterLabel(5).toString(), popup(canvas));
        Emulator.tap(160, 117);
        assertTrue(Emulator.waitFor(87, 2000));
        Emulator.tap(300, 170);
        assertTrue(Emulator.waitFor(89, 2000));
        Emulator.tap(300, 170);
        assertTrue(Emulator.waitFor(88, 2000));
        Emulator.tap(280, 10);                           // Achievements
        assertTrue(Emulator.waitFor(69, 2000));
        String name = canvas.getLetterLabel(5).toString();
        // Steps through at most 26 pages until label 200 shows the car's achievement, so a missing
        // entry ends the loop and fails the next assert.
        for (int i = 0; i < 26 && !name.equals(Emulator.scene().getLabel(200).toString()); i++) {
            Emulator.tap(306, 100);                      // next
        }
        assertEquals(name, Emulator.scene().getLabel(200).toString());
        Image screen = Image.createImage(320, 180);
        canvas.paint(screen.getGraphics());
        int[] badge = new int[1];
        screen.getRGB(badge, 0, 1, 40, 71, 1, 1);        // item 52: green when reached
        // getRGB includes alpha, so only the colour bits are compared.
        assertEquals(0x30C030, badge[0] & 0xFFFFFF);
    }

    @Test
    public void goalsMetTogetherPopUpThreeSecondsApartAndOnlyOnce() throws Exception {
        GameCanvas canvas = CareerMapTest.toMap();
        assertTrue(canvas.checkAction(8, 0));
        assertTrue(canvas.checkAction(16, 0));
        // A goal already reached returns false, so it is reported only once.
        assertFalse("already reached", canvas.checkAction(8, 0));
        Emulator.run(200);
        assertEquals(canvas.getLetterLabel(3).toString(), popup(canvas));
        // At 2200 ms the first popup still shows, and at 3400 ms the second has replaced it.
        Emulator.run(2000);
        assertEquals(canvas.getLetterLabel(3).toString(), popup(canvas));
        Emulator.run(1200);
        assertEquals(canvas.getLetterLabel(4).toString(), popup(canvas));
    }
}
