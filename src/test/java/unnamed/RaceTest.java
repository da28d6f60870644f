package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
    private static void tap(int... s) {
        for (int i = 0; i < s.length; i += 3) {
            assertTrue(Emulator.waitFor(s[i], 5000));
            Emulator.tap(s[i + 1], s[i + 2]);
        }
    }

    private static void act(int... actions) {
        for (int a : actions) {
            Emulator.run(500);
            Emulator.scene().handleAction(a, (short) 0);
        }
    }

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
        tap(102, 160, 137);
        for (int t = 0; t < 30000 && (!(Emulator.scene() instanceof MenuScreen) || Emulator.state() == 6); t += Emulator.FRAME) {
            Emulator.frame();
        }
        return Emulator.state();
    }

    /** Main menu: Quick race; Racer (y 77) or Cop (y 97) takes car 0 to the loadout; Start. */
    private static GameCanvas quickRace(int y) throws Exception {
        GameCanvas canvas = Emulator.toMainMenu();
        GameCanvas.resetRecords();                       // the tutorial offer seen
        tap(14, 160, 30);
        if (Emulator.waitFor(23, 1000)) {
            Emulator.tap(160, 117);                      // the first visit's notice
        }
        tap(63, 160, y, 19, 160, 143);
        return canvas;
    }

    @Test
    public void quickRaceFromTheLoadoutPaysItsReward() throws Exception {
        GameCanvas canvas = quickRace(77);
        int money = canvas.getMoney();
        RaceScene race = drive();
        assertEquals(0, race.event);
        assertTrue(race.ok && race.reward > 0);
        assertEquals(money + race.reward, canvas.getMoney());
        assertEquals(14, toMenu());
    }

    @Test
    public void theFugitiveOverTheLineLosesTheChase() throws Exception {
        quickRace(97);
        assertTrue(Emulator.waitFor(99, 10000));
        RaceScene race = (RaceScene) Emulator.scene();
        assertEquals(5, race.type);
        race.dist[1] = race.total;                       // the cop standing
        Emulator.frame();
        assertTrue(race.over && !race.ok);
        assertEquals(0, race.reward);
    }

    @Test
    public void tutorialFromTheQuickRaceOffer() throws Exception {
        Emulator.toMainMenu().loadProgress();            // a new career: the offer
        tap(14, 160, 30, 72, 160, 97, 103, 160, 137);    // Quick race; Start; the hints: Go
        RaceScene race = drive();
        assertEquals(24, race.event);
        assertEquals(-1, race.medal);
        assertEquals(74, toMenu());
    }

    /** A new career's event by the map's moves (fee paid), car 0 with item 3 alone. */
    private static RaceScene race(int... moves) throws Exception {
        CareerMapTest.toMap();
        act(moves);
        tap(88, 266, 143, 93, 160, 117);                 // the fee; Continue: the map walks there
        Emulator.run(3000);
        tap(88, 266, 143, 89, 20, 170, 87, 160, 145);    // details; Start; car 0
        act(108, 108, 106, 105, 109, 107, 107, 107, 105);   // loadout: "remove all"; item 3
        tap(20, 160, 143);                               // Start
        assertTrue(Emulator.waitFor(99, 10000));
        return (RaceScene) Emulator.scene();
    }

    @Test
    public void lapsFinishOrderAndTheMultipliedReward() throws Exception {
        RaceScene race = race(57, 57);                   // event 2: rank race, 3 laps; Multiplier
        tap(99, 308, 14, 101, 20, 170);                  // pause; Resume by the soft key
        assertEquals(99, Emulator.state());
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
        assertEquals(2 * race.canvas.getTrackValue(2, 2), race.reward);
        assertEquals(100, Emulator.state());
        SaveLoadTest.loadSaveData(race.canvas);          // as after a restart
        assertTrue(GameCanvas.getRank(2) == 2 && GameCanvas.getBestDist(2) == race.raceMs);
        assertEquals(88, toMenu());                      // back on the map
    }

    @Test
    public void collisionsScoreAndTheTimeLimitEndsTheScoreRace() throws Exception {
        RaceScene race = race(57, 57, 55);               // event 6: score race, 180 s, traffic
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
    }
}
