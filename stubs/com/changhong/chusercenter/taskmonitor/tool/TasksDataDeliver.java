/*
 * Stand-in for Changhong's com.changhong.chusercenter.taskmonitor.tool.TasksDataDeliver, part of
 * the TV maker's user-centre SDK that no registry serves. It only logs what would be delivered;
 * variant.CHTaskUtil is its one user.
 */
package com.changhong.chusercenter.taskmonitor.tool;

import android.content.Context;
import android.util.Log;

public class TasksDataDeliver {
    private static final String TAG = "TasksDataDeliver";

    public TasksDataDeliver(Context context) {
    }

    public void deliverTasksSchedule(String taskId, int schedule, String packageName, String extra1, String extra2) {
        Log.i(TAG, "deliverTasksSchedule " + taskId + " " + schedule + " " + packageName);
    }
}
