package ye;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval milliseconds on the main thread while it is started. pause stops the
 * ticks until the next start; start while running changes nothing.
 */
public class CounterHandler {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final long interval;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            task.run();
            handler.postDelayed(this, interval);
        }
    };

    public CounterHandler(Runnable task, long interval, boolean startNow) {
        this.task = task;
        this.interval = interval;
        if (startNow) {
            start();
        }
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(tick, interval);
    }

    public void pause() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public boolean isRunning() {
        return running;
    }
}
