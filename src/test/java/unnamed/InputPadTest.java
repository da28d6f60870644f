/*
 * Unit tests of InputPad, a per-scene stack of input states, each built from stream 56 of a fresh
 * RenderContext with no scene behind it. They cover which state a section starts in, the stack
 * moves (push, dismiss, replace, restore), the busy transition that only update ends, and lookups
 * in the per-state entries table.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class InputPadTest {
    private static InputPad pad() {
        // A fresh pad per test, so no stack or flag carries over between tests.
        return new InputPad(new DataInputStream(new RenderContext().openStream(56)), null);
    }

    @Test
    public void sectionsStartAtTheirFirstState() {
        InputPad pad = pad();
        pad.enter(1);
        assertEquals(0, pad.getState());
        pad.enter(2);
        // Each section has its own first state: 0 for section 1, 6 for section 2.
        assertEquals(6, pad.getState());
        // Setting flag 1 to 97 makes the following enter(3) start in state 97.
        pad.setFlag(1, 97);
        pad.enter(3);
        assertEquals(97, pad.getState());
        pad.enter(3);
        assertEquals("the flag is taken once", 97, pad.getState());
    }

    @Test
    public void stackPushReplaceDismissAndReturn() {
        InputPad pad = pad();
        pad.enter(1);
        // Pushing onto state 0 replaces it instead of stacking on it.
        pad.push(1);
        assertFalse("a transient state is replaced", pad.contains((short) 0));
        pad.push(14);
        pad.push(66);
        pad.push(68);
        assertTrue(pad.contains((short) 14));
        pad.dismiss();
        assertEquals(66, pad.getState());
        pad.replace(70);
        assertEquals(70, pad.getState());
        assertFalse(pad.contains((short) 66));
        pad.push(14);
        // Pushing 14, which is already lower on the stack, pops back down to it and drops 70 on
        // the way.
        assertEquals("pushing a state below returns to it", 14, pad.getState());
        assertFalse(pad.contains((short) 70));
    }

    @Test
    public void restorePutsBackTheReplacedState() {
        InputPad pad = pad();
        pad.enter(1);
        pad.push(14);
        pad.push(88);
        pad.replace(94);
        // Two replaces in a row; restore must give back 88, the state the first replace covered.
        pad.replace(93);
        pad.restore();
        assertEquals("the state the first replace covered", 88, pad.getState());
        pad.restore();
        assertEquals("a pushed state goes back like dismiss", 14, pad.getState());
    }

    @Test
    public void busyUntilTheTransitionEnds() {
        InputPad pad = pad();
        pad.enter(1);
        pad.push(14);
        assertTrue(pad.isBusy());
        // 10000 ms is more than enough for the push's transition to finish.
        pad.update(10000);
        assertFalse(pad.isBusy());
        assertTrue(pad.isIdle());
        pad.replaceTop(66);
        pad.update(0);
        assertFalse("replaceTop has no transition", pad.isBusy());
        pad.push(4);
        assertTrue("the loader state is locked", pad.isLocked());
    }

    @Test
    public void entriesAreKeptPerState() {
        InputPad pad = pad();
        pad.enter(1);
        // indexOf returns the row of entries whose column 0 holds the state id, or -1 when no row
        // does.
        int row = pad.indexOf(63);
        assertTrue(row >= 0);
        assertEquals(63, pad.entries[row][0]);
        assertEquals(-1, pad.indexOf(-1));
    }
}
