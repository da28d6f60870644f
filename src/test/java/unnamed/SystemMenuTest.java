/*
 * Works the system screens from the main menu by tapping fixed coordinates and waiting on scene
 * states, then reads results from scene labels, string tables, GameCanvas getters and the raw
 * nfs10set settings record. Options that are flipped are flipped back within the same test, and
 * the portrait test restores the display in a finally block. stateTime serves as a clock that
 * stays still while the game is halted and moves while it runs, which the pause and portrait tests
 * use to tell the two apart.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** The system screens from the main menu: language, options, help, tips, pause, exit, new career. */
public class SystemMenuTest {
    // main-menu rows (7: quick race, career, new career, more games, options, help, exit)
    private static final int NEW_CAREER = 2, OPTIONS = 4, HELP = 5, EXIT = 6;

    private static void menuRow(int row) {
        // Rows are 16 pixels apart from y 27: OPTIONS (4) is tapped at y 91, EXIT (6) at y 123.
        Emulator.tap(160, 27 + 16 * row);
    }

    private static String label(int id) {
        return Emulator.scene().getLabel(id).toString();
    }

    private static byte[] settings() throws Exception {
        // Unlike the progress record, the settings record is read as stored, without inflating.
        RecordStore store = RecordStore.openRecordStore("nfs10set", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    private static int stateTime() {
        InputPad pad = Emulator.scene().input;
        // Column 3 of the input pad's current entry; tests only compare it before and after
        // running frames.
        return pad.entries[pad.getIndex()][3];
    }

    @Test
    public void languageChoiceSwitchesTheStringsAndIsSaved() throws Exception {
        Emulator.toMainMenu();
        menuRow(OPTIONS);
        assertTrue(Emulator.waitFor(66, 5000));
        Emulator.tap(220, 139);                 // Deutsch
        assertTrue(Emulator.waitFor(66, 5000));
        // Text 37 now reads in German, so the string table was switched.
        assertEquals("Optionen", Emulator.scene().text.getText(37).toString());
        byte[] record = settings();
        assertEquals("language id, the last settings byte", 1, record[record.length - 1]);
        assertTrue(GameCanvas.getProfileName().length() > 0);
        Emulator.tap(220, 121);                 // English
        assertTrue(Emulator.waitFor(66, 5000));
        assertEquals("Options", Emulator.scene().text.getText(37).toString());
    }

    @Test
    public void optionsFlipTheirLabelsAndAreSaved() throws Exception {
        Emulator.toMainMenu();
        menuRow(OPTIONS);
        assertTrue(Emulator.waitFor(66, 5000));
        String sound = label(41);
        Emulator.tap(220, 31);                  // sound: the next of off / music / effects
        assertNotEquals(sound, label(41));
        // The left arrow at x 131 steps the option back to where it was.
        Emulator.tap(131, 32);                  // and back
        assertEquals(sound, label(41));

        boolean music = GameCanvas.isMusicOn();
        Emulator.tap(220, 49);
        assertEquals(!music, GameCanvas.isMusicOn());
        assertEquals(music ? "Off" : "On", label(42));
        assertEquals("musicOn, after version and sound", music ? 0 : 1, settings()[5]);
        Emulator.tap(220, 49);

        assertTrue(GameCanvas.isMetric());
        Emulator.tap(220, 85);                  // units
        assertEquals("mph", label(173));
        // In mph mode, 100 in 16.16 fixed point scales to 62.
        assertEquals(62, GameCanvas.scaleByMode(100 << 16) >> 16);
        // Byte 7 of the settings holds the units, 0 now that mph is chosen.
        assertEquals(0, settings()[7]);
        Emulator.tap(220, 85);
        assertEquals("km/h", label(173));
        // Metric mode returns the value unchanged, whatever its scale.
        assertEquals(100, GameCanvas.scaleByMode(100));
    }

    @Test
    public void helpTextPagesWithTheArrows() throws Exception {
        Emulator.toMainMenu();
        menuRow(HELP);
        assertTrue(Emulator.waitFor(68, 5000));
        // Label 105 reads "page/total".
        String[] page = label(105).split("/");
        assertEquals("1", page[0]);
        assertTrue(Integer.parseInt(page[1]) > 1);
        assertEquals("no up arrow on the first page", -1, Emulator.scene().getItemState(18));
        Emulator.tap(308, 118);                 // down arrow
        assertEquals("2/" + page[1], label(105));
        // Item 18, the up arrow, goes from -1 to 0 once a previous page exists.
        assertEquals(0, Emulator.scene().getItemState(18));
        Emulator.tap(300, 170);
        assertTrue(Emulator.waitFor(14, 5000));
    }

    /** The garage from the map and back, by the tip's button if one came: true then. */
    private static boolean tip() {
        // Taps the garage; 600 ms lets a tip screen, state 62, come up in its place.
        Emulator.tap(202, 10);
        Emulator.run(600);
        boolean tip = Emulator.state() == 62;
        if (tip) {
            assertEquals("Garage tip", label(228));
            Emulator.tap(160, 107);             // the button returns to the screen it covered
        }
        assertTrue(Emulator.waitFor(64, 2000));
        Emulator.tap(300, 170);
        assertTrue(Emulator.waitFor(88, 2000));
        return tip;
    }

    @Test
    public void tipReplacesEveryFourthVisitWhileTipsAreOn() throws Exception {
        CareerMapTest.toMap();
        GameCanvas.setTimerOn(true);
        // With tips on, a tip must come by the fourth visit: visits 1 to 3 may pass without one, a
        // fourth without one fails.
        for (int visit = 1; !tip(); visit++) {
            assertTrue(visit < 4);
        }
        // Four visits with tips off show none, and visits 5 to 7 with tips on show none either, so
        // visits with tips off are not counted toward the next tip.
        for (int visit = 1; visit < 8; visit++) {
            GameCanvas.setTimerOn(visit > 4);   // off for four visits, then on
            assertFalse(tip());
        }
        // The eighth visit is the fourth with tips on since the last tip and must bring one.
        assertTrue(tip());
    }

    @Test
    public void resumeScreenAfterAnInterruptionLeadsBackToTheMenu() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu();
        // Pausing the app and showing the canvas again acts as an interruption; pause() then hands
        // frame stepping back to the test.
        GameCanvas.getApp(canvas).pauseApp();
        canvas.showNotify();                    // starts a game thread again
        canvas.pause();                         // the test drives the frames again
        assertTrue(Emulator.waitFor(121, 5000));
        assertEquals("Resume game?", label(103));
        Emulator.tap(160, 107);
        assertTrue(Emulator.waitFor(14, 5000));
        // Still in state 14 after 400 ms, so the resume prompt does not come back.
        Emulator.run(400);
        assertEquals(14, Emulator.state());
    }

    @Test
    public void exitConfirmationStopsTheLoopAndExitSaves() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu();
        menuRow(EXIT);
        assertTrue(Emulator.waitFor(76, 5000));
        Emulator.tap(160, 97);                  // Confirm
        assertFalse("GameThread now calls MonkeyApp.destroyApp", GameCanvas.isRunning(canvas));
        int money = canvas.getMoney();
        canvas.addCost(1000);
        canvas.onExit();                       // destroyApp's save; notifyDestroyed is left out
        canvas.addCost(-1000);
        // Reloading shows the 1000 added before the exit save was written; it is taken off again
        // afterwards.
        SaveLoadTest.loadSaveData(canvas);
        assertEquals(money + 1000, canvas.getMoney());
        canvas.addCost(-1000);

        canvas.start();                         // running again; the thread ends at once (stopped)
        // Asking for scene 0 again leads back to the main menu after loading.
        GameCanvas.setPendingScene(0, 2);
        assertTrue(Emulator.waitFor(14, 30000));
        Emulator.scene().input.push(84);        // leaving for a URL stops the loop as well
        Emulator.frame();
        assertFalse(GameCanvas.isRunning(canvas));
        canvas.start();
        Emulator.scene().input.push(14);
        assertTrue(Emulator.waitFor(14, 5000));
    }

    @Test
    public void portraitScreenShowsTheNoticeAndHaltsTheGame() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu();
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Rectangle wide = display.getDisplayRectangle();
        // A 180 by 320 display is taller than wide, the portrait case.
        display.setDisplayRectangle(new Rectangle(0, 0, 180, 320));
        canvas.setFullScreenMode(false);        // makes the canvas read the display size again
        canvas.setFullScreenMode(true);
        try {
            canvas.sizeChanged(180, 320);       // a game thread runs again, but ticks return
            int time = stateTime();
            Emulator.run(400);
            // The clock has not moved after 400 ms, so the game is halted.
            assertEquals(time, stateTime());
            Image screen = Image.createImage(180, 320);
            canvas.paint(screen.getGraphics());
            int[] row = new int[180];
            boolean text = false;
            // Any non-black pixel in rows 130 to 149 counts as the notice's text.
            for (int y = 130; y < 150 && !text; y++) {
                screen.getRGB(row, 0, 180, 0, y, 180, 1);
                for (int x = 0; x < 180; x++) {
                    text |= (row[x] & 0xffffff) != 0;
                }
            }
            assertTrue("string 17 on black", text);
            screen.getRGB(row, 0, 180, 0, 10, 180, 1);
            // The pixel at (10, 10) is black, the notice's background.
            assertEquals(0, row[10] & 0xffffff);
        } finally {
            // The landscape display and size come back even when a check above fails.
            display.setDisplayRectangle(wide);
            canvas.sizeChanged(320, 180);       // back in landscape: resumes
            canvas.pause();
        }
        int time = stateTime();
        Emulator.run(400);
        // The clock moves again, so the game runs once back in landscape.
        assertTrue(stateTime() > time);
        // Coming back from portrait brings up the resume prompt, as after an interruption.
        assertTrue(Emulator.waitFor(121, 5000));
        Emulator.tap(160, 107);
        assertTrue(Emulator.waitFor(14, 5000));
    }

    @Test
    public void newCareerResetsAndSavesTheProgress() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu();
        // Money is raised first so that the reset back to 45000 shows.
        canvas.addCost(5000);
        menuRow(NEW_CAREER);
        assertTrue(Emulator.waitFor(70, 5000));
        Emulator.tap(160, 97);                  // Confirm
        assertTrue(Emulator.waitFor(71, 5000));
        assertEquals(45000, canvas.getMoney());
        assertTrue(GameCanvas.hasSave());
        // The extra 1 is never saved, so reloading 45000 shows the reset itself was written.
        canvas.addCost(1);
        SaveLoadTest.loadSaveData(canvas);
        assertEquals(45000, canvas.getMoney());
        Emulator.tap(300, 170);
        assertTrue(Emulator.waitFor(14, 5000));
    }
}
