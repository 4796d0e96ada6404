import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The engine: the game loop, the key queue and the full-screen canvas that shows the game.
public abstract class Achievements implements Runnable {
    private static Achievements instance;
    static MIDlet midlet;
    // the canvas on the display
    static Canvas screen;
    // queued key presses: code, mode
    private static int[] keyQueue = new int[32];
    /**
     * Counts ints, not presses. Each press takes two slots (code, mode), so the count stays even
     * and the 32 slots hold 16 presses.
     */
    private static int keyCount;
    public boolean exitRequested;
    private boolean running;
    private long lastPoll;

    protected Achievements() {
        // Set before the canvas is made, because Screen's callbacks go through instance.
        instance = this;
        screen = new Screen();
        screen.setFullScreenMode(true);
        lastPoll = System.currentTimeMillis();
    }

    public static Achievements getInstance() {
        return instance;
    }

    public abstract Menu createMenu();

    public abstract void handleKeyEvent(int code, int mode);

    public abstract void onCommand(int cmd);

    public abstract void tick(int ms);

    public abstract void paint(Graphics g);

    // ms since the last poll
    public final int pollTicks() {
        long now = System.currentTimeMillis();
        // Narrowed to int, which holds while polls are less than about 24 days apart.
        int ms = (int) (now - lastPoll);
        lastPoll = now;
        return ms;
    }

    public final void clearEvents() {
        synchronized (keyQueue) {
            keyCount = 0;
        }
    }

    // Drops up to n queued presses of this key.
    static void dropKeys(int code, int n) {
        synchronized (keyQueue) {
            int kept = 0;
            // Steps by pairs. kept never passes i, so compacting in place never overwrites a pair
            // that has not been read.
            for (int i = 0; i < keyCount; i += 2) {
                if (keyQueue[i] == code && n > 0) {
                    n--;
                } else {
                    keyQueue[kept++] = keyQueue[i];
                    keyQueue[kept++] = keyQueue[i + 1];
                }
            }
            keyCount = kept;
        }
    }

    // Ends the MIDlet once the player has confirmed Exit.
    public static void exitIfRequested() {
        if (instance.exitRequested) {
            // Cleared first, so a repeated call does not send command 1 twice.
            instance.exitRequested = false;
            instance.running = false;
            instance.onCommand(1);
            if (midlet != null) {
                midlet.notifyDestroyed();
            }
        }
    }

    public static void openLink(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }

    // One frame: the queued keys, the tick, then the painting.
    final void step(int ms) {
        int[] keys;
        synchronized (keyQueue) {
            // Copied and emptied under the lock, then handled outside it. keyPressed is not held
            // up by the handlers, and presses that arrive meanwhile wait for the next frame.
            keys = new int[keyCount];
            System.arraycopy(keyQueue, 0, keys, 0, keyCount);
            keyCount = 0;
        }
        for (int i = 0; i < keys.length; i += 2) {
            handleKeyEvent(keys[i], keys[i + 1]);
        }
        tick(ms);
        screen.repaint();
        // Blocks until paint has run, so each frame is drawn before the sleep.
        screen.serviceRepaints();
    }

    public final void run() {
        running = true;
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            step((int) (now - last));
            last = now;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
            }
        }
    }

    // MIDP calls Canvas.paint directly, so the game's frame and the soft-key bar
    // are drawn through this canvas.
    private static final class Screen extends Canvas {
        protected final void paint(Graphics g) {
            instance.paint(g);
            Device.paintSoftKeys(g);
        }

        // soft keys come as mode 3, other keys as mode 0
        protected final void keyPressed(int code) {
            synchronized (keyQueue) {
                // Once 16 presses are waiting, further ones are dropped.
                if (keyCount < keyQueue.length) {
                    keyQueue[keyCount++] = code;
                    keyQueue[keyCount++] = Device.sideOf(code) >= 0 ? 3 : 0;
                }
            }
        }

        protected final void hideNotify() {
            instance.onCommand(0);
        }
    }
}
