// Stand-in for the JSR-184 class Camera (renderer not rebuilt).
package javax.microedition.m3g;

public class Camera extends Node {

    public static final int GENERIC = 48;

    public static final int PARALLEL = 49;

    public static final int PERSPECTIVE = 50;

    private int type = GENERIC;

    private float fovy, aspect, near, far;

    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0.0f || fovy >= 180.0f || aspectRatio <= 0.0f || near <= 0.0f || far <= 0.0f
                || near == far) {
            throw new IllegalArgumentException();
        }
        set(PERSPECTIVE, fovy, aspectRatio, near, far);
    }

    /** fovy is the height of the view volume. */
    public void setParallel(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0.0f || aspectRatio <= 0.0f) {
            throw new IllegalArgumentException();
        }
        set(PARALLEL, fovy, aspectRatio, near, far);
    }

    /**
     * Fills transform (if not null) with the projection matrix of the JSR-184 Camera formulas;
     * a GENERIC camera has the identity. Returns the projection type.
     */
    public int getProjection(Transform transform) {
        if (transform != null) {
            float[] m = new float[16];
            float d = far - near;
            if (type == PERSPECTIVE) {
                float h = (float) Math.tan(Math.toRadians(fovy / 2.0f));
                m[0] = 1.0f / (aspect * h);
                m[5] = 1.0f / h;
                m[10] = -(near + far) / d;
                m[11] = -2.0f * near * far / d;
                m[14] = -1.0f;
            } else if (type == PARALLEL) {
                m[0] = 2.0f / (aspect * fovy);
                m[5] = 2.0f / fovy;
                m[10] = -2.0f / d;
                m[11] = -(near + far) / d;
                m[15] = 1.0f;
            } else {
                // This stub has no setGeneric, so a GENERIC camera always gives the identity; in
                // JSR-184, setGeneric can supply any matrix.
                m[0] = m[5] = m[10] = m[15] = 1.0f;
            }
            transform.set(m);
        }
        return type;
    }

    private void set(int type, float fovy, float aspect, float near, float far) {
        this.type = type;
        this.fovy = fovy;
        this.aspect = aspect;
        this.near = near;
        this.far = far;
    }

    Object3D newInstance() {
        return new Camera();
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((Camera) copy).set(type, fovy, aspect, near, far);
    }
}
