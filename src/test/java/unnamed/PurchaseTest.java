/*
 * Drives the purchase and lottery flows on the emulated device, by screen taps and by actions sent
 * straight to the scene, and checks what the game shows and what it keeps in the nfs_billing_data
 * record store. Each step waits on a scene state number first, so a tap only lands once the
 * expected screen is up. The billing record is decoded with OnlineClient.decode and read field by
 * field, so these tests depend on its layout of int, int, boolean, int. The lottery test fixes the
 * online service's seed before each draw so all three rounds draw alike.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PurchaseTest {
    private static String text(int id) {
        return Emulator.scene().text.getText(id).toString();
    }

    /** The nfs_billing_data record: saved slot, last slot, name flag (no name here), previous slot. */
    private static int[] pendingRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("nfs_billing_data", false);
        // The store is closed as soon as the raw bytes are taken, before any field is parsed, so
        // nothing stays open between calls.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(OnlineClient.decode(store.getRecord(1))));
        store.closeRecordStore();
        int saved = in.readInt();
        int last = in.readInt();
        // The flag is read and dropped; reading on assumes no name bytes follow it.
        in.readBoolean();
        return new int[]{saved, last, in.readInt()};
    }

    /**
     * A failed cash purchase must leave the money as it was, keep its pending record across a
     * restart, and lose it once the player declines.
     */
    @Test
    public void aCashPackEndsUnpaidWithItsFailureAndIsOfferedAgainAfterARestart() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu();
        int money = canvas.getMoney();
        Emulator.scene().handleAction(122, (short) 0);     // the profile's full-version entry
        assertTrue(Emulator.waitFor(9, 5000));
        Emulator.tap(160, 96);                              // Full version: the purchase prompt
        assertTrue(Emulator.waitFor(58, 5000));
        Emulator.tap(160, 82);                              // the first cash pack
        Emulator.tap(10, 170);                              // Confirm
        assertTrue(Emulator.waitFor(41, 5000));
        assertEquals(text(129), Emulator.scene().getLabel(25).toString());
        // Money equal to the amount read before the purchase shows nothing was credited for the
        // failed pack.
        assertEquals(money, canvas.getMoney());
        try {
            // Reloading the progress and asking for scene 0 again acts as a restart of the game.
            MenuScreen.loadProgress();
            GameCanvas.setPendingScene(0, 2);               // the menu starts again
            assertTrue(Emulator.waitFor(10, 30000));
            // After the restart the pending pack is offered again: label 103 shows text 117.
            assertEquals(text(117), Emulator.scene().getLabel(103).toString());
        } finally {
            // Kept in finally, so the prompt is answered and the record dropped even when an
            // assertion above fails.
            Emulator.tap(160, 116);                         // Not now: the record is dropped
        }
        assertTrue(Emulator.waitFor(14, 5000));
        // A saved slot of -1 means no purchase is waiting any more.
        assertEquals(-1, pendingRecord()[0]);
    }

    @Test
    public void thePendingRecordKeepsTheTierUntilDropped() throws Exception {
        Emulator.toMainMenu();
        BaseScene scene = Emulator.scene();
        // Actions go to the scene directly, skipping the menu taps.
        scene.handleAction(161, (short) 0);                // second cash pack: tier 9
        scene.handleAction(136, (short) 0);                // purchase begins
        // The tier is stored as soon as the purchase begins, before the billing service answers.
        assertEquals(9, pendingRecord()[0]);
        assertTrue("the billing service fails it", Emulator.waitFor(41, 5000));
        scene.handleAction(153, (short) 0);                // dropped: moved to the previous slot
        // After the drop the saved slot is -1, while both the last and the previous slot hold 9.
        int[] record = pendingRecord();
        assertEquals(-1, record[0]);
        assertEquals(9, record[1]);
        assertEquals(9, record[2]);
        assertTrue("the prompt opens again for the tier", Emulator.waitFor(58, 5000));
    }

    @Test
    public void subscriptionOptionsThatNeedPaymentStayLocked() throws Exception {
        Emulator.toMainMenu();
        BaseScene scene = Emulator.scene();
        scene.handleAction(130, (short) 0);                // hub tab: subscription
        assertTrue("not active", Emulator.waitFor(46, 5000));
        Emulator.tap(258, 86);                             // down: unsubscribe
        Emulator.tap(10, 170);                             // Confirm
        assertTrue("not paid", Emulator.waitFor(48, 5000));
    }

    @Test
    public void theLotteryFromTheHubRevealsTheServicesDraw() throws Exception {
        Emulator.toMainMenu();
        Emulator.tap(10, 170);                             // Online
        // Up to four tries, each waiting 1.5 s for the hub (state 26); in state 30 the left key
        // enters a name, otherwise the right key declines.
        for (int i = 0; i < 4 && !Emulator.waitFor(26, 1500); i++) {
            Emulator.tap(Emulator.state() == 30 ? 10 : 300, 170);   // a name if none; Not now
        }
        String shown = "";
        String drawn = "";
        for (int round = 0; round < 3; round++) {          // each box once, the same draw
            assertTrue(Emulator.waitFor(26, 5000));
            Emulator.tap(160, 145);                        // the hub's lottery button
            assertTrue(Emulator.waitFor(25, 5000));
            if (round > 0) {
                Emulator.tap(260, 90);                     // the next box
            }
            // Set before every Confirm, the same seed makes each round's draw pick the same box.
            OnlineService.setSeed(7);                      // the service draws the same box
            Emulator.tap(10, 170);                         // Confirm: the draw
            assertTrue(Emulator.waitFor(8, 5000));
            shown += Emulator.scene().getLabel(236) + "|";
            // Each round appends its three box flags, for example "010".
            drawn += OnlineClient.getBoxFlag(0) + "" + OnlineClient.getBoxFlag(1) + OnlineClient.getBoxFlag(2);
            Emulator.tap(300, 170);                        // Back to the hub
        }
        // Exactly one flag per round and the same triple three times over, e.g. "010010010"; any
        // other string fails and is shown as the message.
        assertTrue(drawn, drawn.matches("(100|010|001)\\1\\1"));
        // Stripping every win label (text 60 plus the prize) must leave exactly two loss labels,
        // so of the three boxes tried one won and two lost.
        assertEquals(text(61) + "|" + text(61) + "|", shown.replace(text(60) + OnlineService.PRIZE + "|", ""));
    }
}
