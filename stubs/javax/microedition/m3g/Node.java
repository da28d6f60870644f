// Stand-in for the JSR-184 class Node (renderer not rebuilt).
package javax.microedition.m3g;

public abstract class Node extends Transformable {

    /** Set by Group.addChild and cleared by Group.removeChild. */
    Node parent;

    private boolean renderingEnabled = true;

    private float alphaFactor = 1.0f;

    Node() {
    }

    public Node getParent() {
        return parent;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }

    public void setAlphaFactor(float alphaFactor) {
        if (alphaFactor < 0.0f || alphaFactor > 1.0f) {
            throw new IllegalArgumentException();
        }
        this.alphaFactor = alphaFactor;
    }

    /**
     * Sets transform to the mapping from this node's coordinates to target's, through their
     * common ancestor. Returns false, leaving transform unchanged, if the nodes share no root.
     * Throws ArithmeticException if target's path is not invertible.
     */
    public boolean getTransformTo(Node target, Transform transform) {
        if (target == null || transform == null) {
            throw new NullPointerException();
        }
        Node a = this;
        Node b = target;
        int depthA = a.depth();
        int depthB = b.depth();
        Transform toA = new Transform();
        Transform toB = new Transform();
        Transform step = new Transform();
        while (depthA > depthB) {
            a = a.preMultiply(toA, step);
            depthA--;
        }
        while (depthB > depthA) {
            b = b.preMultiply(toB, step);
            depthB--;
        }
        while (a != b) {
            a = a.preMultiply(toA, step);
            b = b.preMultiply(toB, step);
        }
        if (a == null) {
            return false;
        }
        toB.invert();
        toB.postMultiply(toA);
        transform.set(toB);
        return true;
    }

    /** Sets path to composite * path and returns the parent. */
    private Node preMultiply(Transform path, Transform step) {
        getComposite(step);
        step.postMultiply(path);
        path.set(step);
        return parent;
    }

    private int depth() {
        int depth = 0;
        for (Node node = parent; node != null; node = node.parent) {
            depth++;
        }
        return depth;
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        Node target = (Node) copy;
        target.renderingEnabled = renderingEnabled;
        target.alphaFactor = alphaFactor;
    }
}
