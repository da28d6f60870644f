// Stand-in for the JSR-184 class Group (renderer not rebuilt).
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

    private final Vector children = new Vector();

    public Group() {
    }

    /**
     * Throws IllegalArgumentException if child already has a parent, is a World, is this group
     * or one of its ancestors.
     */
    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException();
        }
        if (child.parent != null || child instanceof World) {
            throw new IllegalArgumentException();
        }
        for (Node node = this; node != null; node = node.parent) {
            if (node == child) {
                throw new IllegalArgumentException();
            }
        }
        children.addElement(child);
        child.parent = this;
    }

    /** A null node or one that is not a child is ignored. */
    public void removeChild(Node child) {
        if (child != null && children.removeElement(child)) {
            child.parent = null;
        }
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public int getChildCount() {
        return children.size();
    }

    Object3D newInstance() {
        return new Group();
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        for (int i = 0; i < children.size(); i++) {
            ((Group) copy).addChild((Node) getChild(i).duplicate());
        }
    }

    void addReferences(Vector refs) {
        super.addReferences(refs);
        for (int i = 0; i < children.size(); i++) {
            refs.addElement(children.elementAt(i));
        }
    }
}
