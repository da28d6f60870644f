package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The block saved after the progress record: a format version and how often progress was saved.
 */
public final class Stats {

    private static final int VERSION = 1;

    /**
     * Counts saves since init or the last read.
     */
    private static int saveCount;

    private Stats() {
    }

    public static void init() {
        saveCount = 0;
    }

    /**
     * A different version fails the read, and the caller then starts a new game.
     */
    public static void read(DataInputStream in) throws IOException {
        if (in.readInt() != VERSION) {
            throw new IOException("stats version");
        }
        saveCount = in.readInt();
    }

    public static void write(DataOutputStream out) throws IOException {
        out.writeInt(VERSION);
        // Incremented before writing, so the stored count includes this save. Example: after
        // reading 4, the next write stores 5.
        out.writeInt(++saveCount);
    }
}
