package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughLanguageAndSoundPromptToMainMenuAndTapsAnItem() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitFor(0, 10000));
        Emulator.tap(100, 30);      // first language
        assertTrue(Emulator.waitFor(1, 5000));
        Emulator.tap(100, 65);      // sound on
        assertTrue("loader ends on the main menu", Emulator.waitFor(14, 30000));
        MenuScreen menu = (MenuScreen) GameCanvas.getInstance().getCurrentScene();
        assertTrue(menu.input.contains((short) 14));
        Emulator.tap(160, 122);     // the last row: exit
        assertTrue(Emulator.waitFor(76, 5000));
        Emulator.tap(300, 170);     // back soft key
        assertTrue(Emulator.waitFor(14, 5000));
        assertEquals(14, Emulator.state());
    }
}
