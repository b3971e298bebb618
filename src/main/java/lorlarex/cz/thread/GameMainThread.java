package lorlarex.cz.thread;

import android.content.Context;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

import lorlarex.cz.view.GamePanelView;

/**
 * The game loop: while running, locks the holder's canvas, lets the panel draw a frame and posts it.
 * Without a surface the holder gives no canvas and the frame is skipped.
 */
public class GameMainThread extends Thread {

    /**
     * One frame every 33 ms, about 30 a second; the sleep follows the draw, so drawing time adds
     * to it.
     */
    private static final long FRAME_MILLIS = 33;

    private final SurfaceHolder surfaceHolder;
    private final GamePanelView gamePanel;
    /**
     * Volatile so that setRunning called from another thread is seen at the next loop check.
     */
    private volatile boolean running;

    public GameMainThread(SurfaceHolder surfaceHolder, Context context, GamePanelView gamePanel) {
        this.surfaceHolder = surfaceHolder;
        this.gamePanel = gamePanel;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public void run() {
        while (running) {
            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                try {
                    // Draws under the holder's lock, so other code that syncs on the same holder
                    // does not run while a frame is drawn.
                    synchronized (surfaceHolder) {
                        gamePanel.doDraw(canvas);
                    }
                } finally {
                    // In finally so the surface is not left locked when drawing throws.
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
            try {
                Thread.sleep(FRAME_MILLIS);
            } catch (InterruptedException e) {
                // An interrupt ends the loop at once, even while running is still true.
                return;
            }
        }
    }
}
