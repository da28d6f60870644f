// Stand-in for the JSR-184 class World (renderer not rebuilt).
package javax.microedition.m3g;

import java.util.Vector;

public class World extends Group {

    /**
     * JSR-184 World has getActiveCamera and getBackground; this stub has neither.
     */
    Camera activeCamera;

    Background background;

    public World() {
    }

    public void setActiveCamera(Camera camera) {
        if (camera == null) {
            throw new NullPointerException();
        }
        activeCamera = camera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    Object3D newInstance() {
        return new World();
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((World) copy).activeCamera = activeCamera;
        ((World) copy).background = background;
    }

    void addReferences(Vector refs) {
        super.addReferences(refs);
        addIfSet(refs, activeCamera);
        addIfSet(refs, background);
    }
}
