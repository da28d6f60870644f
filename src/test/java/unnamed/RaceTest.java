package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class RaceTest {
    /** Holds the right half of the screen (throttle) from the countdown until the results. */
    private static RaceScene drive() {
        assertTrue(Emulator.waitFor(98, 10000));
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.pointerPressed(250, 120);
        for (int t = 0; t < 120000 && Emulator.state() != 102; t += Emulator.FRAME) {
            Emulator.frame();
        }
        canvas.pointerReleased(250, 120);
        assertEquals(102, Emulator.state());
        return (RaceScene) Emulator.scene();
    }

    /** Leaves the results with Continue; returns the menu's first state after loading. */
    private static int toMenu() {
        Emulator.tap(160, 137);
        for (int t = 0; t < 30000 && (!(Emulator.scene() instanceof MenuScreen) || Emulator.state() == 6); t += Emulator.FRAME) {
            Emulator.frame();
        }
        return Emulator.state();
    }

    @Test
    public void quickRaceFromTheLoadoutPaysItsReward() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu();
        int money = canvas.getBudget();
        Emulator.scene().handleAction(42, (short) 0);    // racer side of car 0, on to the loadout
        assertTrue(Emulator.waitFor(19, 5000));
        Emulator.scene().handleAction(103, (short) 0);   // start
        RaceScene race = drive();
        assertEquals(0, race.event);
        assertTrue(race.ok && race.reward > 0);
        assertEquals(money + race.reward, canvas.getBudget());
        assertEquals(14, toMenu());
    }

    @Test
    public void tutorialFromTheQuickRaceOffer() throws Exception {
        Emulator.toMainMenu();
        Emulator.scene().input.push(72);
        assertTrue(Emulator.waitFor(72, 5000));
        Emulator.tap(160, 97);                           // Start
        assertTrue(Emulator.waitFor(103, 10000));        // the hints
        Emulator.tap(160, 137);                          // Go
        RaceScene race = drive();
        assertEquals(24, race.event);
        assertEquals(-1, race.medal);
        assertEquals(74, toMenu());
    }

    @Test
    public void careerRaceKeepsItsRecords() throws Exception {
        Emulator.toMainMenu();
        Emulator.scene().handleAction(49, (short) 0);    // race the selected career event
        RaceScene race = drive();
        assertTrue(race.medal > 0);
        Method reload = GameCanvas.class.getDeclaredMethod("loadSaveData");   // as after a restart
        reload.setAccessible(true);
        reload.invoke(GameCanvas.getInstance());
        assertTrue(GameCanvas.getRank(race.event) >= race.medal);
        assertTrue(GameCanvas.getBestDist(race.event) <= race.raceMs);
        assertEquals(86, toMenu());                      // post-race messages
    }

    /** Starts a career race of event with bonus item in loadout slot 0, up to the racing state. */
    private static RaceScene race(int event, int item) throws Exception {
        GameCanvas canvas = Emulator.toMainMenu();
        int old = canvas.getEquipped(0);
        canvas.setActiveSlot(0);
        canvas.setReady(false);
        canvas.setSlotValue(0, item);
        canvas.setChoice(3, event);
        canvas.setSteerDir(event);
        canvas.applyLoadout(false);
        canvas.setSlotValue(0, old);
        GameCanvas.setPendingScene(1, 3);
        assertTrue(Emulator.waitFor(98, 10000));
        assertTrue(Emulator.waitFor(99, 10000));
        return (RaceScene) Emulator.scene();
    }

    @Test
    public void lapsFinishOrderAndTheMultipliedReward() throws Exception {
        RaceScene race = race(2, 3);                     // rank race, 3 laps; item 3 Multiplier
        race.dist[0] = race.lapLength + 65536;
        Emulator.frame();
        assertEquals(1, race.lapsDone);
        race.dist[1] = race.dist[0] + (10 << 16);
        assertEquals(2, race.place());
        race.dist[1] = race.total;                       // opponent 1 over the line first
        race.dist[0] = race.total;
        Emulator.frame();
        assertTrue(race.over && race.ok);
        assertEquals(2, race.place);
        assertEquals(2, race.medal);
        assertEquals(2 * GameCanvas.getInstance().getTrackValue(2, 2), race.reward);
        assertEquals(100, Emulator.state());
    }

    @Test
    public void collisionsScoreAndTheTimeLimitEndsTheScoreRace() throws Exception {
        RaceScene race = race(6, 0);                     // score race, 180 s, traffic
        int car = race.rivals + 1;
        race.dist[car] = race.dist[0] + (3 << 16);
        race.side[car] = race.side[0];
        race.speed[0] = 30 << 16;
        race.speed[car] = 10 << 16;
        Emulator.frame();
        assertEquals(1, race.score);
        assertTrue(race.speed[0] < 25 << 16);            // common speed by mass
        assertFalse(race.over);
        race.raceMs = race.limit - 1;
        Emulator.frame();
        assertTrue(race.over && race.ok);
        assertEquals(-1, race.medal);                    // 1 point, bronze needs 10
    }

    @Test
    public void medalsByPlaceSpeedTimeAndScore() {
        int[] none = {0, 0, 0};
        assertEquals(3, RaceScene.medal(0, none, true, 1, 0, 0, 0));
        assertEquals(1, RaceScene.medal(1, none, true, 3, 0, 0, 0));
        assertEquals(-1, RaceScene.medal(2, none, true, 4, 0, 0, 0));
        assertEquals(2, RaceScene.medal(3, new int[]{120 << 16, 140 << 16, 160 << 16}, true, 4, 0, 150, 0));
        int[] seconds = {100 << 16, 90 << 16, 80 << 16};
        assertEquals(1, RaceScene.medal(4, seconds, true, 1, 95000, 0, 0));
        assertEquals(-1, RaceScene.medal(5, seconds, false, 1, 60000, 0, 0));
        assertEquals(3, RaceScene.medal(6, new int[]{10 << 16, 20 << 16, 30 << 16}, true, 1, 0, 0, 30));
        assertEquals(-1, RaceScene.medal(7, none, true, 1, 0, 0, 0));
    }
}
