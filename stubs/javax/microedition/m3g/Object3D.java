// Stand-in for the JSR-184 class Object3D (renderer not rebuilt).
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D {

    private int userID;

    private Vector tracks = new Vector();

    Object3D() {
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public void addAnimationTrack(AnimationTrack track) {
        if (track == null) {
            throw new NullPointerException();
        }
        // Only a repeated track is refused here, while JSR-184 also refuses a track whose property
        // this object does not have.
        if (tracks.contains(track)) {
            throw new IllegalArgumentException();
        }
        tracks.addElement(track);
    }

    public AnimationTrack getAnimationTrack(int index) {
        return (AnimationTrack) tracks.elementAt(index);
    }

    public int getAnimationTrackCount() {
        return tracks.size();
    }

    /**
     * Searches this object and, depth first, every object it references.
     */
    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        Vector refs = new Vector();
        addReferences(refs);
        for (int i = 0; i < refs.size(); i++) {
            Object3D found = ((Object3D) refs.elementAt(i)).find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Group descendants are copied; every other reference is shared with the original.
     */
    public final Object3D duplicate() {
        Object3D copy = newInstance();
        copyTo(copy);
        return copy;
    }

    /** A new object of the same class holding this object's constructor arguments. */
    abstract Object3D newInstance();

    /** Copies the state the constructor does not set; subclasses extend it. */
    void copyTo(Object3D copy) {
        copy.userID = userID;
        for (int i = 0; i < tracks.size(); i++) {
            copy.tracks.addElement(tracks.elementAt(i));
        }
    }

    /** Appends the non-null objects this one references (as JSR-184 getReferences). */
    void addReferences(Vector refs) {
        for (int i = 0; i < tracks.size(); i++) {
            refs.addElement(tracks.elementAt(i));
        }
    }

    static void addIfSet(Vector refs, Object3D object) {
        if (object != null) {
            refs.addElement(object);
        }
    }
}
