// Stand-in for the JSR-184 class IndexBuffer (renderer not rebuilt).
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {

    IndexBuffer() {
    }
}
