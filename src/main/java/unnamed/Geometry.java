package unnamed;

/**
 * 2D helpers on the XZ plane for Tracker's separating-axis test. Quads must be convex and wound
 * counter-clockwise in (x, z), that is with a positive sum of x[i] * z[i+1] - x[i+1] * z[i];
 * perpendicular then gives each edge's outward normal.
 */
public final class Geometry {

    private Geometry() {
    }

    /**
     * out = in turned a quarter turn clockwise: (x, z) gives (z, -x).
     */
    public static void perpendicular(int[] in, int[] out) {
        // x is saved first so in and out may be the same array.
        int x = in[0];
        out[0] = in[1];
        out[1] = -x;
    }

    /**
     * Classifies the quad's vertices (x = [0], z = [2]) against the line through point (x, z)
     * with normal axis: 1 if all lie strictly on the normal's side, -1 if all lie strictly on the
     * other side, 0 if the line touches or crosses the quad.
     */
    public static int classify(int[][] quad, int[] axis, int[] point) {
        int front = 0;
        int back = 0;
        for (int i = 0; i < quad.length; i++) {
            // The products are taken in long to avoid int overflow. The point holds (x, z) in [0]
            // and [1], while a vertex holds z in [2].
            long d = (long) (quad[i][0] - point[0]) * axis[0] + (long) (quad[i][2] - point[1]) * axis[1];
            if (d > 0) {
                front++;
            } else if (d < 0) {
                back++;
            }
        }
        if (front == quad.length) {
            return 1;
        }
        // An empty quad counts as fully in front: front and length are both 0.
        return back == quad.length ? -1 : 0;
    }
}
