// Stand-in for the JSR-184 class Graphics3D (renderer not rebuilt): it checks its arguments and draws nothing.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {

    private static Graphics3D instance;

    private Object target;

    private Graphics3D() {
    }

    public static final Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /** Throws IllegalStateException if a target is already bound. */
    public void bindTarget(Object target) {
        if (target == null) {
            throw new NullPointerException();
        }
        if (!(target instanceof Graphics) && !(target instanceof Image2D)) {
            throw new IllegalArgumentException();
        }
        if (this.target != null) {
            throw new IllegalStateException();
        }
        this.target = target;
    }

    /** Without a bound target this does nothing, as in JSR-184. */
    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Both arguments are ignored here, while JSR-184 keeps the camera and its transform for the
     * next render.
     */
    public void setCamera(Camera camera, Transform transform) {
    }

    /** Draws nothing. Throws IllegalStateException if no target is bound. */
    public void render(World world) {
        if (world == null) {
            throw new NullPointerException();
        }
        if (target == null) {
            throw new IllegalStateException();
        }
    }
}
