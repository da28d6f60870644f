package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ea.nfs10.MonkeyApp;

/**
 * Device-level statics: the language check against /hdr and the Graphics the text engine draws
 * into.
 */
public final class Platform {

    private Platform() {
    }

    /** Nothing to keep: no caller needs the MIDlet from here. */
    public static void init(MonkeyApp midlet) {
    }

    /**
     * Index of the language in /hdr, or -1 if /hdr does not name it or is not loaded yet
     * (TextLayout.loadStrings loads it).
     */
    public static int getLanguageIndex(int language) {
        return TextRenderer.findIndex(language);
    }

    /**
     * Makes g the target of TextRenderer's drawing and clears the state a previous frame may have
     * left on it: translation, clip (to the canvas) and text colour.
     */
    public static void resetGraphics(Graphics g) {
        // Translating by minus the current offset puts the origin back at the canvas corner,
        // whatever translation the previous frame left.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        GameCanvas canvas = GameCanvas.getInstance();
        // Without a canvas instance the clip is left as the previous frame set it.
        if (canvas != null) {
            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        TextRenderer.setGraphics(g);
    }
}
