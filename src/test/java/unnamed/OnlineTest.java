/*
 * Runs online play end to end through the menus, OnlineClient and an OnlineService the tests
 * steer: logging in other devices, adding friend requests, stopping the service and overriding
 * table values. The helpers chain together. toHub makes sure a profile name exists and reaches hub
 * 26, openTab steps to a tab and opens it, and request asserts that the wait state 38 is current
 * and then runs frames until the expected result state. Expected messages come from the scene's
 * text table plus the service's reason, not from fixed wording. Service changes that must not leak
 * are undone in finally blocks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Online play by the menus and OnlineClient: sign-in, hub, rankings, friends, challenge, sync. */
public class OnlineTest {

    private static BaseScene scene() {
        return Emulator.scene();
    }

    private static void act(int action) {
        scene().handleAction(action, (short) 0);
    }

    private static String label(int id) {
        return scene().getLabel(id).toString();
    }

    private static String text(int id) {
        // Reads an entry of the scene's text table, so expected messages follow the game's own
        // strings.
        return scene().text.getText(id).toString();
    }

    /** Main menu, the hub's entry (action 85, signing in when needed), then the hub. */
    private static void toHub() throws Exception {
        Emulator.toMainMenu();
        // The hub's entry asks for a name when the profile has none, so one is set first.
        if (GameCanvas.getProfileName().length() == 0) {
            GameCanvas.setProfileName(new TextBuffer("PLAYER"));   // a new career left none
        }
        act(85);
        hub();
    }

    /** Back to the hub by the soft keys: Back, Not now past the sign-in's offers, 54's Continue. */
    private static void hub() {
        // At most five taps, each after waiting up to 600 ms for the hub; state 54 takes the left
        // soft key at x 10, every other screen the right one at x 300.
        for (int i = 0; i < 5 && !Emulator.waitFor(26, 600); i++) {
            Emulator.tap(Emulator.state() == 54 ? 10 : 300, 170);
        }
        assertEquals(26, Emulator.state());
    }

    /** Opens hub tab (0 challenge, 1 rankings, 2 sync, 3 profile, 5 top players). */
    private static void openTab(int tab) {
        hub();
        // The tab index sets both the number of 94 actions before opening with 92 and the number
        // of 93 actions after it; tab 0 sends 92 alone.
        for (int i = 0; i < tab; i++) {
            act(94);
        }
        act(92);
        for (int i = 0; i < tab; i++) {
            act(93);
        }
    }

    /** The request started last runs in the wait state; true when it ended in state. */
    private static boolean request(int state) {
        // The request must already have put the scene in wait state 38, before any frame runs.
        assertEquals(38, Emulator.state());
        return Emulator.waitFor(state, 5000);
    }

    /** Hub tab 2 (sync, or a tip before it every few visits), then action 131. */
    private static void sync() {
        openTab(2);
        act(131);
    }

    private static int row(String name) {
        // A linear scan for an exact name match; -1 when absent, which cursorTo turns into a
        // failed assert.
        for (int i = 0; i < OnlineClient.getBoardSize(); i++) {
            if (OnlineClient.getEntryName(i).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Rankings (state 31) with the cursor on name's row. */
    private static int cursorTo(String name) {
        int row = row(name);
        assertTrue(name + " listed", row >= 0);
        // One 118 per row, so the cursor must start on row 0.
        for (int i = 0; i < row; i++) {
            act(118);
        }
        return row;
    }

    /** Types into a letter or digit entry (29, 43) that holds one character. */
    private static void type(String value) {
        // From the second character on, 67 moves to the next position; 65 then cycles the
        // character until label 34 shows the wanted one there. For "AB": cycle position 0 to A,
        // send 67, cycle position 1 to B.
        for (int i = 0; i < value.length(); i++) {
            if (i > 0) {
                act(67);
            }
            while (label(34).charAt(i) != value.charAt(i)) {
                act(65);
            }
        }
        assertEquals(value, label(34));
    }

    /** The profile's name entry (29), emptied to one letter, then name typed and registered. */
    private static void registerName(String name) {
        openTab(3);
        assertTrue(Emulator.waitFor(28, 5000));
        act(148);
        assertTrue(Emulator.waitFor(29, 5000));
        for (int i = 0; i < 10; i++) {
            act(66);
        }
        type(name);
        // 63 sends the registration; each caller then checks the outcome through request.
        act(63);
    }

    @Test
    public void aNewNameIsRegisteredWithItsCodeAndShownInTheProfile() throws Exception {
        toHub();
        registerName("REGINA");
        // The service's message ends with the code, and its last four characters are typed into
        // entry 43.
        assertTrue("the code comes as the service's message", request(35));
        String message = OnlineClient.getMessage();
        act(95);
        assertTrue(Emulator.waitFor(43, 5000));
        type(message.substring(message.length() - 4));
        act(83);
        assertTrue(request(28));
        assertEquals("REGINA", GameCanvas.getProfileName().toString());
        assertEquals("REGINA", OnlineClient.getPlayerName());
    }

    @Test
    public void aTakenNameIsRefusedWithTheServicesReasonAndAnotherCanBeChosen() throws Exception {
        Emulator.toMainMenu();
        GameCanvas.setProfileName(new TextBuffer());    // a new career: no name yet
        // Another device already holds TAKEN, so registering it must collide.
        OnlineService.login("device-t", "TAKEN", true);
        act(85);
        assertTrue(Emulator.waitFor(30, 5000));
        type("TAKEN");
        act(84);
        assertTrue(request(40));
        // Label 25 must show text 182 and label 38 text 184 followed by the service's reason.
        assertEquals(text(182), label(25));
        assertEquals(text(184) + "TAKEN is taken", label(38));
        Emulator.tap(300, 170);                         // Back: the name entry, then the main menu
        assertTrue(Emulator.waitFor(30, 5000));
        Emulator.tap(300, 170);
        assertTrue(Emulator.waitFor(14, 5000));
        act(85);
        assertTrue("the name entry again", Emulator.waitFor(30, 5000));
        // Confirming the entry untouched registers its starting letter, so the player becomes "A".
        act(84);                                        // A
        hub();
        assertEquals("A", OnlineClient.getPlayerName());
        registerName("TAKEN");                          // and as a new name in the profile
        assertTrue(request(40));
        assertEquals(text(184) + "TAKEN is taken", label(38));
        Emulator.tap(300, 170);
        assertTrue("back at the name", Emulator.waitFor(29, 5000));
    }

    @Test
    public void requestsRunInTheWaitStateAndFailuresShowTheirMessage() throws Exception {
        toHub();
        openTab(1);
        assertEquals(38, Emulator.state());
        // getRequestState reads 1 while the rankings fetch is running and 2 once it has ended in
        // 31.
        assertEquals(1, OnlineClient.getRequestState());
        assertTrue(Emulator.waitFor(31, 5000));
        assertEquals(2, OnlineClient.getRequestState());
        // Stopped only inside try, with finally starting the service again for later tests.
        OnlineService.setRunning(false);
        try {
            act(95);                                // fetch again: no service
            assertTrue(request(40));
            assertEquals(text(131), label(25));
        } finally {
            OnlineService.setRunning(true);
        }
        // The failed request also ends the session.
        assertFalse("the session is gone", OnlineClient.isLoggedIn());
        // Dismissing the error shown in 40 returns to the rankings, 31.
        scene().input.dismiss();
        assertTrue(Emulator.waitFor(31, 5000));
        act(95);                                    // not signed in: not sent
        assertTrue(request(40));
        // With no session nothing is sent: the request state stays -1 and label 25 shows text 125.
        assertEquals(-1, OnlineClient.getRequestState());
        assertEquals(text(125), label(25));
    }

    @Test
    public void aFriendRequestIsAcceptedEitherWayAndTheFriendListed() throws Exception {
        toHub();
        String me = OnlineClient.getPlayerName();
        // ZOE's device asks this player, and MAX logs in with no request, so each of the two
        // starts from a different friend status.
        OnlineService.login("device-z", "ZOE", true);
        OnlineService.addFriend("device-z", me);
        OnlineService.login("device-m", "MAX", true);
        openTab(1);
        assertTrue(request(31));
        int zoe = cursorTo("ZOE");
        // ZOE's incoming request reads as status 1, with label 233 showing text 67; after
        // accepting it reads 0.
        assertEquals(1, OnlineClient.getFriendStatus(zoe));
        assertEquals(text(67), label(233));
        // 114 opens the player's page, 34, where 119 accepts.
        act(114);
        assertTrue(Emulator.waitFor(34, 5000));
        act(119);                                   // accept
        assertTrue(request(35));
        act(95);                                    // the rankings again
        assertTrue(request(31));
        assertEquals(0, OnlineClient.getFriendStatus(row("ZOE")));

        int max = cursorTo("MAX");
        assertEquals(2, OnlineClient.getFriendStatus(max));
        act(119);                                   // ask MAX
        assertTrue(request(35));
        // MAX accepts on the service side only; the next rankings fetch must end in 12 with the
        // announcement instead of 31.
        OnlineService.addFriend("device-m", me);    // MAX accepts on his phone
        act(95);
        assertTrue("the answer is announced", request(12));
        assertEquals(text(184) + "MAX accepted your friend request", label(35));
        // 151 continues from the announcement to the rankings.
        act(151);
        assertTrue(Emulator.waitFor(31, 5000));
        assertEquals(0, OnlineClient.getFriendStatus(row("MAX")));
    }

    @Test
    public void aRequestAnnouncedWithAnotherAnswerIsAcceptedOnTheSpot() throws Exception {
        toHub();
        OnlineService.login("device-u", "UMA", true);
        OnlineService.addFriend("device-u", OnlineClient.getPlayerName());
        sync();
        assertTrue(request(17));
        assertEquals(text(184) + "UMA wants to be your friend", label(35));
        // Sync ends in 17 with UMA's request, and 86 accepts it there, clearing hasFriendRequest.
        act(86);
        assertFalse(OnlineClient.hasFriendRequest());
        openTab(1);
        assertTrue(request(31));
        assertEquals(0, OnlineClient.getFriendStatus(row("UMA")));
    }

    @Test
    public void progressSyncRoundTrips() throws Exception {
        toHub();
        GameCanvas canvas = GameCanvas.getInstance();
        // The result recorded here is the one later read back through getRank(21).
        canvas.setChoice(3, 21);
        canvas.recordRank((byte) 2);
        sync();
        assertTrue(request(54));
        int completed = OnlineClient.getCompletedCount();
        assertTrue(completed > 0);
        // Text 167 has \0 and \1 placeholders, filled with the completed and total counts.
        assertEquals(text(167).replace("\\0", "" + completed).replace("\\1", "" + OnlineClient.getTotalCount()), label(103));
        TextBuffer name = GameCanvas.getProfileName();
        canvas.loadProgress();                      // a new career: the result is gone here
        // The name is put back after loadProgress so the hub keeps its profile.
        GameCanvas.setProfileName(name);
        assertEquals(0, GameCanvas.getRank(21));
        // A distance held only on the device; after the sync the rank must come back from the
        // service while the local 61000 stays.
        canvas.recordDist(61000);                   // a time held here alone
        sync();
        assertTrue(request(54));
        assertEquals("read back", 2, GameCanvas.getRank(21));
        assertEquals("kept", 61000, GameCanvas.getBestDist(21));
        assertEquals(completed, OnlineClient.getCompletedCount());
    }

    @Test
    public void aChallengeAttemptIsCountedAndItsResultSentWithTheNextRequest() throws Exception {
        toHub();
        GameCanvas canvas = GameCanvas.getInstance();
        openTab(0);                                 // the challenge: fetched, then state 37
        Emulator.run(1000);
        assertTrue(OnlineClient.hasChallenge());
        int left = OnlineClient.getAttemptsLeft();
        assertTrue(left > 0);
        int event = OnlineClient.getChallengeEvent();
        // Action 110 starts the attempt through the wait state 38; 1000 ms later one attempt is
        // used up and the race is set up in challenge mode.
        act(110);                                   // start: one attempt, then the race
        assertEquals(38, Emulator.state());
        Emulator.run(1000);
        assertEquals(left - 1, OnlineClient.getAttemptsLeft());
        assertTrue("challenge mode", canvas.isChallengeMode());
        assertEquals(event, canvas.getSelectedIndex());
        // The challenge event is expected to carry a 180 time limit.
        assertEquals(180, canvas.getTimeLimit(event));
        canvas.recordRank((byte) 3);                // the race's result
        toHub();
        openTab(1);                                 // the next request sends it
        assertTrue(request(31));
        String me = OnlineClient.getPlayerName();
        boolean listed = false;
        for (int i = 0; i < 3; i++) {
            // The result "3" must sit among the first three leaders under this player's name.
            listed |= me.equals(OnlineClient.getLeaderName(i)) && "3".equals(OnlineClient.getLeaderResult(i));
        }
        assertTrue("among the challenge leaders", listed);
        TextBuffer name = GameCanvas.getProfileName();
        // loadProgress also clears the challenge the client held.
        canvas.loadProgress();                      // a new career drops the challenge again
        GameCanvas.setProfileName(name);
        assertFalse(OnlineClient.hasChallenge());
    }

    @Test
    public void tableValuesFollowTheServiceUntilItDropsThem() throws Exception {
        toHub();
        GameCanvas canvas = GameCanvas.getInstance();
        int fee = canvas.getValue(5);
        int other = canvas.getValue(6);
        // The override replaces table value 5 only, while value 6 stays as it was; finally removes
        // it so the next fetch falls back to the original fee.
        OnlineService.setValue("event/5/3", new Integer(fee + 1234));
        try {
            openTab(1);
            assertTrue(request(31));
            assertEquals(fee + 1234, canvas.getValue(5));
            assertEquals(other, canvas.getValue(6));
        } finally {
            OnlineService.setValue("event/5/3", null);
        }
        // Fetching the rankings again after the override is removed restores the original value.
        act(95);
        assertTrue(request(31));
        assertEquals(fee, canvas.getValue(5));
    }
}
