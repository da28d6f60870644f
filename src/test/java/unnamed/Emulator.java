package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the game once per test run in MicroEmulator, headless, on a 320x180 screen and with an
 * in-memory record store, through the MIDlet com.ea.nfs10.MonkeyApp. The game thread is then
 * stopped and the tests drive the canvas themselves: every frame is a tick of FRAME ms and a
 * paint, so runs are repeatable.
 */
final class Emulator {
    /**
     * Game time per frame. waitFor(s, 2000) checks up to 51 times.
     */
    static final int FRAME = 40;
    private static GameCanvas canvas;
    private static Graphics screen;

    /**
     * Being synchronized and guarded by the null check, this starts the emulator once; later calls
     * return the same canvas.
     */
    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            // Set before MicroEmulator loads AWT, so no window is opened.
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory",
                    "--propertiesjad", "src/main/jad/MonkeyApp.jad", "--resizableDevice", "320", "180",
                    "com.ea.nfs10.MonkeyApp"});
            canvas = GameCanvas.getInstance();
            // The display's first showNotify sleeps a second and resumes a paused canvas, so the
            // game thread is stopped only after it has run.
            java.lang.reflect.Field shown = GameCanvas.class.getDeclaredField("shownOnce");
            shown.setAccessible(true);
            // Waits up to 100 × 50 ms = 5 s for the first showNotify.
            for (int i = 0; i < 100 && !shown.getBoolean(null); i++) {
                Thread.sleep(50);
            }
            // 1500 ms outlasts that one-second sleep, so the pause below is not undone.
            Thread.sleep(1500);
            canvas.pause();
            // Frames are driven from here on. The isRunning check ends the loop if the game stops
            // before any scene appears.
            while (GameCanvas.isRunning(canvas) && canvas.getCurrentScene() == null) {
                frame();
            }
            // Created last, so frame() skips painting until start-up is done.
            screen = Image.createImage(320, 180).getGraphics();
        }
        return canvas;
    }

    /** Starts the game, taps the first run's prompts, then forces the main menu. */
    static GameCanvas toMainMenu() throws Exception {
        start();
        if (state() == 0) {
            tap(100, 30);
            waitFor(1, 5000);
            tap(100, 65);
        }
        if (!(scene() instanceof MenuScreen)) {
            GameCanvas.setPendingScene(0, 2);
        }
        if (!waitFor(14, 30000)) {
            scene().input.push(14);
        }
        if (!waitFor(14, 5000)) {
            throw new IllegalStateException("main menu not reached, state " + state());
        }
        return canvas;
    }

    static BaseScene scene() {
        return canvas.getCurrentScene();
    }

    static int state() {
        BaseScene scene = canvas.getCurrentScene();
        // -1 for no scene matches no state, so waitFor keeps running frames.
        return scene == null ? -1 : scene.input.getState();
    }

    static void frame() {
        canvas.tick(FRAME);
        if (screen != null) {
            canvas.paint(screen);
        }
    }

    static void run(int ms) {
        for (int t = 0; t < ms; t += FRAME) {
            frame();
        }
    }

    /** Runs frames until state is current and idle, for at most ms of game time. */
    static boolean waitFor(int state, int ms) {
        // The state is checked before each frame, so a state already reached costs no frame. ms is
        // inclusive.
        for (int t = 0; t <= ms; t += FRAME) {
            if (state() == state && !scene().input.isBusy()) {
                return true;
            }
            frame();
        }
        return false;
    }

    static void tap(int x, int y) {
        // Each tap runs 7 frames, 280 ms of game time: one before the press, three while held,
        // three after release.
        frame();
        canvas.pointerPressed(x, y);
        run(3 * FRAME);
        canvas.pointerReleased(x, y);
        run(3 * FRAME);
    }
}
