// Stand-in for the JSR-184 class AnimationTrack (renderer not rebuilt).
package javax.microedition.m3g;

public class AnimationTrack extends Object3D {

    /**
     * Takes no keyframe sequence or property, unlike JSR-184.
     */
    AnimationTrack() {
    }

    Object3D newInstance() {
        return new AnimationTrack();
    }
}
