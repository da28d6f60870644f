/*
 * Tests OnlineClient's deflate and inflate on their own, then a save and reload through
 * GameCanvas's private reader, then what a reload does with a record carrying another version
 * number. progress() inflates record 1 and closes the store even when reading fails; loadSaveData
 * is shared with other tests to reload progress as after a restart.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The progress record nfs10dat: compression, round trip and reset. */
public class SaveLoadTest {

    /** GameCanvas's own reader of the progress record, as the constructor calls it. */
    static void loadSaveData(GameCanvas canvas) throws Exception {
        // The reader is private, so it is fetched by reflection and made accessible before being
        // invoked on the given canvas.
        Method read = GameCanvas.class.getDeclaredMethod("loadSaveData");
        read.setAccessible(true);
        read.invoke(canvas);
    }

    private static byte[] progress() throws Exception {
        RecordStore store = RecordStore.openRecordStore("nfs10dat", false);
        try {
            return OnlineClient.inflate(store.getRecord(1));
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void compressionRoundTripsAndShrinksRepeats() {
        // Values 0 to 6 repeating give a period-7 pattern that must shrink below a quarter of its
        // size.
        byte[] repeated = new byte[5000];
        for (int i = 0; i < repeated.length; i++) {
            repeated[i] = (byte) (i % 7);
        }
        byte[] noise = new byte[3000];
        // Seed 5 makes the noise the same on every run; random bytes barely compress, so only the
        // round trip is checked for them.
        new Random(5).nextBytes(noise);
        assertTrue(OnlineClient.deflate(repeated).length < repeated.length / 4);
        assertArrayEquals(repeated, OnlineClient.inflate(OnlineClient.deflate(repeated)));
        assertArrayEquals(noise, OnlineClient.inflate(OnlineClient.deflate(noise)));
        // Empty input must come back as an empty array.
        assertArrayEquals(new byte[0], OnlineClient.inflate(OnlineClient.deflate(new byte[0])));
    }

    @Test
    public void progressRecordRoundTrips() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu();
        int money = canvas.getMoney();
        canvas.addCost(777);
        GameCanvas.setProfileName(TextFactory.create("Ann"));
        canvas.saveProgressNow();
        // Money and name are changed in memory after the save; reloading must bring back the 777
        // extra and "Ann".
        canvas.addCost(-777);
        GameCanvas.setProfileName(TextFactory.create("Bob"));
        loadSaveData(canvas);
        assertEquals(money + 777, canvas.getMoney());
        assertEquals("Ann", GameCanvas.getProfileName().toString());
    }

    @Test
    public void recordOfAnotherVersionStartsANewGame() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu();
        canvas.addCost(500);
        canvas.saveProgressNow();
        byte[] data = progress();
        // Byte 3 is the low byte of the record's leading big-endian version int.
        data[3] = (byte) 162;                   // version 163 -> 162
        RecordStore store = RecordStore.openRecordStore("nfs10dat", false);
        byte[] packed = OnlineClient.deflate(data);
        store.setRecord(1, packed, 0, packed.length);
        store.closeRecordStore();
        loadSaveData(canvas);
        // 45000 is the money of a new game, so the mismatched record was discarded.
        assertEquals(45000, canvas.getMoney());
        // The reload also saves again, so the record's first int reads 163 once more.
        assertEquals("rewritten", 163, new DataInputStream(new ByteArrayInputStream(progress())).readInt());
    }
}
