// Stand-in for the JSR-184 class Transform (renderer not rebuilt).
package javax.microedition.m3g;

/**
 * A 4x4 float matrix, row-major: element (row, col) is m[row * 4 + col]. Vectors are columns,
 * so the post* methods multiply on the right.
 */
public class Transform {

    /**
     * Only the general matrix operations shown here exist; JSR-184 Transform also offers
     * postRotateQuat, transpose and a transform of a VertexArray, which this stub lacks.
     */
    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    public void set(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void set(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** Throws ArithmeticException, leaving the matrix unchanged, if it is singular. */
    public void invert() {
        float[] a = new float[16];
        float[] r = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        for (int i = 0; i < 16; i += 5) {
            r[i] = 1.0f;
        }
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int row = col + 1; row < 4; row++) {
                if (Math.abs(a[row * 4 + col]) > Math.abs(a[pivot * 4 + col])) {
                    pivot = row;
                }
            }
            if (a[pivot * 4 + col] == 0.0f) {
                throw new ArithmeticException();
            }
            swapRows(a, pivot, col);
            swapRows(r, pivot, col);
            float scale = 1.0f / a[col * 4 + col];
            for (int i = 0; i < 4; i++) {
                a[col * 4 + i] *= scale;
                r[col * 4 + i] *= scale;
            }
            for (int row = 0; row < 4; row++) {
                float factor = a[row * 4 + col];
                if (row != col && factor != 0.0f) {
                    for (int i = 0; i < 4; i++) {
                        a[row * 4 + i] -= factor * a[col * 4 + i];
                        r[row * 4 + i] -= factor * r[col * 4 + i];
                    }
                }
            }
        }
        System.arraycopy(r, 0, m, 0, 16);
    }

    public void postMultiply(Transform transform) {
        multiply(transform.m);
    }

    /** Multiplies by a rotation of angle degrees about the axis (x, y, z), counter-clockwise. */
    public void postRotate(float angle, float x, float y, float z) {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        if (length == 0.0f) {
            if (angle != 0.0f) {
                throw new IllegalArgumentException();
            }
            return;
        }
        x /= length;
        y /= length;
        z /= length;
        double radians = Math.toRadians(angle);
        float c = (float) Math.cos(radians);
        float s = (float) Math.sin(radians);
        float t = 1.0f - c;
        multiply(new float[] {
                t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0.0f,
                t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0.0f,
                t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f });
    }

    public void postScale(float sx, float sy, float sz) {
        for (int row = 0; row < 4; row++) {
            m[row * 4] *= sx;
            m[row * 4 + 1] *= sy;
            m[row * 4 + 2] *= sz;
        }
    }

    public void postTranslate(float tx, float ty, float tz) {
        for (int row = 0; row < 4; row++) {
            m[row * 4 + 3] += m[row * 4] * tx + m[row * 4 + 1] * ty + m[row * 4 + 2] * tz;
        }
    }

    /** Replaces each 4-component column vector v in vectors with this * v. */
    public void transform(float[] vectors) {
        if (vectors.length % 4 != 0) {
            throw new IllegalArgumentException();
        }
        for (int v = 0; v < vectors.length; v += 4) {
            float x = vectors[v];
            float y = vectors[v + 1];
            float z = vectors[v + 2];
            float w = vectors[v + 3];
            for (int row = 0; row < 4; row++) {
                vectors[v + row] = m[row * 4] * x + m[row * 4 + 1] * y + m[row * 4 + 2] * z + m[row * 4 + 3] * w;
            }
        }
    }

    private void multiply(float[] b) {
        float[] result = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                result[row * 4 + col] = m[row * 4] * b[col] + m[row * 4 + 1] * b[4 + col]
                        + m[row * 4 + 2] * b[8 + col] + m[row * 4 + 3] * b[12 + col];
            }
        }
        System.arraycopy(result, 0, m, 0, 16);
    }

    private static void swapRows(float[] a, int r1, int r2) {
        for (int i = 0; i < 4; i++) {
            float t = a[r1 * 4 + i];
            a[r1 * 4 + i] = a[r2 * 4 + i];
            a[r2 * 4 + i] = t;
        }
    }
}
