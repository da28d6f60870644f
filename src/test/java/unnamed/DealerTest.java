/*
 * Covers buying cars on the career car select, state 87, and the garage's cost labels. toCarSelect
 * reuses CareerMapTest.toMap, opens event 0's details and starts, landing on car 0. The tests step
 * to car 1, buy it, pass through the notice 93 and come back to 87, then choose it to reach the
 * loadout, 20. Expected strings are built with the game's own text and formatting (getHintText of
 * partId, appendValue), so the asserts compare against what the game produces.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DealerTest {
    /** From the map, event 0's details (Play) and Start: the career car select 87 with car 0. */
    static GameCanvas toCarSelect() throws Exception {
        GameCanvas canvas = CareerMapTest.toMap();
        // Event 0 is owned in a new career, so the button tap opens its details, 89, rather than
        // an unlock.
        Emulator.tap(266, 143);
        assertTrue(Emulator.waitFor(89, 2000));
        Emulator.tap(20, 170);
        assertTrue(Emulator.waitFor(87, 2000));
        return canvas;
    }

    static String carName(GameCanvas canvas, int car) {
        // A car's name is the hint text at index partId(car).
        return GameCanvas.getHintText(canvas.partId(car)).toString();
    }

    @Test
    public void aBoughtCarBecomesSelectable() throws Exception {
        GameCanvas canvas = toCarSelect();
        Emulator.tap(300, 90);                           // next car
        // 600 ms lets the car select settle on car 1 before its labels are read.
        Emulator.run(600);
        assertEquals(carName(canvas, 1), Emulator.scene().getLabel(154).toString());
        assertFalse(canvas.isCarOwned((byte) 1));
        // Label 28 holds "Price: " followed by the price in the game's money format.
        assertEquals("Price: " + CareerMapTest.money(canvas, canvas.getCarPrice(1)), Emulator.scene().getLabel(28).toString());
        int money = canvas.getMoney();
        Emulator.tap(160, 145);                          // its price button: buy
        assertTrue(Emulator.waitFor(93, 2000));
        assertTrue(canvas.isCarOwned((byte) 1));
        // Buying must cost exactly getCarPrice(1).
        assertEquals(money - canvas.getCarPrice(1), canvas.getMoney());
        // The notice only has to contain the car's name somewhere in label 138.
        assertTrue(Emulator.scene().getLabel(138).toString().indexOf(carName(canvas, 1)) >= 0);
        Emulator.tap(160, 117);                          // Continue: back on the car select
        assertTrue(Emulator.waitFor(87, 2000));
        assertEquals(carName(canvas, 1), Emulator.scene().getLabel(154).toString());
        // The same button that bought the car now chooses it and opens loadout 20.
        Emulator.tap(160, 145);                          // now it is chosen: the loadout
        assertTrue(Emulator.waitFor(20, 2000));
        // Choosing an owned car must not charge again.
        assertEquals(money - canvas.getCarPrice(1), canvas.getMoney());
    }

    @Test
    public void aCarAboveTheMoneyOpensThePurchasePromptInstead() throws Exception {
        GameCanvas canvas = toCarSelect();
        // One below the price, so the purchase cannot be paid.
        canvas.setMoney(canvas.getCarPrice(1) - 1);
        // Scene actions are sent in place of the taps, with the same 600 ms between them as in the
        // tapped test.
        Emulator.scene().handleAction(25, (short) 0);
        Emulator.run(600);
        Emulator.scene().handleAction(27, (short) 0);
        assertTrue(Emulator.waitFor(58, 2000));
        assertFalse(canvas.isCarOwned((byte) 1));
        assertEquals(canvas.getCarPrice(1) - 1, canvas.getMoney());
    }

    @Test
    public void theGarageShowsItsUpgradeCosts() throws Exception {
        GameCanvas canvas = CareerMapTest.toMap();
        Emulator.tap(202, 10);                           // Garage
        assertTrue(Emulator.waitFor(64, 2000));
        // the garage opens on tab 0; label 123 is the next level's cost from tunershop.bin
        TextBuffer cost = new TextBuffer();
        // gearFor(0, 0, 1) is the cost the test expects on tab 0.
        canvas.appendValue(canvas.gearFor(0, 0, 1), cost);
        assertEquals(cost.toString(), Emulator.scene().getLabel(123).toString());
        Emulator.tap(238, 82);                           // tab 2
        // The buffer is reused; without clearing it the tab 2 cost would be appended after the tab
        // 0 cost.
        cost.setLength(0);
        canvas.appendValue(canvas.gearFor(0, 2, 1), cost);
        assertEquals(cost.toString(), Emulator.scene().getLabel(123).toString());
        // After the tab tap, label 121 is compared literally.
        assertEquals("level 0, the next one marked", "|{{{", Emulator.scene().getLabel(121).toString());
    }
}
