/*
 * Declares the callbacks a menu or race scene supplies: lifecycle, input and drawing. It also
 * declares the hooks InputPad uses to fetch labels, item visibility and soft-key modes, and to
 * report state changes and actions.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scene of the game, the menu or the race. GameCanvas drives the lifecycle; InputPad and
 * HudWidget call back into the scene for the states and items of flow.bin.
 */
public abstract class BaseScene {
    protected final GameCanvas canvas;
    protected final TextLayout text;
    protected final InputPad input;
    protected final HudWidget sprites;

    protected BaseScene(GameCanvas canvas, StringTable strings, InputPad input, HudWidget sprites) {
        this.canvas = canvas;
        // The strings object must also be a TextLayout, or construction fails with a
        // ClassCastException.
        this.text = (TextLayout) strings;
        this.input = input;
        this.sprites = sprites;
    }

    public abstract void start();

    public abstract void dispose();

    public abstract void pause();

    public abstract void resume();

    public abstract void notifyDone();

    public abstract void handleEvent(int key, int[] args);

    public abstract void step(int delta);

    public abstract void paint(Graphics graphics);

    public abstract void enterState(int state);

    public abstract void stateEntered(int state);

    public abstract void handleAction(int key, short value);

    public abstract TextBuffer getLabel(int id);

    /**
     * InputPad hides an item whose id gives -1 here, so the item is not drawn, focused or tapped.
     */
    public abstract int getItemState(int id);

    public abstract void paintArea(Graphics graphics, int id, int x, int y, int right, int bottom);

    public abstract void paintItem(Graphics graphics, int id, int x, int y);

    public abstract void paintTextCursor(Graphics graphics, TextBuffer value, short itemId, short font, int x, int y, int anchor);

    public abstract int getKeyMode(int key);

    /**
     * InputPad reads -1 as hiding the soft keys and ignoring their presses; -5 ignores presses and
     * draws them in font 5.
     */
    public abstract int getSoftKeyMode(int key);

    public abstract boolean isDialogActive();

    public abstract void flashDialog();

    public abstract void applyPendingSlot();
}
