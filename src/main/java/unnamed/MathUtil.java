package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The online client and value facade. This offline version is never logged in and has no
 * network: every request ends in failure (-1), there are no records, leaderboards or premium
 * features, and the value hooks return the table value unchanged. It also compresses the
 * progress record and encodes the billing record.
 */
public final class MathUtil {

    /** 0 = no request, -1 = the last request failed. */
    private static int requestState;

    private MathUtil() {
    }

    // Value hooks: the server could adjust table values; offline they pass through.

    public static int getCost(int item, int kind, int value) {
        return value;
    }

    public static int mulInt(int index, int kind, int value) {
        return value;
    }

    public static int clampInt(int index, int kind, int value) {
        return value;
    }

    public static byte clampByte(int index, byte value) {
        return value;
    }

    public static int[] scaleArr(int index, int[] values) {
        return values;
    }

    public static int[] shiftArr(int index, int[] values) {
        return values;
    }

    public static int shiftPart(int index, byte gear, int value) {
        return value;
    }

    public static int seedValue() {
        return 0;
    }

    public static byte nextByte() {
        return 0;
    }

    // Progress record.

    public static void clear() {
        requestState = 0;
    }

    public static void flush() {
    }

    /**
     * The facade's own block in the progress record: the count of results waiting to be sent.
     */
    public static void writeRecords(DataOutputStream out) throws IOException {
        out.writeInt(0);
    }

    public static void readRecords(DataInputStream in) throws IOException {
        in.readInt();
    }

    public static TextBuffer getName() {
        return null;
    }

    public static int getHeight() {
        return 0;
    }

    public static String getFlags() {
        return "";
    }

    public static int getCompletedCount() {
        return 0;
    }

    public static int getTotalCount() {
        return 0;
    }

    public static int getBits() {
        return 0;
    }

    // Online state.

    public static boolean isLoggedIn() {
        return false;
    }

    public static boolean isNetworkReady() {
        return false;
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

    public static boolean isEnabledFlag() {
        return false;
    }

    public static boolean canContinue() {
        return false;
    }

    public static boolean hasRecord() {
        return false;
    }

    public static int getRequestState() {
        return requestState;
    }

    public static int getSelection() {
        return -1;
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static String getStoreUrl() {
        return null;
    }

    // Requests: with no network each one fails at once.

    public static void login(boolean create) {
        requestState = -1;
    }

    public static void registerName(String name) {
        requestState = -1;
    }

    public static void sendCode(String code) {
        requestState = -1;
    }

    public static void requestSync() {
        requestState = -1;
    }

    public static void fetchBoard(int board) {
        requestState = -1;
    }

    public static void fetchRecords(boolean mine) {
        requestState = -1;
    }

    public static void submitChoice(int choice) {
        requestState = -1;
    }

    public static void confirm() {
    }

    public static void decline() {
    }

    public static void clearPending() {
    }

    public static void acceptEntry(int row) {
    }

    public static void declineEntry(int row) {
    }

    // Leaderboards, challenges and lottery: all empty.

    public static int getRecordCount() {
        return 0;
    }

    public static int getItemCount() {
        return 0;
    }

    public static int getUnlockedCount() {
        return 0;
    }

    public static int getRemaining() {
        return 0;
    }

    public static int getStatus(int row) {
        return 0;
    }

    public static int getClockFlag(int slot) {
        return 0;
    }

    public static int getCarType() {
        return 0;
    }

    public static int getSelectedCar() {
        return 0;
    }

    public static int getStageIndex() {
        return 0;
    }

    public static int getIndex() {
        return -1;
    }

    public static int getSlotIndex() {
        return -1;
    }

    public static int getEntryRank(int row) {
        return row + 1;
    }

    public static String getEntryName(int row) {
        return "";
    }

    public static String getEntryScore(int row) {
        return "";
    }

    public static String[] getRow(int row) {
        return new String[]{"", ""};
    }

    public static String getTitle() {
        return "";
    }

    public static String getItemName(int index) {
        return "";
    }

    public static String getItemDesc(int index) {
        return "";
    }

    public static String getLabelText() {
        return "";
    }

    public static String getExtraText() {
        return "";
    }

    public static String getSummaryText() {
        return "";
    }

    public static String getLastName() {
        return "";
    }

    public static String getPlayerName() {
        return "";
    }

    public static String getSlotValue() {
        return "";
    }

    // Record codecs.

    /**
     * Reversible masking of the billing record; decode is the same operation.
     */
    public static byte[] encode(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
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
        byte[] out = new byte[4 + n + n / 128 + 1];
        out[0] = (byte) (n >> 24);
        out[1] = (byte) (n >> 16);
        out[2] = (byte) (n >> 8);
        out[3] = (byte) n;
        int o = 4;
        int[] head = new int[4096];
        for (int i = 0; i < head.length; i++) {
            head[i] = -1;
        }
        int literals = 0;
        int i = 0;
        while (i < n) {
            int length = 0;
            int distance = 0;
            if (i + 2 < n) {
                int h = ((data[i] & 0xff) << 4 ^ (data[i + 1] & 0xff) << 2 ^ data[i + 2] & 0xff) & 4095;
                int candidate = head[h];
                head[h] = i;
                if (candidate >= 0 && i - candidate <= 65535) {
                    while (length < 130 && i + length < n && data[candidate + length] == data[i + length]) {
                        length++;
                    }
                    distance = i - candidate;
                }
            }
            if (length >= 4) {
                literals = 0;
                out[o++] = (byte) (128 | length - 3);
                out[o++] = (byte) (distance >> 8);
                out[o++] = (byte) distance;
                i += length;
            } else {
                if (literals == 0 || literals == 128) {
                    literals = 0;
                    out[o++] = 0;
                }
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
        while (o < n) {
            int c = data[i++] & 0xff;
            if (c < 128) {
                System.arraycopy(data, i, out, o, c + 1);
                i += c + 1;
                o += c + 1;
            } else {
                int from = o - ((data[i] & 0xff) << 8 | data[i + 1] & 0xff);
                i += 2;
                for (int k = (c & 127) + 3; k > 0; k--) {
                    out[o++] = out[from++];
                }
            }
        }
        return out;
    }
}
