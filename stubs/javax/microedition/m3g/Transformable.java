// Stand-in for the JSR-184 class Transformable (renderer not rebuilt).
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    private float tx, ty, tz;

    private float sx = 1.0f, sy = 1.0f, sz = 1.0f;

    private float angle, ax, ay, az;

    private final Transform matrix = new Transform();

    Transformable() {
    }

    public void setTranslation(float x, float y, float z) {
        tx = x;
        ty = y;
        tz = z;
    }

    public void getTranslation(float[] xyz) {
        if (xyz.length < 3) {
            throw new IllegalArgumentException();
        }
        xyz[0] = tx;
        xyz[1] = ty;
        xyz[2] = tz;
    }

    /**
     * The axis is stored normalized; it may be zero only when the angle is.
     */
    public void setOrientation(float angle, float x, float y, float z) {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        if (length == 0.0f && angle != 0.0f) {
            throw new IllegalArgumentException();
        }
        if (length != 0.0f) {
            x /= length;
            y /= length;
            z /= length;
        }
        this.angle = angle;
        ax = x;
        ay = y;
        az = z;
    }

    /** Fills angleAxis with [angle, ax, ay, az]. */
    public void getOrientation(float[] angleAxis) {
        if (angleAxis.length < 4) {
            throw new IllegalArgumentException();
        }
        angleAxis[0] = angle;
        angleAxis[1] = ax;
        angleAxis[2] = ay;
        angleAxis[3] = az;
    }

    public void setScale(float x, float y, float z) {
        sx = x;
        sy = y;
        sz = z;
    }

    public void getScale(float[] xyz) {
        if (xyz.length < 3) {
            throw new IllegalArgumentException();
        }
        xyz[0] = sx;
        xyz[1] = sy;
        xyz[2] = sz;
    }

    /** Sets the general matrix component M; null means identity. */
    public void setTransform(Transform transform) {
        // Nothing checks the bottom row here. In M3G, a Node given a matrix whose bottom row is
        // not 0 0 0 1 throws IllegalArgumentException.
        if (transform == null) {
            matrix.setIdentity();
        } else {
            matrix.set(transform);
        }
    }

    /** Sets result to the composite T R S M of this object. */
    void getComposite(Transform result) {
        result.setIdentity();
        result.postTranslate(tx, ty, tz);
        if (angle != 0.0f) {
            result.postRotate(angle, ax, ay, az);
        }
        result.postScale(sx, sy, sz);
        result.postMultiply(matrix);
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        Transformable target = (Transformable) copy;
        target.setTranslation(tx, ty, tz);
        target.angle = angle;
        target.ax = ax;
        target.ay = ay;
        target.az = az;
        target.setScale(sx, sy, sz);
        target.matrix.set(matrix);
    }
}
