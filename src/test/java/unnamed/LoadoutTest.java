/*
 * Checks what the career loadout, state 20, charges at Start. toLoadoutWithItemZero comes through
 * DealerTest.toCarSelect and uses scene actions to clear every slot and then equip item 0 alone.
 * The first test expects Start to charge MenuScreen.sPrices[0] and enter a RaceScene on track 0 in
 * career mode. The second expects money one short of that price to lead to state 58, with no
 * charge and no race.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoadoutTest {
    /** The career loadout 20 for car 0 with bonus item 0 only (the new career has 0, 1, 2). */
    static GameCanvas toLoadoutWithItemZero() throws Exception {
        GameCanvas canvas = DealerTest.toCarSelect();
        Emulator.tap(160, 145);                          // car 0 (owned): the loadout
        assertTrue(Emulator.waitFor(20, 2000));
        BaseScene scene = Emulator.scene();
        // The actions depend on the cursor's starting place, so their order cannot change.
        scene.handleAction(108, (short) 0);              // up to the carousel, up to the slots
        scene.handleAction(108, (short) 0);
        scene.handleAction(106, (short) 0);              // the "remove all" slot
        scene.handleAction(105, (short) 0);
        scene.handleAction(109, (short) 0);              // down to the carousel: take item 0
        scene.handleAction(105, (short) 0);
        // Slot 0 holds item 0 and slot 1 holds -1, meaning empty.
        assertEquals(0, canvas.getEquipped(0));
        assertEquals(-1, canvas.getEquipped(1));
        return canvas;
    }

    @Test
    public void startingACareerRaceChargesTheItems() throws Exception {
        GameCanvas canvas = toLoadoutWithItemZero();
        int money = canvas.getMoney();
        int price = MenuScreen.sPrices[0];
        // Before Start, getNeeded already reports the money that would be left after paying for
        // the item.
        assertEquals("money left shown", money - price, canvas.getNeeded());
        Emulator.tap(160, 143);                          // Start
        // The charge is checked right after the tap, with no waitFor, since the scene is expected
        // to switch to a race.
        assertEquals(money - price, canvas.getMoney());
        assertEquals(0, canvas.getTrackPath(0));
        assertEquals(0, canvas.getSelectedIndex());
        assertTrue(canvas.isCareerMode());
        assertTrue(Emulator.scene() instanceof RaceScene);
    }

    @Test
    public void itemsAboveTheMoneyOpenThePurchasePromptInstead() throws Exception {
        GameCanvas canvas = toLoadoutWithItemZero();
        // One below the item's price.
        canvas.setMoney(MenuScreen.sPrices[0] - 1);
        Emulator.scene().handleAction(103, (short) 0);
        assertTrue(Emulator.waitFor(58, 2000));
        assertEquals(MenuScreen.sPrices[0] - 1, canvas.getMoney());
        // The scene stays a MenuScreen, so no race started.
        assertTrue(Emulator.scene() instanceof MenuScreen);
    }
}
