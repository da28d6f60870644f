package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Resource readiness for the loading screens, the colour palette and the small status icons.
 * Loading is synchronous: isReady loads an image on the spot, and models load when first used.
 */
public final class ModelLoader {

    /** RGB colours read from /color.bin (44) as 3-byte triplets. */
    private static int[] palette = new int[0];

    private static final int[] ICON_COLORS = {0x808080, 0x30c030, 0xffc000};

    private ModelLoader() {
    }

    /**
     * Nothing to keep: every call gets its RenderContext, and loading needs no background work.
     */
    public static void setContext(RenderContext renderContext) {
    }

    public static void load(RenderContext renderContext) {
    }

    /**
     * Reads the palette.
     */
    public static void prepare(RenderContext renderContext) {
        byte[] data = renderContext.loadData(44);
        if (data == null) {
            return;
        }
        // Bytes after the last full triplet are dropped: 7 bytes give 2 colours.
        int[] colors = new int[data.length / 3];
        for (int i = 0; i < colors.length; i++) {
            // Masking undoes byte sign extension: bytes 0xff, 0x80, 0x00 give 0xff8000.
            colors[i] = (data[i * 3] & 0xff) << 16 | (data[i * 3 + 1] & 0xff) << 8 | data[i * 3 + 2] & 0xff;
        }
        // Swapped in only when complete; a failed read keeps the previous palette.
        palette = colors;
    }

    /**
     * Images are loaded here; a missing image counts as ready, so the waiting loops never hang.
     */
    public static boolean isReady(RenderContext renderContext, int id) {
        if (ResourceTable.resourcePaths[id].endsWith(".png")) {
            RenderContext.loadImage(id);
        }
        return true;
    }

    public static void release(int id, int unused) {
        RenderContext.releaseImage(id);
    }

    /**
     * Sets the palette colour; the caller fills. An index outside the palette gives black.
     */
    public static void setColor(Graphics g, int index) {
        g.setColor(index >= 0 && index < palette.length ? palette[index] : 0);
    }

    /**
     * Draws a round badge centred on x with its top at y. kind 3 is the small lock badge next to
     * a price, 6 the selected letter's badge and 7 a neighbour's; state 0 is locked, 1 owned and
     * 2 owned special.
     */
    public static void drawIcon(Graphics g, int kind, int state, int x, int y) {
        // Diameter 14 for kind 6, 10 for kind 7, 8 for every other kind.
        int size = kind == 6 ? 14 : kind == 7 ? 10 : 8;
        int left = x - size / 2;
        // States outside 0-2 draw grey, like locked.
        g.setColor(ICON_COLORS[state < 0 || state > 2 ? 0 : state]);
        g.fillArc(left, y, size, size, 0, 360);
        g.setColor(0);
        // drawArc covers width + 1 pixels, so size - 1 makes the outline match the filled disc.
        g.drawArc(left, y, size - 1, size - 1, 0, 360);
    }
}
