/*
 * Gives every activity the same lifecycle. Activities are locked to landscape and added to a
 * shared static list while alive. Three broadcast receivers are registered in onCreate and removed
 * in onDestroy. Resume and pause are forwarded to the analytics agent and to Variant. Subclasses
 * supply initView and initListener, which run in that order inside onCreate before the receivers
 * are registered. They may override fundChange, netWorkCon and powerKey to react to the matching
 * broadcasts.
 */
package readtv.ghs.tv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import readtv.ghs.tv.util.LogUtil;
import readtv.ghs.tv.util.TitleController;
import readtv.ghs.tv.variant.Variant;

public abstract class BaseActivity extends FragmentActivity {
    /**
     * False from onCreate and true from onDestroy, so asynchronous callbacks can test it before
     * touching a finished activity.
     */
    protected boolean isDestroyed;
    public static final String TAG = "BaseActivity";
    /**
     * Shared by all subclasses. Each instance is added in onCreate and removed in onDestroy, so
     * the list holds every activity created and not yet destroyed.
     */
    protected static ArrayList<Activity> allActivity = new ArrayList<>();
    protected TitleController titleController;
    protected BroadcastReceiver fundReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null && intent.getAction().equals(Constants.ACTION_FUND_CHANGE)) {
                LogUtil.d(TAG, "fundReceiver onReceive");
                fundChange();
            }
        }
    };

    protected BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            netWorkCon();
        }
    };
    protected WindowManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDestroyed = false;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        allActivity.add(this);
        // initView runs before initListener, so listeners can attach to views that initView has
        // created.
        initView();
        initListener();
        // If registration throws partway, the later receivers stay unregistered, and onDestroy's
        // unregisterReceiver then throws IllegalArgumentException, which that try block catches.
        try {
            registerAllReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
        allActivity.remove(this);
        if (titleController != null) {
            // Removes this activity's controller from TitleController's static set, so fund
            // changes no longer reach it once the activity is destroyed.
            TitleController.remove(titleController);
        }
        try {
            unRegisterAllReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Only top-level activities report to MobclickAgent; an activity embedded in a parent
        // leaves reporting to that parent.
        if (getParent() == null) {
            MobclickAgent.onResume(this);
        }
        Variant.getInstance().onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (getParent() == null) {
            MobclickAgent.onPause(this);
        }
        Variant.getInstance().onPause(this);

    }

    public void registerAllReceiver() {
        IntentFilter fundFilter = new IntentFilter(Constants.ACTION_FUND_CHANGE);
        registerReceiver(fundReceiver, fundFilter);

        IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, networkFilter);

        // Screen-off, shutdown and the custom "standby" action all route to powerKey, which does
        // nothing unless a subclass overrides it.
        IntentFilter powerOff = new IntentFilter();
        powerOff.addAction(Intent.ACTION_SCREEN_OFF);
        powerOff.addAction(Intent.ACTION_SHUTDOWN);
        powerOff.addAction("standby");
        registerReceiver(powerReceiver, powerOff);
    }

    public void unRegisterAllReceiver() {
        unregisterReceiver(fundReceiver);
        unregisterReceiver(networkReceiver);
        unregisterReceiver(powerReceiver);
    }

    private BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            powerKey();
        }
    };


    /**
     * Subclasses that override this should call super, or TitleController will not refresh the
     * fund display.
     */
    public void fundChange() {
        LogUtil.d(TAG, "fundChange");
        TitleController.fundChange();
    }

    public void netWorkCon() {

    }

    public void powerKey() {

    }

    public abstract void initListener();

    public abstract void initView();

}
