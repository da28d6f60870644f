// Stand-in for the device billing service: nothing is ever paid, and every purchase or code check fails.
package unnamed;

/**
 * getPurchaseState: 0 = nothing pending, -1 = the last purchase, cancel or code check failed.
 */
public final class BillingStore {

    private static boolean paid;

    private static int state;

    private BillingStore() {
    }

    public static boolean isPaid() {
        return paid;
    }

    public static boolean isActive() {
        return paid;
    }

    public static int getPurchaseState() {
        return state;
    }

    public static void begin() {
        state = -1;
    }

    public static void cancel() {
        state = -1;
    }

    public static void checkCode(String code) {
        state = -1;
    }

    public static void cancelCheck() {
        state = 0;
    }

    public static void setCode(String code) {
        state = -1;
    }

    public static void finish() {
        state = 0;
    }

    public static String getUrl() {
        return null;
    }
}
