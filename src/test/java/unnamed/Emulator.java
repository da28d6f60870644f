package unnamed;

/**
 * Starts the game once per test run in MicroEmulator, headless and with an in-memory record
 * store, through the MIDlet com.ea.nfs10.MonkeyApp.
 */
final class Emulator {
    private static GameCanvas canvas;

    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "320", "180",
                    "com.ea.nfs10.MonkeyApp"});
            canvas = GameCanvas.getInstance();
            waitFor(0, 10000);
        }
        return canvas;
    }

    static int state() {
        BaseScene scene = canvas.getCurrentScene();
        return scene == null ? -1 : scene.input.getState();
    }

    static boolean waitFor(int state, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (state() != state || canvas.getCurrentScene().input.isBusy()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    static void tap(int x, int y) throws InterruptedException {
        canvas.pointerPressed(x, y);
        Thread.sleep(200);
        canvas.pointerReleased(x, y);
        Thread.sleep(200);
    }
}
