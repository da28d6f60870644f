// Stand-in for the game's server and sign-in service (accounts, rankings, friends, challenge, lottery, progress sync).
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Keeps its data in memory for the run and answers OnlineClient's requests from it. An account
 * belongs to the installation (client id) that made it. A name change is confirmed with a code
 * the service hands out. The challenge is one career event a week with a few attempts. The lottery
 * draws the winning one of three boxes at random for each request. Progress records are the
 * game's own sync payload (GameCanvas writeRecords and writeExtra); a player's points are the sum
 * of the medal ranks in them. Premium, trial and subscriptions are not part of this service:
 * nothing is granted.
 */
public final class OnlineService {
    public static final int DONE = 2;
    /** Done, with a message (Answer.text) to show. */
    public static final int INFO = 9;
    /** Refused; Answer.text gives the reason. */
    public static final int REFUSED = -2;
    public static final int UNREACHABLE = -5;

    static final int ATTEMPTS = 3;
    static final int EVENTS = 24;
    static final int TIME_LIMIT = 180;
    static final long WEEK = 604800000L;
    static final int TOP = 10;
    /** The prize in the lottery's winning box. */
    static final String PRIZE = "Bounty";

    private static final Vector accounts = new Vector();
    private static final Hashtable values = new Hashtable();
    private static final Random random = new Random();
    private static boolean running = true;

    public static final class Answer {
        public int state;
        public String text = "";
        /** The caller's account name. */
        public String name;
        /** A ranking: place, name, points, relation (0 friend, 1 asks to be one, 2 other). */
        public String[][] rows;
        public int[] values;
        public byte[] data;
        /** A player answered the caller's friend request: 0 accepted, 1 declined, -1 none. */
        public int reply = -1;
        /** A player who asked to be the caller's friend and was not announced yet. */
        public String incoming;
        /** The best players (name, points), the caller's place and points. */
        public String[][] top;
        public int place;
        public int points;
        /** Results stored for the caller: events with a medal, events. */
        public int completed;
        public int total;
        /** The challenge leaders (name, best medal) and their heading. */
        public String title;
        public String[][] leaders;
        /** Values the service sets for the game's tables. */
        public Hashtable overrides;
        /** The lottery's prize for the caller, empty for none. */
        public String prize;
    }

    private static final class Account {
        final String client;
        String name;
        String newName;
        String code;
        final Vector friends = new Vector();
        final Vector requests = new Vector();
        final Vector unseen = new Vector();
        /** Object[] {account, Boolean accepted}. */
        final Vector replies = new Vector();
        byte[] records;
        int points;
        int completed;
        int total;
        long week = -1;
        int attempts;
        int best;

        Account(String client, String name) {
            this.client = client;
            this.name = name;
        }
    }

    private OnlineService() {
    }

    /** Operator setting: a value the game reads for a table entry (key as OnlineClient names it). */
    public static synchronized void setValue(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /** Operator setting: seeds the draws (lottery boxes and codes) so that they can be repeated. */
    public static synchronized void setSeed(long seed) {
        random.setSeed(seed);
    }

    /** Operator setting: while false, every request finds no service. */
    public static synchronized void setRunning(boolean on) {
        running = on;
    }

    /** Signs in the client's account; a new one is made with name, and create renames to it. */
    public static synchronized Answer login(String client, String name, boolean create) {
        if (!running) {
            return answer(UNREACHABLE, "");
        }
        Account me = find(client);
        if (me != null && !create) {
            return finish(me, DONE, "");
        }
        String refusal = checkName(me, name);
        if (refusal != null) {
            return answer(REFUSED, refusal);
        }
        if (me == null) {
            me = new Account(client, name);
            accounts.addElement(me);
        }
        me.name = name;
        return finish(me, DONE, "");
    }

    /** Reserves a new name for the caller and hands out the code that confirms it. */
    public static synchronized Answer registerName(String client, String name) {
        if (!running) {
            return answer(UNREACHABLE, "");
        }
        Account me = find(client);
        String refusal = me == null ? "Not signed in" : checkName(me, name);
        if (refusal != null) {
            return answer(REFUSED, refusal);
        }
        me.newName = name;
        me.code = Integer.toString(1000 + random.nextInt(9000));
        return finish(me, INFO, "Your code for " + name + ": " + me.code);
    }

    /** Confirms the reserved name with its code. */
    public static synchronized Answer sendCode(String client, String code) {
        if (!running) {
            return answer(UNREACHABLE, "");
        }
        Account me = find(client);
        if (me == null || me.code == null || !me.code.equals(code)) {
            return answer(REFUSED, "Code not valid");
        }
        String refusal = checkName(me, me.newName);
        if (refusal != null) {
            return answer(REFUSED, refusal);
        }
        me.name = me.newName;
        me.newName = null;
        me.code = null;
        return finish(me, DONE, "");
    }

    /** Ranking 3 = all players, 2 = the caller, friends and players asking; 0 = the default (3). */
    public static synchronized Answer board(String client, int kind) {
        if (!running) {
            return answer(UNREACHABLE, "");
        }
        Account me = find(client);
        if (me == null) {
            return answer(REFUSED, "Not signed in");
        }
        if (kind != 2) {
            kind = 3;
        }
        Vector list = new Vector();
        for (int i = 0; i < accounts.size(); i++) {
            Account a = (Account) accounts.elementAt(i);
            if (kind == 3 || a == me || me.friends.contains(a) || me.requests.contains(a)) {
                list.addElement(a);
            }
        }
        Account[] sorted = ranked(list, false);
        String[][] rows = new String[sorted.length][];
        for (int i = 0; i < sorted.length; i++) {
            Account a = sorted[i];
            int relation = me.friends.contains(a) ? 0 : me.requests.contains(a) ? 1 : 2;
            rows[i] = new String[]{Integer.toString(i + 1), a.name, Integer.toString(a.points), Integer.toString(relation)};
        }
        me.unseen.removeAllElements();
        Answer answer = finish(me, DONE, "");
        answer.rows = rows;
        answer.values = new int[]{kind};
        return answer;
    }

    /** Asks player name to be a friend, or accepts their request. */
    public static synchronized Answer addFriend(String client, String name) {
        if (!running) {
            return answer(UNREACHABLE, "");
        }
        Account me = find(client);
        Account other = byName(name);
        if (me == null || other == null) {
            return answer(REFUSED, "Unknown player");
        }
        if (other == me) {
            return answer(REFUSED, "That is you");
        }
        if (me.friends.contains(other)) {
            return answer(REFUSED, name + " is already your friend");
        }
        if (me.requests.contains(other)) {
            me.requests.removeElement(other);
            me.unseen.removeElement(other);
            me.friends.addElement(other);
            other.friends.addElement(me);
            other.replies.addElement(new Object[]{me, Boolean.TRUE});
            return finish(me, INFO, name + " is now your friend");
        }
        if (other.requests.contains(me)) {
            return answer(REFUSED, "Request already sent");
        }
        other.requests.addElement(me);
        other.unseen.addElement(me);
        return finish(me, INFO, "Friend request sent to " + name);
    }

    /** Declines player name's request, or ends the friendship. */
    public static synchronized Answer removeFriend(String client, String name) {
        if (!running) {
            return answer(UNREACHABLE, "");
        }
        Account me = find(client);
        Account other = byName(name);
        if (me == null || other == null) {
            return answer(REFUSED, "Unknown player");
        }
        if (me.requests.removeElement(other)) {
            me.unseen.removeElement(other);
            other.replies.addElement(new Object[]{me, Boolean.FALSE});
            return finish(me, INFO, "Request from " + name + " declined");
        }
        if (me.friends.removeElement(other)) {
            other.friends.removeElement(me);
            return finish(me, INFO, name + " is no longer your friend");
        }
        return answer(REFUSED, name + " is not your friend");
    }

    /**
     * This week's challenge; attempt uses one of the caller's attempts. values: event, attempts
     * left, seconds left, time limit (s), status byte.
     */
    public static synchronized Answer challenge(String client, boolean attempt) {
        if (!running) {
            return answer(UNREACHABLE, "");
        }
        Account me = find(client);
        if (me == null) {
            return answer(REFUSED, "Not signed in");
        }
        long now = System.currentTimeMillis();
        long week = now / WEEK;
        if (me.week != week) {
            me.week = week;
            me.attempts = 0;
            me.best = 0;
        }
        if (attempt) {
            if (me.attempts >= ATTEMPTS) {
                return answer(REFUSED, "No attempts left");
            }
            me.attempts++;
        }
        Answer answer = finish(me, DONE, "");
        answer.values = new int[]{(int) (week % EVENTS), ATTEMPTS - me.attempts, (int) (((week + 1) * WEEK - now) / 1000), TIME_LIMIT, 0};
        return answer;
    }

    /** The lottery: values 1 for the winning box, 0 for the others; the prize if box is the winner. */
    public static synchronized Answer lottery(String client, int box) {
        if (!running) {
            return answer(UNREACHABLE, "");
        }
        Account me = find(client);
        if (me == null) {
            return answer(REFUSED, "Not signed in");
        }
        int win = random.nextInt(3);
        Answer answer = finish(me, DONE, "");
        answer.values = new int[3];
        answer.values[win] = 1;
        answer.prize = box == win ? PRIZE : "";
        return answer;
    }

    /** The caller's stored progress record (null if none). */
    public static synchronized Answer records(String client) {
        if (!running) {
            return answer(UNREACHABLE, "");
        }
        Account me = find(client);
        if (me == null) {
            return answer(REFUSED, "Not signed in");
        }
        Answer answer = finish(me, DONE, "");
        answer.data = me.records;
        return answer;
    }

    /** Stores the caller's progress record; their points and challenge result follow from it. */
    public static synchronized Answer store(String client, byte[] data) {
        if (!running) {
            return answer(UNREACHABLE, "");
        }
        Account me = find(client);
        if (me == null) {
            return answer(REFUSED, "Not signed in");
        }
        int[] ranks;
        try {
            ranks = readRanks(data);
        } catch (IOException e) {
            return answer(REFUSED, "Record not readable");
        }
        me.records = data;
        me.points = 0;
        me.completed = 0;
        me.total = ranks.length;
        for (int i = 0; i < ranks.length; i++) {
            if (ranks[i] > 0) {
                me.points += ranks[i];
                me.completed++;
            }
        }
        int event = (int) (me.week % EVENTS);
        if (me.attempts > 0 && me.week == System.currentTimeMillis() / WEEK && event < ranks.length && ranks[event] > me.best) {
            me.best = ranks[event];
        }
        return finish(me, DONE, "");
    }

    /** The medal rank of each event in a progress record (GameCanvas.writeRecords layout). */
    private static int[] readRanks(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        in.readInt();
        in.readInt();
        int count = in.readInt();
        in.skipBytes(count);
        int[] ranks = new int[count];
        for (int i = 0; i < count; i++) {
            in.skipBytes(8);
            ranks[i] = in.readByte();
            in.skipBytes(8);
        }
        return ranks;
    }

    private static String checkName(Account me, String name) {
        if (name == null || name.trim().length() == 0) {
            return "Enter a name";
        }
        Account other = byName(name);
        if (other != null && other != me) {
            return name + " is taken";
        }
        return null;
    }

    private static Answer answer(int state, String text) {
        Answer answer = new Answer();
        answer.state = state;
        answer.text = text;
        return answer;
    }

    /** An answer for me, with the news and lists every answer carries. */
    private static Answer finish(Account me, int state, String text) {
        Answer answer = answer(state, text);
        answer.name = me.name;
        if (me.replies.size() > 0) {
            Object[] reply = (Object[]) me.replies.elementAt(0);
            me.replies.removeElementAt(0);
            boolean accepted = ((Boolean) reply[1]).booleanValue();
            answer.reply = accepted ? 0 : 1;
            if (text.length() == 0) {
                answer.text = ((Account) reply[0]).name + (accepted ? " accepted" : " declined") + " your friend request";
            }
        }
        if (me.unseen.size() > 0) {
            answer.incoming = ((Account) me.unseen.elementAt(0)).name;
            if (answer.text.length() == 0) {
                answer.text = answer.incoming + " wants to be your friend";
            }
        }
        Account[] all = ranked(accounts, false);
        answer.top = new String[Math.min(TOP, all.length)][];
        for (int i = 0; i < all.length; i++) {
            if (i < TOP) {
                answer.top[i] = new String[]{all[i].name, Integer.toString(all[i].points)};
            }
            if (all[i] == me) {
                answer.place = i + 1;
            }
        }
        answer.points = me.points;
        answer.completed = me.completed;
        answer.total = me.total;
        long week = System.currentTimeMillis() / WEEK;
        Vector players = new Vector();
        for (int i = 0; i < accounts.size(); i++) {
            Account a = (Account) accounts.elementAt(i);
            if (a.week == week && a.attempts > 0) {
                players.addElement(a);
            }
        }
        Account[] leaders = ranked(players, true);
        answer.title = "Challenge: " + leaders.length + (leaders.length == 1 ? " player" : " players");
        answer.leaders = new String[Math.min(3, leaders.length)][];
        for (int i = 0; i < answer.leaders.length; i++) {
            answer.leaders[i] = new String[]{leaders[i].name, Integer.toString(leaders[i].best)};
        }
        answer.overrides = new Hashtable();
        for (Enumeration e = values.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            answer.overrides.put(key, values.get(key));
        }
        return answer;
    }

    /** Highest points (or challenge result) first, equal ones by name. */
    private static Account[] ranked(Vector list, boolean challenge) {
        Account[] out = new Account[list.size()];
        list.copyInto(out);
        for (int i = 1; i < out.length; i++) {
            Account a = out[i];
            int j = i;
            while (j > 0 && before(a, out[j - 1], challenge)) {
                out[j] = out[j - 1];
                j--;
            }
            out[j] = a;
        }
        return out;
    }

    private static boolean before(Account a, Account b, boolean challenge) {
        int x = challenge ? a.best : a.points;
        int y = challenge ? b.best : b.points;
        return x > y || x == y && a.name.compareTo(b.name) < 0;
    }

    private static Account find(String client) {
        for (int i = 0; i < accounts.size(); i++) {
            Account a = (Account) accounts.elementAt(i);
            if (a.client.equals(client)) {
                return a;
            }
        }
        return null;
    }

    private static Account byName(String name) {
        for (int i = 0; i < accounts.size(); i++) {
            Account a = (Account) accounts.elementAt(i);
            if (a.name.equals(name)) {
                return a;
            }
        }
        return null;
    }
}
