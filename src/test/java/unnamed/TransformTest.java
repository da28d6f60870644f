/*
 * JUnit checks of GameCanvas's static transform helpers on fixed-point values where ONE, 65536,
 * stands for 1.0, compared with a tolerance of a few units for rounding.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.m3g.Transform;

import org.junit.Test;

public class TransformTest {
    private static final int ONE = 65536;

    @Test
    public void lookAtPlacesTheCameraAtTheEyeFacingTheTarget() {
        Transform t = new Transform();
        GameCanvas.lookAt(t, 0, 0, 10 * ONE, 0, 0, 0);
        int[] origin = {0, 0, 0, ONE};
        GameCanvas.transformPoint(t, origin);
        assertEquals(10 * ONE, origin[2], 2);
        // Eye at the origin, target at (5,0,0): the camera's local forward (0,0,-1), a direction
        // with w 0, must come out as +x.
        GameCanvas.lookAt(t, 0, 0, 0, 5 * ONE, 0, 0);
        int[] forward = {0, 0, -ONE, 0};
        GameCanvas.transformPoint(t, forward);
        assertEquals(ONE, forward[0], 2);
        assertEquals(0, forward[2], 2);
    }

    @Test
    public void rotateTranslateAndScaleCompose() {
        Transform t = new Transform();
        GameCanvas.translateTransform(t, 2 * ONE, 0, 0);
        GameCanvas.rotateTransform(t, 90 * ONE, 0, ONE, 0);
        GameCanvas.scaleTransform(t, 2 * ONE, 2 * ONE, 2 * ONE);
        int[] p = {ONE, 0, 0, ONE};
        // Scaling is applied first, doubling (1,0,0) to (2,0,0); the 90-degree turn about y gives
        // (0,0,-2); translating by (2,0,0) gives (2,0,-2).
        GameCanvas.transformPoint(t, p);
        assertEquals(2 * ONE, p[0], 4);
        assertEquals(-2 * ONE, p[2], 4);
        Transform inverse = new Transform();
        inverse.set(t);
        inverse.invert();
        // The inverse must take (2,0,-2) back to the start point (1,0,0).
        GameCanvas.transformPoint(inverse, p);
        assertEquals(ONE, p[0], 4);
        assertEquals(0, p[2], 4);
    }
}
