// Stand-in for the JSR-184 class Texture2D (renderer not rebuilt).
package javax.microedition.m3g;

import java.util.Vector;

public class Texture2D extends Transformable {

    public static final int FUNC_MODULATE = 227;

    public static final int FUNC_REPLACE = 228;

    private Image2D image;

    private int blending = FUNC_MODULATE;

    public Texture2D(Image2D image) {
        setImage(image);
    }

    public void setImage(Image2D image) {
        // Only null is rejected here; JSR-184 also throws IllegalArgumentException for image sizes
        // that are not powers of two.
        if (image == null) {
            throw new NullPointerException();
        }
        this.image = image;
    }

    /** FUNC_ADD (224) to FUNC_REPLACE (228). */
    public void setBlending(int func) {
        if (func < 224 || func > FUNC_REPLACE) {
            throw new IllegalArgumentException();
        }
        blending = func;
    }

    Object3D newInstance() {
        return new Texture2D(image);
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((Texture2D) copy).blending = blending;
    }

    void addReferences(Vector refs) {
        super.addReferences(refs);
        refs.addElement(image);
    }
}
