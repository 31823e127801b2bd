package cn.com.milania.magnitycx.sdk;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs run() periodically on a timer thread between start and stop. The same instance can be
 * started again after a stop.
 */
public abstract class TimerHelper {
    private Timer timer_;

    public abstract void run();

    public synchronized void start(long delay, long period) {
        stop();
        timer_ = new Timer(true);
        timer_.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerHelper.this.run();
            }
        }, delay, period);
    }

    public synchronized void stop() {
        if (timer_ != null) {
            timer_.cancel();
            timer_ = null;
        }
    }
}
