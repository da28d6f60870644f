/*
 * Pins FixedMath's 16.16 fixed-point arithmetic, where 1.0 is 1 << 16 = 65536: products and
 * quotients, a fraction clamped to the range [0, 65536], sign, angle wrapping, float conversion
 * and a point circling a centre.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedMathTest {
    @Test
    public void productsAndQuotientsIn16Dot16() {
        // 1.5 × 2.0: 98304 × 131072 scaled back by 65536 gives 196608, which is 3.0; the second
        // line checks that the sign carries through.
        assertEquals(3 << 16, FixedMath.mul(3 << 15, 2 << 16));
        assertEquals(-(3 << 16), FixedMath.mul(-(3 << 15), 2 << 16));
        assertEquals(3 << 15, FixedMath.div(3 << 16, 2 << 16));
        // 240 / 320 = 0.75, and 0.75 × 65536 = 49152.
        assertEquals(49152, FixedMath.div(240 << 16, 320 << 16));
    }

    @Test
    public void fractionIsClampedToTheSpan() {
        assertEquals(0, FixedMath.fraction(0, 400, -5));
        // 200 in a span of 0 to 400 is half of it, 32768; below and above the span the result
        // clamps to 0 and 65536.
        assertEquals(32768, FixedMath.fraction(0, 400, 200));
        assertEquals(65536, FixedMath.fraction(0, 400, 999));
    }

    @Test
    public void signWrapAndConversions() {
        assertEquals(-1, FixedMath.sign(-7));
        assertEquals(0, FixedMath.sign(0));
        assertEquals(1, FixedMath.sign(9));
        // wrap(-1) gives the top of the range, so adding 1 gives one full turn.
        int turn = FixedMath.wrap(-1) + 1;
        assertEquals(5, FixedMath.wrap(5 + turn));
        // Adding one turn or taking away three both wrap back to 5.
        assertEquals(5, FixedMath.wrap(5 - 3 * turn));
        assertEquals(98304, FixedMath.toFixed(FixedMath.toFloat(98304)));
        assertEquals(1.5F, FixedMath.toFloat(98304), 0F);
    }

    @Test
    public void swayOrbitsTheCentre() {
        int[] a = new int[2];
        int[] b = new int[2];
        FixedMath.sway(10 << 16, 0, a, 0);
        // The second point is a third of a turn further on.
        FixedMath.sway(10 << 16, 0, b, (FixedMath.wrap(-1) + 1) / 3);
        // Squares of values near 10 << 16 = 655360 reach about 4.3e11, more than an int can hold,
        // so they are computed in long.
        long ra = (long) a[0] * a[0] + (long) a[1] * a[1];
        long rb = (long) b[0] * b[0] + (long) b[1] * b[1];
        // Equal squared radii within 1% put both points on the same circle.
        assertEquals(1.0, (double) ra / rb, 0.01);
    }
}
