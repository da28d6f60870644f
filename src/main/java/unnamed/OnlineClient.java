package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

/**
 * The online client and value facade. Requests go to the game's server (OnlineService) and end
 * on a later poll of getRequestState: 1 while running, 2 done, 9 done with a message
 * (getMessage), -1 not sent (not signed in), -2 refused (the reason in getMessage), -5 no
 * service. It keeps the answers: account, rankings, top list, challenge, notices, the lottery
 * draw, and the table values the service sets (the value hooks return the table value unless
 * the service sent another). It also compresses the progress record and encodes the billing
 * record.
 */
public final class OnlineClient {

    private static final int LOGIN = 0;
    private static final int REGISTER = 1;
    private static final int CODE = 2;
    private static final int BOARD = 3;
    private static final int CHALLENGE = 4;
    private static final int SYNC = 5;
    private static final int ADD = 6;
    private static final int REMOVE = 7;
    private static final int LOTTERY = 8;

    /** This installation, as the service knows it. */
    private static final String client = Long.toString(System.currentTimeMillis(), 36)
            + Integer.toString(new Random().nextInt() & 0xffff, 36);

    private static int requestState;
    private static int request;
    private static int requestArg;
    private static String requestText;
    private static int polls;

    private static String account;
    private static String message = "";
    private static int selection = -1;
    private static String incoming;
    private static Hashtable overrides = new Hashtable();

    private static int boardKind;
    private static String[][] board = new String[0][];
    private static String[][] top = new String[0][];
    private static int place = -1;
    private static int points;
    private static String leadersTitle = "";
    private static String[][] leaders = new String[0][];
    private static int completed;
    private static int total;

    /** Challenge: event, attempts left, end time, time limit (s), status byte. */
    private static boolean hasChallenge;
    private static int challengeEvent;
    private static int attempts;
    private static long challengeEnd;
    private static int timeLimit;
    private static byte challengeStatus;
    /** Challenge attempts whose results were not sent yet. */
    private static int pendingResults;

    /** The last lottery draw: 1 for the winning box, and the prize won (empty for none). */
    private static int[] boxes = new int[3];
    private static String prize = "";

    private OnlineClient() {
    }

    // Value hooks: the table value unless the service sent another.

    private static Object sent(String key) {
        // With no values sent, every hook returns its table value.
        return overrides.isEmpty() ? null : overrides.get(key);
    }

    private static int sentInt(String key, int value) {
        Object sent = sent(key);
        // A sent value of another type is ignored.
        return sent instanceof Integer ? ((Integer) sent).intValue() : value;
    }

    private static int[] sentInts(String key, int[] values) {
        Object sent = sent(key);
        return sent instanceof int[] ? (int[]) sent : values;
    }

    public static int getCost(int item, int kind, int value) {
        return sentInt("cost/" + item + "/" + kind, value);
    }

    public static int getCarValue(int index, int kind, int value) {
        return sentInt("car/" + index + "/" + kind, value);
    }

    public static int getEventValue(int index, int kind, int value) {
        return sentInt("event/" + index + "/" + kind, value);
    }

    public static byte getGearCount(int index, byte value) {
        // The sent value is cut to its low byte.
        return (byte) sentInt("gears/" + index, value);
    }

    public static int[] getGearOffsets(int index, int[] values) {
        return sentInts("offsets/" + index, values);
    }

    public static int[] getGearSpeeds(int index, int[] values) {
        return sentInts("speeds/" + index, values);
    }

    public static int getGearSpeed(int index, byte gear, int value) {
        return sentInt("speed/" + index + "/" + gear, value);
    }

    /** The challenge race's time limit (s). */
    public static int getChallengeTimeLimit() {
        return timeLimit;
    }

    /** The challenge race's status byte. */
    public static byte getChallengeStatus() {
        return challengeStatus;
    }

    // Progress record.

    /** A new career: no request, no challenge results to send, the challenge fetched again. */
    public static void clear() {
        requestState = 0;
        pendingResults = 0;
        hasChallenge = false;
    }

    public static void flush() {
    }

    /**
     * The facade's own block in the progress record: the count of results waiting to be sent.
     */
    public static void writeRecords(DataOutputStream out) throws IOException {
        out.writeInt(pendingResults);
    }

    public static void readRecords(DataInputStream in) throws IOException {
        // Must read exactly what writeRecords wrote: one int.
        pendingResults = in.readInt();
    }

    /** The signed-in name, null when not signed in. */
    public static TextBuffer getName() {
        return account == null ? null : new TextBuffer(account);
    }

    public static int getHeight() {
        return 0;
    }

    public static String getFlags() {
        return "";
    }

    /** Events with a medal in the progress the service holds. */
    public static int getCompletedCount() {
        return completed;
    }

    public static int getTotalCount() {
        return total;
    }

    // Online state.

    public static boolean isLoggedIn() {
        return account != null;
    }

    /** A player asked to be a friend; confirm and decline answer them. */
    public static boolean hasFriendRequest() {
        return incoming != null;
    }

    public static boolean isPremium() {
        return false;
    }

    public static boolean hasPremium() {
        return false;
    }

    public static boolean hasTrial() {
        return false;
    }

    public static boolean isLocked() {
        return false;
    }

    public static boolean isAltLayout() {
        return false;
    }

    /** The top list has arrived. */
    public static boolean hasTopList() {
        return top.length > 0;
    }

    public static boolean canContinue() {
        return false;
    }

    /** This week's challenge has arrived. */
    public static boolean hasChallenge() {
        return hasChallenge;
    }

    /** A running request is answered on the poll after the first. */
    public static int getRequestState() {
        // The first poll after send reports 1; the second runs the whole request synchronously, so
        // that poll blocks until the service answers.
        if (requestState == 1 && ++polls > 1) {
            requestState = perform();
        }
        return requestState;
    }

    /** A player's answer to a friend request sent from here: 0 accepted, 1 declined; read once. */
    public static int getSelection() {
        int answer = selection;
        selection = -1;
        return answer;
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static String getStoreUrl() {
        return null;
    }

    // Requests.

    private static void send(int kind, int arg, String text) {
        request = kind;
        requestArg = arg;
        requestText = text;
        // Restarting the count means each request shows as running for one poll; a new send
        // replaces a request not yet performed.
        polls = 0;
        requestState = 1;
    }

    /**
     * Signs in with the profile name; create also takes it as the account's new name. A refused
     * name is dropped, so the name entry comes again.
     */
    public static void login(boolean create) {
        send(LOGIN, create ? 1 : 0, GameCanvas.getProfileName().toString());
    }

    /** Asks for a new name; the service answers with the code that confirms it. */
    public static void registerName(String name) {
        send(REGISTER, 0, name);
    }

    public static void sendCode(String code) {
        send(CODE, 0, code);
    }

    /** Merges the progress the service holds into the game's and sends the result back. */
    public static void requestSync() {
        send(SYNC, 0, null);
    }

    /** Ranking 3 (all players), 2 (friends), 0 the default. */
    public static void fetchBoard(int board) {
        send(BOARD, board, null);
    }

    /** This week's challenge; mine starts an attempt. */
    public static void fetchRecords(boolean mine) {
        send(CHALLENGE, mine ? 1 : 0, null);
    }

    /** Opens lottery box choice (0-2); the service draws the winning box. */
    public static void submitChoice(int choice) {
        send(LOTTERY, choice, null);
    }

    /** Accepts the friend request hasFriendRequest announced. */
    public static void confirm() {
        if (incoming != null) {
            // Called on the service directly, outside the request state; its answer is not kept.
            OnlineService.addFriend(client, incoming);
            incoming = null;
        }
    }

    public static void decline() {
        if (incoming != null) {
            OnlineService.removeFriend(client, incoming);
            incoming = null;
        }
    }

    public static void clearPending() {
    }

    /** Asks the row's player to be a friend, or accepts their request. */
    public static void acceptEntry(int row) {
        send(ADD, 0, getEntryName(row));
    }

    /** Declines the row's player's request, or ends the friendship. */
    public static void declineEntry(int row) {
        send(REMOVE, 0, getEntryName(row));
    }

    private static int perform() {
        try {
            // Only login runs signed out; anything else ends at -1 with an empty message.
            if (request != LOGIN && account == null) {
                message = "";
                return -1;
            }
            OnlineService.Answer answer;
            // Reads as SYNC or (not login and results waiting): any request but login first
            // uploads waiting challenge results. A failed upload is returned in place of the
            // request, which is then not sent.
            if (request == SYNC || request != LOGIN && pendingResults > 0) {
                answer = sync();
                if (answer.state == 2) {
                    // Cleared only when the upload succeeds, so the results go again with the next
                    // request.
                    pendingResults = 0;
                }
                if (request == SYNC || answer.state != 2) {
                    return take(answer);
                }
            }
            switch (request) {
            case LOGIN:
                answer = OnlineService.login(client, requestText, requestArg == 1);
                if (answer.state == OnlineService.REFUSED) {
                    // Clearing the profile name makes the name entry come again.
                    GameCanvas.setProfileName(new TextBuffer());
                }
                break;
            case REGISTER:
                answer = OnlineService.registerName(client, requestText);
                break;
            case CODE:
                answer = OnlineService.sendCode(client, requestText);
                if (answer.state == 2) {
                    GameCanvas.setProfileName(new TextBuffer(answer.name));
                }
                break;
            case BOARD:
                answer = OnlineService.board(client, requestArg);
                if (answer.state == 2) {
                    board = answer.rows;
                    boardKind = answer.values[0];
                }
                break;
            case CHALLENGE:
                answer = OnlineService.challenge(client, requestArg == 1);
                if (answer.state == 2) {
                    int[] v = answer.values;
                    hasChallenge = true;
                    challengeEvent = v[0];
                    attempts = v[1];
                    // v[2] is seconds from now; 1000L keeps the product in long, since an int
                    // would overflow past about 24.8 days.
                    challengeEnd = currentTime() + v[2] * 1000L;
                    timeLimit = v[3];
                    challengeStatus = (byte) v[4];
                    // Starting an attempt (arg 1) counts one more result waiting to be sent.
                    pendingResults += requestArg;
                }
                break;
            case LOTTERY:
                answer = OnlineService.lottery(client, requestArg);
                if (answer.state == 2) {
                    boxes = answer.values;
                    prize = answer.prize;
                }
                break;
            case ADD:
                answer = OnlineService.addFriend(client, requestText);
                break;
            default:
                answer = OnlineService.removeFriend(client, requestText);
                break;
            }
            return take(answer);
        } catch (Exception e) {
            message = "";
            return -1;
        }
    }

    /** Merges the stored progress into the game's, then stores the merged progress. */
    private static OnlineService.Answer sync() {
        OnlineService.Answer answer = OnlineService.records(client);
        if (answer.state != 2) {
            return answer;
        }
        GameCanvas canvas = GameCanvas.getInstance();
        // No stored progress skips the read and uploads the game's own.
        if (answer.data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(answer.data));
            // Read in the order written below: records, then extra.
            canvas.readRecords(in);
            canvas.readExtra(in);
            // Saved before the upload, so what was read is kept even if the store fails.
            canvas.saveProgressNow();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        canvas.writeRecords(out);
        canvas.writeExtra(out);
        // The store's answer, not the fetch's, is what sync reports.
        return OnlineService.store(client, bytes.toByteArray());
    }

    /** Keeps what every answer carries and gives its state. */
    private static int take(OnlineService.Answer answer) {
        // Taken from every answer, failures included.
        message = answer.text;
        if (answer.state == OnlineService.UNREACHABLE) {
            // An unreachable service signs out, so later requests end at -1 until login.
            account = null;
        }
        // Only states 2 and 9 update the kept answers; overrides are replaced whole.
        if (answer.state == 2 || answer.state == 9) {
            account = answer.name;
            // A negative reply leaves an unread answer in place for getSelection.
            if (answer.reply >= 0) {
                selection = answer.reply;
            }
            incoming = answer.incoming;
            top = answer.top;
            place = answer.place;
            points = answer.points;
            completed = answer.completed;
            total = answer.total;
            leadersTitle = answer.title;
            leaders = answer.leaders;
            overrides = answer.overrides;
        }
        return answer.state;
    }

    // Rankings and challenge.

    /** Challenge attempts left. */
    public static int getAttemptsLeft() {
        return hasChallenge ? attempts : 0;
    }

    /** Rows of the last ranking. */
    public static int getBoardSize() {
        return board.length;
    }

    /** Rows of the top list. */
    public static int getTopListSize() {
        return top.length;
    }

    /** Seconds until the challenge ends. */
    public static int getRemaining() {
        long left = challengeEnd - currentTime();
        // Rounds down; 0 once the end has passed or before any challenge.
        return left > 0 ? (int) (left / 1000) : 0;
    }

    /** The row's player: 0 a friend, 1 asks to be one, 2 anyone else. */
    public static int getFriendStatus(int row) {
        // Column 3 holds the status as text; a row outside the ranking counts as anyone else.
        return row >= 0 && row < board.length ? Integer.parseInt(board[row][3]) : 2;
    }

    /** 1 when lottery box slot won the last draw. */
    public static int getBoxFlag(int slot) {
        // slot must lie within the last draw's values; before any draw there are three zeros.
        return boxes[slot];
    }

    /** The kind of the last ranking (2 friends, 3 all players). */
    public static int getBoardKind() {
        return boardKind;
    }

    /** The challenge's event. */
    public static int getChallengeEvent() {
        return challengeEvent;
    }

    /** The challenge event's type. */
    public static int getChallengeType() {
        // -1 before a challenge has arrived.
        return hasChallenge ? GameCanvas.getInstance().vehicleClass(challengeEvent) : -1;
    }

    /** The player's place in the top list, -1 when not signed in. */
    public static int getTopPlace() {
        return account == null ? -1 : place;
    }

    public static int getEntryRank(int row) {
        return Integer.parseInt(board[row][0]);
    }

    public static String getEntryName(int row) {
        return row >= 0 && row < board.length ? board[row][1] : "";
    }

    public static String getEntryScore(int row) {
        return board[row][2];
    }

    /** A top-list row: "place. name" and points. */
    public static String[] getTopRow(int row) {
        if (row < top.length) {
            // The int sum comes before the text: row 0 gives "1. " and the name.
            return new String[]{row + 1 + ". " + top[row][0], top[row][1]};
        }
        return new String[]{"", ""};
    }

    /** The challenge leaders' heading, names and results. */
    public static String getLeadersTitle() {
        return leadersTitle;
    }

    public static String getLeaderName(int index) {
        return index < leaders.length ? leaders[index][0] : "";
    }

    public static String getLeaderResult(int index) {
        return index < leaders.length ? leaders[index][1] : "";
    }

    /** The player's points. */
    public static String getPoints() {
        return Integer.toString(points);
    }

    /** The service's message with the last answer. */
    public static String getMessage() {
        return message;
    }

    /** Events with a medal / events, as the service holds them. */
    public static String getSummaryText() {
        return completed + "/" + total;
    }

    /** The prize of the last lottery draw, empty for none. */
    public static String getPrize() {
        return prize;
    }

    public static String getPlayerName() {
        return account == null ? "" : account;
    }

    // Record codecs.

    /**
     * Reversible masking of the billing record; decode is the same operation.
     */
    public static byte[] encode(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // i * 31 keeps only its low 8 bits in the byte; XOR with the same key twice restores
            // the input, e.g. at i = 1 the key is 0x5a ^ 31 = 0x45.
            out[i] = (byte) (data[i] ^ 0x5a ^ i * 31);
        }
        return out;
    }

    public static byte[] decode(byte[] data) {
        return encode(data);
    }

    /**
     * LZ77: a 4-byte length, then tokens. A control byte c below 128 is followed by c + 1
     * literal bytes; otherwise (c & 127) + 3 bytes (at least 4 when written) are copied from a 2-byte distance back.
     */
    public static byte[] deflate(byte[] data) {
        int n = data.length;
        // Worst case is all literals, one control byte per 128: 300 bytes need at most 4 + 300 + 2
        // + 1 = 307. A match writes 3 bytes for at least 4, which pays for the control byte it
        // costs by breaking a run.
        byte[] out = new byte[4 + n + n / 128 + 1];
        // Length stored big-endian, as inflate reads it.
        out[0] = (byte) (n >> 24);
        out[1] = (byte) (n >> 16);
        out[2] = (byte) (n >> 8);
        out[3] = (byte) n;
        int o = 4;
        // One slot per 12-bit hash of three bytes, holding only the latest position; -1 means
        // empty.
        int[] head = new int[4096];
        for (int i = 0; i < head.length; i++) {
            head[i] = -1;
        }
        int literals = 0;
        int i = 0;
        while (i < n) {
            int length = 0;
            int distance = 0;
            // The hash needs three bytes, so the last two always go out as literals.
            if (i + 2 < n) {
                int h = ((data[i] & 0xff) << 4 ^ (data[i + 1] & 0xff) << 2 ^ data[i + 2] & 0xff) & 4095;
                int candidate = head[h];
                head[h] = i;
                // The distance must fit the token's two bytes.
                if (candidate >= 0 && i - candidate <= 65535) {
                    // Capped at 130 so length - 3 fits the 7 bits left in the control byte. The
                    // bytes themselves are compared, so a hash collision only gives a short match;
                    // the match may run past i, giving an overlapping copy.
                    while (length < 130 && i + length < n && data[candidate + length] == data[i + length]) {
                        length++;
                    }
                    distance = i - candidate;
                }
            }
            // A match token costs 3 bytes, so shorter matches go out as literals. Positions inside
            // a taken match are not hashed.
            if (length >= 4) {
                // The next literal then opens a new run.
                literals = 0;
                out[o++] = (byte) (128 | length - 3);
                out[o++] = (byte) (distance >> 8);
                out[o++] = (byte) distance;
                i += length;
            } else {
                // A run holds at most 128 literals, control value 127; the next literal opens
                // another.
                if (literals == 0 || literals == 128) {
                    literals = 0;
                    out[o++] = 0;
                }
                // The run's control byte sits before its literals and holds count - 1: after three
                // literals it reads 2.
                out[o - literals - 1] = (byte) literals;
                out[o++] = data[i++];
                literals++;
            }
        }
        byte[] result = new byte[o];
        System.arraycopy(out, 0, result, 0, o);
        return result;
    }

    public static byte[] inflate(byte[] data) {
        int n = (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | data[3] & 0xff;
        byte[] out = new byte[n];
        int o = 0;
        int i = 4;
        // Stops once the stored length is produced.
        while (o < n) {
            int c = data[i++] & 0xff;
            if (c < 128) {
                System.arraycopy(data, i, out, o, c + 1);
                i += c + 1;
                o += c + 1;
            } else {
                // The distance counts back from the current output position.
                int from = o - ((data[i] & 0xff) << 8 | data[i + 1] & 0xff);
                i += 2;
                // Byte by byte on purpose: with a distance shorter than the length the copy reads
                // bytes it just wrote, e.g. distance 1 and length 5 repeat one byte five times.
                for (int k = (c & 127) + 3; k > 0; k--) {
                    out[o++] = out[from++];
                }
            }
        }
        return out;
    }
}
