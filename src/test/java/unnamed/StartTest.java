/*
 * Starts the game from nothing and taps through the language choice and the sound prompt until the
 * main menu, state 14, appears.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughLanguageAndSoundPromptToMainMenu() throws Exception {
        GameCanvas canvas = Emulator.start();
        assertEquals("1.0", canvas.getVersion());   // help's version, from the descriptor
        assertEquals(0, Emulator.state());
        Emulator.tap(100, 30);      // the first language
        assertTrue(Emulator.waitFor(1, 5000));
        Emulator.tap(100, 65);      // sound on
        // Loading the menu may take up to 30 s.
        assertTrue(Emulator.waitFor(14, 30000));
    }
}
