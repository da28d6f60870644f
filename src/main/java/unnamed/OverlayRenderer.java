/*
 * Draws a flat colored, blended rectangle over whatever is already on a 2D Graphics, using an M3G
 * scene. The constructor builds a World holding a parallel camera, a non-clearing background and
 * one sprite textured with the given image. setColor rewrites the sprite's texels, setAlpha picks
 * the blend mode and setSize sets the viewport. draw then renders the world into the target.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;

public final class OverlayRenderer {

    private Image2D image;

    private CompositingMode compositing;

    private final byte[] colorBytes = new byte[4];

    private int viewX;

    private int viewY;

    private int viewWidth = 1;

    private int viewHeight = 1;

    public World world;

    public OverlayRenderer() {
        // A 1x1 texel that setColor recolors.
        this(new Image2D(Image2D.RGBA, 1, 1));
    }

    public OverlayRenderer(Image2D image) {
        this(image, 1.0f);
    }

    /**
     * Depth test and depth writes are both off, so the sprite shows regardless of depth and leaves
     * the depth buffer unchanged.
     */
    private OverlayRenderer(Image2D image, float scale) {
        Appearance appearance = new Appearance();
        compositing = new CompositingMode();
        compositing.setDepthTestEnable(false);
        compositing.setDepthWriteEnable(false);
        appearance.setCompositingMode(compositing);
        this.image = image;
        Sprite3D sprite = new Sprite3D(true, this.image, appearance);
        // A parallel camera with height 90 sees 90 units vertically, so a sprite scaled to 100
        // covers the whole viewport.
        sprite.setScale(100.0f, 100.0f, 1.0f);
        sprite.setAlphaFactor(1.0f);
        world = new World();
        Camera camera = new Camera();
        world.addChild(camera);
        world.setActiveCamera(camera);
        Background background = new Background();
        // With color and depth clearing disabled, rendering keeps the 2D content already drawn on
        // the Graphics, and the sprite blends over it.
        background.setColorClearEnable(false);
        background.setDepthClearEnable(false);
        world.setBackground(background);
        world.addChild(sprite);
        camera.setParallel(90.0f, 1.0f, -1.0f, 1.0f);
    }

    /**
     * Turns an ARGB int into the RGBA byte order of the 1x1 image; for example 0x80FF0000 becomes
     * bytes FF, 00, 00, 80.
     */
    public final void setColor(int color) {
        colorBytes[0] = (byte) (color >> 16);
        colorBytes[1] = (byte) (color >> 8);
        colorBytes[2] = (byte) color;
        colorBytes[3] = (byte) (color >> 24);
        image.set(0, 0, 1, 1, colorBytes);
    }

    public final void setAlpha(int blending) {
        compositing.setBlending(blending);
    }

    /**
     * Sets the viewport origin to 0,0; until this is called the viewport is only 1x1 pixels.
     */
    public final void setSize(int width, int height) {
        viewX = 0;
        viewY = 0;
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Binding, rendering and releasing happen in one call, so the Graphics is held only while this
     * method runs.
     */
    public final void draw(Graphics graphics) {
        Graphics3D instance;
        (instance = Graphics3D.getInstance()).bindTarget(graphics);
        instance.setViewport(viewX, viewY, viewWidth, viewHeight);
        instance.render(world);
        instance.releaseTarget();
    }
}
