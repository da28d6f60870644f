// Stand-in for the JSR-184 class PolygonMode (renderer not rebuilt).
package javax.microedition.m3g;

/**
 * Keeps only winding and perspective correction; JSR-184 PolygonMode also has culling, shading and
 * lighting settings.
 */
public class PolygonMode extends Object3D {

    public static final int WINDING_CCW = 168;

    public static final int WINDING_CW = 169;

    private int winding = WINDING_CCW;

    private boolean perspectiveCorrection;

    public PolygonMode() {
    }

    public void setWinding(int mode) {
        if (mode != WINDING_CCW && mode != WINDING_CW) {
            throw new IllegalArgumentException();
        }
        winding = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }

    Object3D newInstance() {
        return new PolygonMode();
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((PolygonMode) copy).winding = winding;
        ((PolygonMode) copy).perspectiveCorrection = perspectiveCorrection;
    }
}
