/*
 * Schedules checks that report a task for this device through TasksDataDeliver, gated by a stored
 * last-award time. startTask(Context) must run first, because it sets the context, the main-looper
 * Handler and the preferences that the other methods use, and then posts a TaskRunnable. The
 * runnable either queries two rate-limit URLs or waits until two hours after the last award. The
 * two HTTP callbacks share the status flags and meet in deliver, which reports the task, stores
 * the award time and posts the next check. The award time saved under LAST_GET_COIN_TIME is the
 * only state kept across runs.
 */
package readtv.ghs.tv.variant;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;

import com.changhong.chusercenter.taskmonitor.tool.TasksDataDeliver;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Response;

import readtv.ghs.tv.App;
import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.util.Device;

public class CHTaskUtil {

    private TasksDataDeliver tasksDataDeliver;
    private Handler taskHandler;
    public static final String START_UP_TASK_ID = "hqg0001";
    public static final String TWO_HOUR_TASK_ID = "hqg0002";
    private Context context;

    /**
     * The *_STATUS flags record whether each rate-limit request got a successful response. The
     * *_HTTP_STATUS flags record that it answered at all, and deliver clears them once both have
     * answered.
     */
    private boolean START_UP_STATUS;
    private boolean TWO_HOUR_STATUS;
    private boolean START_UP_HTTP_STATUS;
    private boolean TWO_HOUR_HTTP_STATUS;

    /**
     * 180,000 ms is the first delay when the start-up check is not due. The start-up delay is
     * 30,000 ms, and the period between checks is 7,200,000 ms.
     */
    private static final int TWO_HOUR_TASK_TIME = 3 * 60 * 1000;
    private static final int START_UP_TASK_TIME = 30 * 1000;
    private static final int TWO_HOUR = 2 * 60 * 60 * 1000;

    private static String LAST_GET_COIN_TIME = "LAST_GET_COIN_TIME";
    private PreferencesManager preferences;

    public CHTaskUtil() {

    }


    /**
     * Each server check calls this when it answers; only the second answer proceeds and clears
     * both flags. A failed request counts as a closed period. One success is enough to deliver;
     * with none, the next check is still two hours later.
     */
    public void deliver(final String id) {
        if (START_UP_HTTP_STATUS && TWO_HOUR_HTTP_STATUS) {
            START_UP_HTTP_STATUS = false;
            TWO_HOUR_HTTP_STATUS = false;
            if (START_UP_STATUS || TWO_HOUR_STATUS) {
                // Reports the id with value 1 and this app's package name, then stores now as the
                // award time. isStartUpDone and isTwoHourTaskDone then return false until the next
                // calendar day or two hours later.
                tasksDataDeliver.deliverTasksSchedule(id, 1, App.getCurrentApp().getPackageName(), "", "");
                setLastGetCoinTime(System.currentTimeMillis());
                taskHandler.postDelayed(new TaskRunnable(TWO_HOUR_TASK_ID), TWO_HOUR);
                // Logs a "chtask" analytics event that carries the id.
                MobclickAgent.onEvent(context, "chtask", id);
            } else {
                taskHandler.postDelayed(new TaskRunnable(TWO_HOUR_TASK_ID), TWO_HOUR);
            }
        }
    }

    private void checkStatusFromServer(final String id) {
        AsyncHttpClient httpClient = AsyncHttpClient.getInstance();
        // Both requests use the same rate_limit resource URL and device identifier and differ only
        // in period: daily here, 7200 below. They are sent back to back without waiting, so either
        // callback may arrive first.
        String rateUrl = context.getResources().getString(R.string.rate_limit) + "?period=daily&uniqid=" + Device.getUniqueIdentifier(context);
        httpClient.get(rateUrl, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                START_UP_HTTP_STATUS = true;
                START_UP_STATUS = false;
                deliver(id);
            }

            @Override
            public void onSuccess(String data, Headers headers, Response response) {
                START_UP_HTTP_STATUS = true;
                if (response.isSuccessful()) {
                    START_UP_STATUS = true;
                } else {
                    START_UP_STATUS = false;
                }
                deliver(id);
            }
        });

        rateUrl = context.getResources().getString(R.string.rate_limit) + "?period=7200&uniqid=" + Device.getUniqueIdentifier(context);
        httpClient.get(rateUrl, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                TWO_HOUR_HTTP_STATUS = true;
                TWO_HOUR_STATUS = false;
                deliver(id);
            }

            @Override
            public void onSuccess(String data, Headers headers, Response response) {
                TWO_HOUR_HTTP_STATUS = true;
                if (response.isSuccessful()) {
                    TWO_HOUR_STATUS = true;
                } else {
                    TWO_HOUR_STATUS = false;
                }
                deliver(id);
            }
        });
    }

    public void startTask(Context context) {
        this.context = context;
        tasksDataDeliver = new TasksDataDeliver(context);
        // Because the Handler posts to the main looper, TaskRunnable and its reschedules run on
        // the main thread whichever thread calls startTask.
        taskHandler = new Handler(Looper.getMainLooper());
        preferences = PreferencesManager.getInstance(context);
        String taskId = START_UP_TASK_ID;
        int time = START_UP_TASK_TIME;
        // isStartUpDone is true when the last coin falls on an earlier calendar day. Then the
        // START_UP id is checked after 30 seconds; otherwise the TWO_HOUR id after 3 minutes.
        if (!isStartUpDone()) {
            taskId = TWO_HOUR_TASK_ID;
            time = TWO_HOUR_TASK_TIME;
        }
        startTask(taskId, time);
    }

    public void startTask(String uid, final long delayTime) {
        taskHandler.postDelayed(new TaskRunnable(uid), delayTime);
    }

    public boolean isStartUpDone() {
        boolean result = false;
        if (preferences != null) {
            // With no stored time, the default 0 formats to a date long past, so a first run
            // returns true.
            long lastGetCoinTime = preferences.getLong(LAST_GET_COIN_TIME, 0);
            long currentTime = System.currentTimeMillis();
            String prevTime = (String) DateFormat.format("yyyyMMdd", lastGetCoinTime);
            String nowTime = (String) DateFormat.format("yyyyMMdd", System.currentTimeMillis());
            // The currentTime check stops a clock that was moved back to an earlier day from
            // counting as a new day.
            if (nowTime != null && !nowTime.equals(prevTime) && currentTime > lastGetCoinTime) {
                result = true;
            }
        }
        return result;
    }

    public void setLastGetCoinTime(long time) {
        preferences.saveLong(LAST_GET_COIN_TIME, time);
    }

    public boolean isTwoHourTaskDone() {
        boolean result = false;
        if (preferences != null) {
            long lastGetCoinTime = preferences.getLong(LAST_GET_COIN_TIME, 0);
            long currentTime = System.currentTimeMillis();
            // More than 7,200,000 ms must have passed. A missing stored time (0) qualifies at
            // once.
            if (currentTime - lastGetCoinTime > TWO_HOUR) {
                result = true;
            }
        }
        return result;
    }

    private class TaskRunnable implements Runnable {

        private String id;

        public TaskRunnable(String id) {
            this.id = id;
        }

        @Override
        public void run() {
            // Either condition leads to the server check with this runnable's own id, whichever id
            // it was created with.
            if (isStartUpDone() || isTwoHourTaskDone()) {
                checkStatusFromServer(id);
            } else {
                long lastGetCoinTime = preferences.getLong(LAST_GET_COIN_TIME, 0);
                long currentTime = System.currentTimeMillis();
                // Example: the award was at 10:00 and it is now 11:30 on the same day, so neither
                // condition holds. dtime = 7,200,000 − 5,400,000 = 1,800,000 ms, so the same
                // runnable runs again in 30 minutes.
                long dtime = lastGetCoinTime + TWO_HOUR - currentTime;
                if (dtime >= 0) {
                    taskHandler.postDelayed(this, dtime);
                }
            }
        }
    }
}
