// Stand-in for the JSR-184 class Background (renderer not rebuilt).
package javax.microedition.m3g;

public class Background extends Object3D {

    /**
     * Stored only: unlike JSR-184, no getters, background color or image.
     */
    private boolean colorClear = true;

    private boolean depthClear = true;

    public Background() {
    }

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClear = enable;
    }

    Object3D newInstance() {
        return new Background();
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((Background) copy).colorClear = colorClear;
        ((Background) copy).depthClear = depthClear;
    }
}
