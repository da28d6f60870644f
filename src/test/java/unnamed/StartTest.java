package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughLanguageAndSoundPromptToMainMenuAndTapsAnItem() throws Exception {
        Emulator.toMainMenu();
        assertTrue(Emulator.scene() instanceof MenuScreen);
        Emulator.tap(160, 122);     // the last row: exit
        assertTrue(Emulator.waitFor(76, 5000));
        Emulator.tap(300, 170);     // back soft key
        assertTrue(Emulator.waitFor(14, 5000));
        assertEquals(14, Emulator.state());
    }
}
