// Stand-in for the JSR-184 class CompositingMode (renderer not rebuilt).
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

    public static final int ALPHA = 64;

    public static final int ALPHA_ADD = 65;

    public static final int MODULATE = 66;

    public static final int REPLACE = 68;

    private int blending = REPLACE;

    /**
     * Unlike JSR-184, only blending has a getter here; threshold and depth flags are just stored
     * and copied. Color write, alpha write and depth offset are absent.
     */
    private float alphaThreshold;

    private boolean depthTest = true;

    private boolean depthWrite = true;

    public CompositingMode() {
    }

    /** ALPHA to REPLACE (64 to 68; 67 is MODULATE_X2). */
    public void setBlending(int mode) {
        if (mode < ALPHA || mode > REPLACE) {
            throw new IllegalArgumentException();
        }
        blending = mode;
    }

    public int getBlending() {
        return blending;
    }

    public void setAlphaThreshold(float threshold) {
        if (threshold < 0.0f || threshold > 1.0f) {
            throw new IllegalArgumentException();
        }
        alphaThreshold = threshold;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }

    Object3D newInstance() {
        return new CompositingMode();
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        CompositingMode target = (CompositingMode) copy;
        target.blending = blending;
        target.alphaThreshold = alphaThreshold;
        target.depthTest = depthTest;
        target.depthWrite = depthWrite;
    }
}
