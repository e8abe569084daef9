/*
 * Samples the device's total received bytes every 500 ms on a Handler and reports a download rate
 * string to a listener. startSpeed seeds the byte and time baseline before the first post, and
 * speedRunnable measures against it and then reschedules itself. The handler's message passes
 * rxSpeed to the listener, and endSpeed removes the pending runnable. A listener must be set
 * before startSpeed, because the first message throws without one.
 */
package readtv.ghs.tv.util;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;

public class NetSpeedUtil {

    private String rxSpeed;
    private long lastRxByte;
    private long lastSpeedTime;
    private long speed;
    private OnSpeedListener onSpeedListener;
    /**
     * The no-argument Handler is bound to the looper of the thread that creates this object, so
     * speedRunnable and onSpeed both run on that thread.
     */
    private Handler mSpeedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (onSpeedListener != null) {
                onSpeedListener.onSpeed(rxSpeed);
            } else {
                throw new RuntimeException("没有实现OnSpeedListener");
            }
        }
    };
    private Runnable speedRunnable = new Runnable() {
        @Override
        public void run() {
            // A zero baseline gives nothing to compare against, so the runnable only reschedules
            // itself.
            if (lastRxByte != 0 && lastSpeedTime != 0) {
                long nowTime = System.currentTimeMillis();
                long nowRxByte =  TrafficStats.getTotalRxBytes();
                long rxByte = nowRxByte - lastRxByte;
                long time = nowTime - lastSpeedTime;
                if (rxByte > 0 && time > 0) {
                    // Integer division throughout: 600000 bytes over 500 ms gives 1200 bytes/ms,
                    // which is 1171 KB/s and is shown as "1MB/S".
                    speed = rxByte / time * 1000 / 1024;
                    if (speed >= 1024) {
                        rxSpeed = String.valueOf(speed / 1024) + "MB/S";
                    } else {
                        rxSpeed = String.valueOf(speed) + "KB/S";
                    }
                }
                // Sent even when no bytes arrived, so the listener receives the previous string
                // again, or null before the first nonzero sample.
                mSpeedHandler.sendEmptyMessage(0);
                lastRxByte = nowRxByte;
                lastSpeedTime = nowTime;
            }
            mSpeedHandler.postDelayed(speedRunnable, 500);
        }
    };

    public void setOnSpeedListener(OnSpeedListener onSpeedListener) {
        this.onSpeedListener = onSpeedListener;
    }

    public void startSpeed() {
        mSpeedHandler.removeCallbacks(speedRunnable);
        lastRxByte = TrafficStats.getTotalRxBytes();
        lastSpeedTime = System.currentTimeMillis();
        mSpeedHandler.postDelayed(speedRunnable, 0);
    }

    public void endSpeed() {
        mSpeedHandler.removeCallbacks(speedRunnable);
    }

    public interface OnSpeedListener {
        public void onSpeed(String rxSpeed);
    }
}
