// Stand-in for the JSR-184 class VertexBuffer (renderer not rebuilt).
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {

    /**
     * This constructor is package-private here, while M3G's VertexBuffer() is public.
     */
    VertexBuffer() {
    }

    Object3D newInstance() {
        return new VertexBuffer();
    }
}
