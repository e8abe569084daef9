package readtv.ghs.tv.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A countdown that can be paused, ticking on the main thread. percent is the share of the time
 * already passed, 0 to 100.
 */
public abstract class CountDownTimer {
    private final long millisInFuture;
    private final long countdownInterval;
    private long stopTimeInFuture;
    private Handler handler = new Handler(Looper.getMainLooper());

    public CountDownTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countdownInterval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished, int percent);

    public abstract void onFinish();

    public void start() {
        handler.removeCallbacks(tick);
        stopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture;
        handler.post(tick);
    }

    /**
     * Stops the ticks; onFinish is not called.
     */
    public void pause() {
        handler.removeCallbacks(tick);
    }

    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            long millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime();
            if (millisLeft <= 0) {
                onFinish();
                return;
            }
            onTick(millisLeft, (int) ((millisInFuture - millisLeft) * 100 / millisInFuture));
            handler.postDelayed(this, Math.min(millisLeft, countdownInterval));
        }
    };
}
