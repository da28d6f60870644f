package unnamed;

/**
 * Reusable int arrays for formatting arguments. obtain and release must be paired, like a stack;
 * an array stays valid until its release.
 */
public final class IntPool {

    private static final IntPool instance = new IntPool();

    private final int[][] arrays = new int[4][];

    private int depth;

    private IntPool() {
    }

    public static IntPool getInstance() {
        return instance;
    }

    /**
     * Returns an array of exactly n ints; its contents are left over from earlier use.
     */
    public int[] obtain(int n) {
        // Past the four kept levels a fresh array is handed out, yet depth still rises so the
        // matching release stays paired.
        if (depth >= arrays.length) {
            depth++;
            return new int[n];
        }
        int[] array = arrays[depth];
        // A different size replaces the kept array at this level.
        if (array == null || array.length != n) {
            array = new int[n];
            arrays[depth] = array;
        }
        depth++;
        return array;
    }

    public void release() {
        if (depth > 0) {
            depth--;
        }
    }
}
