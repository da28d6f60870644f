// Stand-in for the JSR-184 class Appearance (renderer not rebuilt).
package javax.microedition.m3g;

import java.util.Vector;

public class Appearance extends Object3D {

    /** Texture units of this stand-in (JSR-184 numTextureUnits). */
    private static final int TEXTURE_UNITS = 2;

    /**
     * Layer, compositing, polygon mode and textures are kept, but unlike JSR-184 Appearance this
     * stub has no getLayer and no fog or material.
     */
    private int layer;

    private CompositingMode compositingMode;

    private PolygonMode polygonMode;

    private final Texture2D[] textures = new Texture2D[TEXTURE_UNITS];

    public Appearance() {
    }

    public void setLayer(int layer) {
        if (layer < -63 || layer > 63) {
            throw new IllegalArgumentException();
        }
        this.layer = layer;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    Object3D newInstance() {
        return new Appearance();
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        Appearance target = (Appearance) copy;
        target.layer = layer;
        target.compositingMode = compositingMode;
        target.polygonMode = polygonMode;
        System.arraycopy(textures, 0, target.textures, 0, TEXTURE_UNITS);
    }

    void addReferences(Vector refs) {
        super.addReferences(refs);
        addIfSet(refs, compositingMode);
        addIfSet(refs, polygonMode);
        for (int i = 0; i < TEXTURE_UNITS; i++) {
            addIfSet(refs, textures[i]);
        }
    }
}
