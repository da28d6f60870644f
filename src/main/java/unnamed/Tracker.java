/*
 * Tests whether two four-vertex shapes overlap in the X-Z plane, with the Y component ignored. For
 * each edge of either shape, intersects builds the edge's perpendicular and passes it, with the
 * edge's end vertex and the other shape's vertices, to Geometry.classify. A result of 1 for any
 * edge returns false; otherwise it returns true. Both scratch arrays are static, so every call and
 * instance shares them.
 */
package unnamed;

final class Tracker {

    private static int[] scratchA = new int[2];

    private static int[] scratchB = new int[2];

    private int vertices[][] = new int[4][3];

    public Tracker() {
    }

    /**
     * Copies the first three components of value into vertex index, which must be 0 to 3.
     */
    public final void setVertex(int index, int value[]) {
        for (int row = index, j = 0; j < 3; j++) {
            this.vertices[row][j] = value[j];
        }
    }

    public static boolean intersects(Tracker a, Tracker b) {
        int[] temp = Tracker.scratchA;
        int[] normal = Tracker.scratchB;
        int[][] vertices = a.vertices;
        int[][] otherVertices = b.vertices;
        // prev starts at the last vertex, so the first edge runs from vertex 3 to vertex 0 and the
        // shape is closed.
        for (int i = 0, prev = vertices.length - 1; i < vertices.length; prev = i++) {
            int[] v = vertices[i];
            int[] u = vertices[prev];
            temp[0] = v[0] - u[0];
            // The Z difference fills the second slot, so the test works on (x, z) pairs.
            temp[1] = v[2] - u[2];
            Geometry.perpendicular(temp, normal);
            temp[0] = v[0];
            temp[1] = v[2];
            if (Geometry.classify(otherVertices, normal, temp) == 1) {
                return false;
            }
        }
        // The same test runs with the second shape's edges against the first shape's vertices.
        for (int i = 0, prev = otherVertices.length - 1; i < otherVertices.length; prev = i++) {
            int[] v = otherVertices[i];
            int[] u = otherVertices[prev];
            temp[0] = v[0] - u[0];
            temp[1] = v[2] - u[2];
            Geometry.perpendicular(temp, normal);
            temp[0] = v[0];
            temp[1] = v[2];
            if (Geometry.classify(vertices, normal, temp) == 1) {
                return false;
            }
        }
        return true;
    }
}
