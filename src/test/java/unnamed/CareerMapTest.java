/*
 * Drives the career map through the emulator harness. toMap builds a fresh career and stops on the
 * map, state 88. The tests then tap screen positions or send scene actions directly, and check
 * money, event ownership and which input state is on top. Every wait goes through
 * Emulator.waitFor, which runs 40 ms frames until the state is current and idle, or returns false
 * after the given time, so a screen that never appears fails an assert instead of hanging. The
 * neighbour test only needs a started canvas and calls the node lookups directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerMapTest {
    /** A new career (car 0, 45000), the tutorial offer and tips past, on the career map. */
    static GameCanvas toMap() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu();
        canvas.clearStage();                             // as a new career (action 14) does
        canvas.loadProgress();
        canvas.setCurrentModel(0);
        GameCanvas.resetRecords();
        GameCanvas.setTimerOn(false);
        Emulator.scene().handleAction(38, (short) 0);   // main menu: Career
        // Hint 94 appears only on a first visit, so it is tapped away only if it shows up within
        // 2000 ms; otherwise the map is already next.
        if (Emulator.waitFor(94, 2000)) {
            Emulator.tap(160, 117);                      // the first-visit hint: Continue
        }
        assertTrue(Emulator.waitFor(88, 2000));
        return canvas;
    }

    /**
     * Converts the buffer to a String so assertEquals compares the text itself.
     */
    static String text(TextBuffer buffer) {
        return buffer.toString();
    }

    /**
     * Formats the value with the canvas's own appendValue, so expected labels match the game's
     * money formatting exactly.
     */
    static String money(GameCanvas canvas, int value) {
        TextBuffer buffer = new TextBuffer();
        canvas.appendValue(value, buffer);
        return buffer.toString();
    }

    @Test
    public void unlocksAnEventForItsFeeThenOpensItsDetails() throws Exception {
        GameCanvas canvas = toMap();
        Emulator.tap(202, 88);                           // right arrow
        Emulator.run(500);
        // One arrow tap plus 500 ms of frames moves the selection from event 0 to event 1, which a
        // new career does not own.
        assertEquals(1, canvas.getSelectedIndex());
        assertFalse(canvas.isOwned(1));
        int money = canvas.getMoney();
        int fee = canvas.getValue(1);
        assertTrue(fee > 0);
        Emulator.tap(266, 143);                          // the fee button
        assertTrue(Emulator.waitFor(93, 2000));
        assertTrue(canvas.isOwned(1));
        // The unlock must cost exactly the fee: for example 45000 with a fee of 5000 must leave
        // 40000.
        assertEquals(money - fee, canvas.getMoney());
        // Label 138 of the notice must show hint text 402.
        assertEquals(text(GameCanvas.getHintText(402)), text(Emulator.scene().getLabel(138)));
        Emulator.tap(160, 117);                          // Continue: the map walks to the new event
        assertTrue(Emulator.waitFor(88, 2000));
        // The 3000 ms let the map finish walking to event 1 before the same button, now on an
        // owned event, opens the details, state 89.
        Emulator.run(3000);
        Emulator.tap(266, 143);
        assertTrue(Emulator.waitFor(89, 2000));
        // The details' label 44 must show the reduced money in the game's own format.
        assertEquals("the money shown", money(canvas, money - fee), text(Emulator.scene().getLabel(44)));
    }

    @Test
    public void aFeeAboveTheMoneyOpensThePurchasePromptInstead() throws Exception {
        GameCanvas canvas = toMap();
        // One below the fee, so the unlock cannot be paid.
        canvas.setMoney(canvas.getValue(1) - 1);
        // Scene actions are sent in place of the taps. The test expects state 58, with event 1
        // still locked and the money untouched.
        Emulator.scene().handleAction(57, (short) 0);
        Emulator.scene().handleAction(58, (short) 0);
        assertTrue(Emulator.waitFor(58, 2000));
        assertFalse(canvas.isOwned(1));
        assertEquals(canvas.getValue(1) - 1, canvas.getMoney());
    }

    @Test
    public void nodeNeighboursFollowTheMapGrid() throws Exception {
        // No navigation is needed; the neighbour lookups are plain canvas calls.
        GameCanvas canvas = Emulator.start();
        // The cases fit rows of four: index + 1 is to the right and index + 4 is below, so 0 has 1
        // to its right and 4 below it.
        assertEquals(1, canvas.nodeRight(0));
        assertEquals(4, canvas.nodeBelow(0));
        assertEquals(1, canvas.nodeAbove(5));
        assertEquals(4, canvas.nodeLeft(5));
        // At an edge a lookup returns the node itself, as with 3 to the right, 0 above and 23
        // below.
        assertEquals("nothing further that way", 3, canvas.nodeRight(3));
        assertEquals(0, canvas.nodeAbove(0));
        assertEquals(23, canvas.nodeBelow(23));
    }

    @Test
    public void firstVisitNoticesReturnToTheScreenTheyCover() throws Exception {
        Emulator.toMainMenu().loadProgress();
        // The quick race path: tutorial offer 72, then Not now to 23, on to 63, and Back.
        Emulator.tap(160, 27);                           // Quick race: the tutorial offer
        assertTrue(Emulator.waitFor(72, 2000));
        Emulator.tap(160, 117);                          // Not now
        assertTrue(Emulator.waitFor(23, 2000));
        Emulator.tap(160, 117);
        assertTrue(Emulator.waitFor(63, 2000));
        Emulator.tap(300, 170);                          // Back
        // Forces the main menu again before the Career half.
        Emulator.toMainMenu().loadProgress();
        Emulator.tap(160, 43);                           // Career: the tutorial offer
        assertTrue(Emulator.waitFor(71, 2000));
        Emulator.tap(160, 117);
        assertTrue(Emulator.waitFor(94, 2000));
        // The first-visit notice, state 94, must show hint text 270 in its label 138.
        assertEquals(text(GameCanvas.getHintText(270)), text(Emulator.scene().getLabel(138)));
        Emulator.tap(160, 117);
        assertTrue(Emulator.waitFor(88, 2000));
        // Three taps at the same Back position must pass through 14, 76 and 14, with no notice in
        // between.
        for (int state : new int[] {14, 76, 14}) {       // Back; Exit; Back: the menu alone
            Emulator.tap(300, 170);
            assertTrue(Emulator.waitFor(state, 2000));
        }
        // A second Career tap must reach 88 directly, because the first visit is already recorded.
        Emulator.tap(160, 43);                           // the hint only on the first visit
        assertTrue(Emulator.waitFor(88, 2000));
    }
}
