// Stand-in for the JSR-184 class Mesh (renderer not rebuilt).
package javax.microedition.m3g;

import java.util.Vector;

/**
 * Unlike JSR-184 Mesh, this stub lacks the constructor that takes one IndexBuffer and one
 * Appearance.
 */
public class Mesh extends Node {

    private final VertexBuffer vertices;

    private final IndexBuffer[] submeshes;

    private final Appearance[] appearances;

    /** appearances may be null or hold nulls; it must be at least as long as submeshes. */
    public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        if (vertices == null || submeshes == null) {
            throw new NullPointerException();
        }
        if (submeshes.length == 0 || appearances != null && appearances.length < submeshes.length) {
            throw new IllegalArgumentException();
        }
        this.vertices = vertices;
        this.submeshes = new IndexBuffer[submeshes.length];
        this.appearances = new Appearance[submeshes.length];
        for (int i = 0; i < submeshes.length; i++) {
            if (submeshes[i] == null) {
                throw new NullPointerException();
            }
            this.submeshes[i] = submeshes[i];
            this.appearances[i] = appearances != null ? appearances[i] : null;
        }
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }

    public int getSubmeshCount() {
        return submeshes.length;
    }

    public IndexBuffer getIndexBuffer(int index) {
        return submeshes[index];
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    /** The copy shares the vertex buffer, index buffers and appearances. */
    Object3D newInstance() {
        return new Mesh(vertices, submeshes, appearances);
    }

    void addReferences(Vector refs) {
        super.addReferences(refs);
        refs.addElement(vertices);
        for (int i = 0; i < submeshes.length; i++) {
            refs.addElement(submeshes[i]);
            addIfSet(refs, appearances[i]);
        }
    }
}
