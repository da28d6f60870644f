package unnamed;

/**
 * 16.16 fixed-point helpers: 65536 is 1.0.
 */
public final class FixedMath {

    /** 2 pi in 16.16, the period of sway phases. */
    private static final int TWO_PI = 411775;

    private FixedMath() {
    }

    public static int mul(int a, int b) {
        // The product is taken in long so it cannot overflow an int. For example, mul(0x18000,
        // 0x20000) is 1.5 * 2, which gives 0x30000 (3.0).
        return (int) ((long) a * b >> 16);
    }

    public static int div(int a, int b) {
        // The numerator is shifted in long. A b of 0 throws ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    /**
     * Where t lies between from and to, clamped to 0..65536.
     */
    public static int fraction(int from, int to, int t) {
        // An empty range counts as reached, which avoids dividing by zero.
        if (to == from || t >= to) {
            return 65536;
        }
        if (t <= from) {
            return 0;
        }
        return div(t - from, to - from);
    }

    public static int sign(int value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    /**
     * Wraps a phase in radians (16.16) into 0..2 pi.
     */
    public static int wrap(int phase) {
        // Java's % keeps the sign of the dividend, so a negative remainder is moved up by one
        // period.
        phase %= TWO_PI;
        return phase < 0 ? phase + TWO_PI : phase;
    }

    /**
     * Turns the point (x, z) about the vertical axis through the origin by phase radians (16.16)
     * and stores the result in out[0], out[1]: the camera orbits the car.
     */
    public static void sway(int x, int z, int[] out, int phase) {
        double angle = phase / 65536.0;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // The casts truncate toward zero.
        out[0] = (int) (x * cos - z * sin);
        out[1] = (int) (x * sin + z * cos);
    }

    public static float toFloat(int value) {
        return value / 65536.0f;
    }

    public static int toFixed(float value) {
        return (int) (value * 65536.0f);
    }

    /**
     * Formats with one decimal, e.g. 0x00018000 (1.5) gives "1.5".
     */
    public static TextBuffer toText(int value) {
        StringBuffer text = new StringBuffer();
        // The sign is taken off first so negative values round the same way as positive ones.
        if (value < 0) {
            text.append('-');
            value = -value;
        }
        // This rounds to the nearest tenth. For example, 0x18000 gives (98304 * 10 + 32768) >> 16
        // = 15 tenths, printed as "1.5".
        int tenths = (int) (((long) value * 10 + 32768) >> 16);
        return new TextBuffer(text.append(tenths / 10).append('.').append(tenths % 10).toString());
    }
}
