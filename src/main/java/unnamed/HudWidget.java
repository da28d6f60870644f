package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sprite elements of layouts2.bin and the image groups GameCanvas shows and hides. An element
 * is a list of parts: an image region, a filled or outlined rectangle, or a scene label.
 */
public final class HudWidget {
    private static final int IMAGE = 0;
    private static final int FILL = 1;
    private static final int OUTLINE = 2;
    /**
     * PART is the number of ints each part takes in an element record. A part's kind, x and y come
     * first, then fields that depend on the kind.
     */
    private static final int PART = 9;

    // per element: id, width, height, duration, slide, part count, then PART ints per part
    private int[][] elements = new int[0][];
    private short[] imageIds = new short[32];
    private Image[] images = new Image[32];
    private int imageCount;
    private BaseScene scene;
    private long marqueeStart = System.currentTimeMillis();

    final StringTable strings;
    final TextLayout text;
    /** Optional flow items are drawn and tappable only while this is set. */
    boolean visible = true;

    // rows recorded while InputPad paints a list area: x, y, right, bottom per row
    int recordNormal = -1;
    int recordSelected = -1;
    int recordCount;
    int recordCursor = -1;
    final int[] recordRects = new int[64];

    public HudWidget(DataInputStream in, StringTable strings) {
        this.strings = strings;
        this.text = (TextLayout) strings;
        try {
            int count = in.readShort();
            elements = new int[count][];
            for (int i = 0; i < count; i++) {
                int id = in.readShort();
                int w = in.readShort();
                int h = in.readShort();
                int duration = in.readShort();
                int slide = in.readShort();
                int parts = in.readByte();
                // Each record holds the 6 header ints, then PART ints for each part.
                int[] e = new int[6 + parts * PART];
                e[0] = id;
                e[1] = w;
                e[2] = h;
                e[3] = duration;
                e[4] = slide;
                e[5] = parts;
                for (int p = 0, o = 6; p < parts; p++, o += PART) {
                    int kind = in.readByte();
                    e[o] = kind;
                    e[o + 1] = in.readShort();
                    e[o + 2] = in.readShort();
                    if (kind == IMAGE) {
                        // An IMAGE part holds image id, source x, source y, width and height, then
                        // an anchor byte.
                        for (int k = 3; k < 8; k++) {
                            e[o + k] = in.readShort();
                        }
                        e[o + 8] = in.readByte();
                    } else if (kind == FILL || kind == OUTLINE) {
                        // A FILL or OUTLINE part holds width, height and an RGB colour.
                        e[o + 3] = in.readShort();
                        e[o + 4] = in.readShort();
                        e[o + 5] = in.readInt();
                    } else {
                        // Any other kind is a scene label: label id, font byte and anchor byte.
                        e[o + 3] = in.readShort();
                        e[o + 4] = in.readByte();
                        e[o + 5] = in.readByte();
                    }
                }
                elements[i] = e;
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setScene(BaseScene scene) {
        this.scene = scene;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Restarts the scrolling of drawClippedText. */
    public void reset() {
        marqueeStart = System.currentTimeMillis();
    }

    /** Loads image resource id and lets elements draw it. */
    public void show(short id) {
        // Showing an id that is already loaded does nothing. One hide then drops it, however many
        // shows came before.
        if (findImage(id) >= 0) {
            return;
        }
        Image image = null;
        try {
            image = RenderContext.loadImage(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (image == null) {
            return;
        }
        // The two arrays double together when full and stay parallel.
        if (imageCount == images.length) {
            short[] ids = new short[imageCount * 2];
            Image[] list = new Image[imageCount * 2];
            System.arraycopy(imageIds, 0, ids, 0, imageCount);
            System.arraycopy(images, 0, list, 0, imageCount);
            imageIds = ids;
            images = list;
        }
        imageIds[imageCount] = id;
        images[imageCount++] = image;
    }

    /** Drops image resource id; image parts using it are no longer drawn. */
    public void hide(short id) {
        int i = findImage(id);
        if (i >= 0) {
            // The last image is moved into the freed slot, so the order of images is not kept.
            imageCount--;
            imageIds[i] = imageIds[imageCount];
            images[i] = images[imageCount];
            images[imageCount] = null;
        }
    }

    private int findImage(int id) {
        for (int i = 0; i < imageCount; i++) {
            if (imageIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws element id with its top-left corner at x, y. When right &gt; x the element is centred
     * in the box x, y, right, bottom instead and slides in from the bottom edge over the first and
     * out over the last `slide` ms. An element with a duration is drawn only while 0 &lt;= time &lt;
     * duration.
     */
    public void drawSprite(Graphics g, int id, int x, int y, int right, int bottom, int time) {
        int[] e = null;
        // The first element with the id is used.
        for (int i = 0; i < elements.length; i++) {
            if (elements[i][0] == id) {
                e = elements[i];
                break;
            }
        }
        if (e == null) {
            return;
        }
        int w = e[1];
        int h = e[2];
        int duration = e[3];
        int slide = e[4];
        if (duration > 0 && (time < 0 || time >= duration)) {
            return;
        }
        if (right > x) {
            // The element is centred in the box. For example, a box from 0 to 100 with a width of
            // 40 gives x = 30.
            x += (right - x - w) / 2;
            int top = y + (bottom - y - h) / 2;
            // travel places the top at the box's bottom edge at time 0.
            int travel = bottom - top;
            y = top;
            if (slide > 0 && time < slide) {
                // This slides in. With slide 200 and time 50, the element sits 150/200 of travel
                // below its resting top.
                y += travel * (slide - time) / slide;
            } else if (slide > 0 && duration > 0 && time > duration - slide) {
                y += travel * (time - duration + slide) / slide;
            }
        }
        // At most 16 rows are recorded, 4 ints each, which fills the 64 slots of recordRects. The
        // cursor is the row drawn with the selected frame.
        if ((id == recordNormal || id == recordSelected) && recordCount < 16) {
            if (id == recordSelected) {
                recordCursor = recordCount;
            }
            int o = recordCount++ << 2;
            recordRects[o] = x;
            recordRects[o + 1] = y;
            recordRects[o + 2] = x + w;
            recordRects[o + 3] = y + h;
        }
        for (int p = 0, o = 6; p < e[5]; p++, o += PART) {
            int px = x + e[o + 1];
            int py = y + e[o + 2];
            switch (e[o]) {
            case IMAGE: {
                int i = findImage(e[o + 3]);
                if (i < 0) {
                    break;
                }
                Image image = images[i];
                // A source width of 0 draws the whole image at the part's anchor.
                if (e[o + 6] == 0) {
                    g.drawImage(image, px, py, e[o + 8]);
                    break;
                }
                int sx = e[o + 4];
                int sy = e[o + 5];
                // The region is cut to the image's bounds, and an empty region is skipped.
                int sw = Math.min(e[o + 6], image.getWidth() - sx);
                int sh = Math.min(e[o + 7], image.getHeight() - sy);
                if (sw > 0 && sh > 0) {
                    g.drawRegion(image, sx, sy, sw, sh, 0, px, py, e[o + 8]);
                }
                break;
            }
            case FILL:
                g.setColor(e[o + 5]);
                g.fillRect(px, py, e[o + 3], e[o + 4]);
                break;
            case OUTLINE:
                g.setColor(e[o + 5]);
                g.drawRect(px, py, e[o + 3], e[o + 4]);
                break;
            default:
                if (scene != null) {
                    TextBuffer label = scene.getLabel(e[o + 3]);
                    if (label != null) {
                        text.drawText(label, e[o + 4], px, py, e[o + 5]);
                    }
                }
                break;
            }
        }
    }

    /**
     * Draws value left-aligned at x, y clipped to the box up to right, bottom. Text wider than the
     * box scrolls to its end and back to the start, restarting at reset().
     */
    public void drawClippedText(Graphics g, TextBuffer value, int font, int x, int y, int right, int bottom) {
        if (value == null) {
            return;
        }
        // over is how many pixels the text is wider than the box.
        int over = text.measureText(value, font) - (right - x);
        int shift = 0;
        if (over > 0) {
            // 1 s pause, scroll at 30 px/s, 1 s pause
            int scroll = over * 1000 / 30;
            int t = (int) ((System.currentTimeMillis() - marqueeStart) % (scroll + 2000));
            if (t >= 1000) {
                shift = t >= scroll + 1000 ? over : (t - 1000) * 30 / 1000;
            }
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect intersects with the current clip. The previous clip is put back after drawing.
        g.clipRect(x, y, right - x, bottom - y);
        text.drawText(value, font, x - shift, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }
}
