package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The race scene. Build-level placeholder: every hook does nothing; the race issue completes it.
 */
public final class RaceScene extends BaseScene {

    public RaceScene(GameCanvas canvas, StringTable strings, InputPad input, HudWidget sprites) {
        super(canvas, strings, input, sprites);
    }

    public void start() {
    }

    public void dispose() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void notifyDone() {
    }

    public void handleEvent(int key, int[] args) {
    }

    public void step(int delta) {
    }

    public void paint(Graphics graphics) {
    }

    public void enterState(int state) {
    }

    public void stateEntered(int state) {
    }

    public void handleAction(int key, short value) {
    }

    public TextBuffer getLabel(int id) {
        return null;
    }

    public int getItemState(int id) {
        return 0;
    }

    public void paintArea(Graphics graphics, int id, int x, int y, int right, int bottom) {
    }

    public void paintItem(Graphics graphics, int id, int x, int y) {
    }

    public void paintTextCursor(Graphics graphics, TextBuffer value, short itemId, short font, int x, int y, int anchor) {
    }

    public int getKeyMode(int key) {
        return 0;
    }

    public int getSoftKeyMode(int key) {
        return 0;
    }

    public boolean isDialogActive() {
        return false;
    }

    public void flashDialog() {
    }

    public void applyPendingSlot() {
    }
}
