// Stand-in for the JSR-184 class Sprite3D (renderer not rebuilt).
package javax.microedition.m3g;

import java.util.Vector;

public class Sprite3D extends Node {

    private final boolean scaled;

    /**
     * Fixed after construction here; JSR-184 Sprite3D has setImage and setAppearance.
     */
    private final Image2D image;

    private final Appearance appearance;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        if (image == null) {
            throw new NullPointerException();
        }
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
    }

    Object3D newInstance() {
        return new Sprite3D(scaled, image, appearance);
    }

    void addReferences(Vector refs) {
        super.addReferences(refs);
        refs.addElement(image);
        addIfSet(refs, appearance);
    }
}
