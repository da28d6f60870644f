package unnamed;

/**
 * The game loop: ticks the canvas with the elapsed milliseconds and repaints it, about 30 times a
 * second, while the canvas runs and is not stopped. When the canvas stops running without being
 * paused, the game exits through the MIDlet.
 */
final class GameThread extends Thread {
    private final GameCanvas canvas;

    GameThread(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (GameCanvas.isRunning(canvas) && !GameCanvas.isStopped(canvas)) {
            long now = System.currentTimeMillis();
            // The first tick gets about 0 ms.
            canvas.tick((int) (now - last));
            last = now;
            GameCanvas.markShown();
            canvas.repaint();
            canvas.serviceRepaints();
            // paint clears the shown flag; wait a little for a frame that is still pending
            for (int i = 0; i < 10 && GameCanvas.isShownOnce(); i++) {
                pause(5);
            }
            // This sleeps for the rest of a 33 ms frame. pause waits at least 1 ms, so a slow
            // frame still yields.
            pause(33 - (int) (System.currentTimeMillis() - now));
        }
        // The game exits only if the loop ended without a stop and this canvas is still the
        // instance. The thread of a canvas that has been replaced ends quietly.
        if (!GameCanvas.isStopped(canvas) && GameCanvas.getInstance() == canvas) {
            GameCanvas.getApp(canvas).destroyApp(true);
        }
    }

    private static void pause(int ms) {
        try {
            Thread.sleep(ms < 1 ? 1 : ms);
        } catch (InterruptedException e) {}
    }
}
