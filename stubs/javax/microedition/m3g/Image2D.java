// Stand-in for the JSR-184 class Image2D (renderer not rebuilt).
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {

    public static final int RGB = 99;

    public static final int RGBA = 100;

    private final int format;

    private final int width;

    private final int height;

    /** Pixel bytes, row by row; null for an image made from an lcdui Image. */
    byte[] pixels;

    private final boolean mutable;

    /** An immutable image of the lcdui Image's size; its pixels are not kept. */
    public Image2D(int format, Object image) {
        this(format, checkImage(image).getWidth(), ((Image) image).getHeight(), false);
    }

    /** A mutable image, all bytes 0. */
    public Image2D(int format, int width, int height) {
        this(format, width, height, true);
        pixels = new byte[width * height * bytesPerPixel(format)];
    }

    Image2D(int format, int width, int height, boolean mutable) {
        if (format < 96 || format > RGBA || width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        this.format = format;
        this.width = width;
        this.height = height;
        this.mutable = mutable;
    }

    /** Copies width x height pixels in this image's format from image into the region. */
    public void set(int x, int y, int width, int height, byte[] image) {
        if (image == null) {
            throw new NullPointerException();
        }
        if (!mutable) {
            throw new IllegalStateException();
        }
        int bpp = bytesPerPixel(format);
        if (x < 0 || y < 0 || width <= 0 || height <= 0 || x + width > this.width
                || y + height > this.height || image.length < width * height * bpp) {
            throw new IllegalArgumentException();
        }
        for (int row = 0; row < height; row++) {
            System.arraycopy(image, row * width * bpp, pixels, ((y + row) * this.width + x) * bpp, width * bpp);
        }
    }

    public int getFormat() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** ALPHA (96) and LUMINANCE (97) have 1 byte, LUMINANCE_ALPHA (98) 2, RGB 3, RGBA 4. */
    static int bytesPerPixel(int format) {
        return format == RGBA ? 4 : format == RGB ? 3 : format == 98 ? 2 : 1;
    }

    private static Image checkImage(Object image) {
        if (image == null) {
            throw new NullPointerException();
        }
        if (!(image instanceof Image)) {
            throw new IllegalArgumentException();
        }
        return (Image) image;
    }

    Object3D newInstance() {
        Image2D copy = new Image2D(format, width, height, mutable);
        if (pixels != null) {
            copy.pixels = new byte[pixels.length];
            System.arraycopy(pixels, 0, copy.pixels, 0, pixels.length);
        }
        return copy;
    }
}
